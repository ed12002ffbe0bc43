package stubs.upd;

import com.renritor.jdbc.upd.protocol.UPDConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/**
 * Stand-in for the UPD server, for tests and local runs (not the real product): Jetty 12 on
 * 127.0.0.1 with the WebSocket endpoint /api/ws/upd and the long-polling endpoint /api/lp/upd.
 * Both check the request headers (X-UPD-Protocol-Version 1.0, user and password as given at start)
 * and hand each call to UPDDispatcher on the session's own H2Protocol.
 * <p>
 * Long polling: POST "_handshake_" opens a session (reply "_handshake_" with header CB-LP-Session);
 * a POST call with that header is answered inline (200) or, when replies are polled, with 204 and
 * the reply is handed to the next GET, which waits up to 30 s and answers 204 when nothing came.
 * Sessions idle for five minutes are closed.
 * <p>
 * Start: {@code java stubs.upd.UPDServer <port> <user> <password> [<dataDir>] [--lp-poll]}.
 */
public final class UPDServer implements AutoCloseable {

    public static final String WS_PATH = "/api/ws/upd";
    public static final String LP_PATH = "/api/lp/upd";
    private static final String LP_SESSION = "CB-LP-Session";
    private static final String LP_SESSION_LEGACY = "X-LP-Session";
    private static final String HANDSHAKE = "_handshake_";
    private static final String HANDSHAKE_ERROR = "X-Handshake-Error";
    private static final long POLL_SECONDS = 30;
    private static final long LP_IDLE_MILLIS = UPDConstants.IDLE_TIMEOUT.toMillis();

    private final Server server;
    private final String user;
    private final String password;
    private final Path dataDir;
    private final Map<String, LpSession> lpSessions = new ConcurrentHashMap<>();
    private volatile boolean lpPolledReplies;

    private UPDServer(int port, String user, String password, Path dataDir) {
        this.user = user;
        this.password = password;
        this.dataDir = dataDir;
        this.server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ContextHandler context = new ContextHandler("/");
        WebSocketUpgradeHandler webSocket = WebSocketUpgradeHandler.from(server, context, container -> {
            container.setIdleTimeout(Duration.ofMinutes(10));
            container.setMaxTextMessageSize(256L * 1024 * 1024);
            container.setMaxFrameSize(256L * 1024 * 1024);
            container.addMapping(WS_PATH, (request, response, callback) -> {
                String failure = checkHeaders(request.getHeaders());
                if (failure != null) {
                    response.setStatus(401);
                    response.getHeaders().put(HANDSHAKE_ERROR, failure);
                    Content.Sink.write(response, true, failure, callback);
                    return null;
                }
                return new WsSession(new H2Protocol(dataDir));
            });
        });
        webSocket.setHandler(new LongPollHandler());
        context.setHandler(webSocket);
        server.setHandler(context);
    }

    /**
     * Starts on 127.0.0.1; port 0 picks a free port (see getPort). dataDir null keeps the H2
     * databases in memory.
     */
    public static UPDServer start(int port, String user, String password, Path dataDir) throws Exception {
        UPDServer upd = new UPDServer(port, user, password, dataDir);
        upd.server.start();
        return upd;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * true: long-polling calls are answered with 204 and their reply goes to the poll; false
     * (default): answered inline.
     */
    public void setLongPollReplies(boolean polled) {
        this.lpPolledReplies = polled;
    }

    @Override
    public void close() throws Exception {
        lpSessions.values().forEach(LpSession::close);
        lpSessions.clear();
        server.stop();
    }

    private String checkHeaders(HttpFields headers) {
        if (!UPDConstants.PROTOCOL_VERSION.equals(headers.get(UPDConstants.PROTOCOL_VERSION_HEADER))) {
            return "Unsupported protocol version '" + headers.get(UPDConstants.PROTOCOL_VERSION_HEADER) + "'";
        }
        if (!user.equals(headers.get(UPDConstants.DRIVER_PROPERTY_USER))
            || !password.equals(headers.get(UPDConstants.DRIVER_PROPERTY_PASSWORD))) {
            return "Invalid user name or password";
        }
        return null;
    }

    /**
     * One WebSocket connection: messages are handled one after another, each answered by one text
     * message.
     */
    public static final class WsSession implements Session.Listener.AutoDemanding {
        private final H2Protocol protocol;
        private volatile Session session;

        WsSession(H2Protocol protocol) {
            this.protocol = protocol;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
        }

        @Override
        public void onWebSocketText(String message) {
            session.sendText(UPDDispatcher.dispatch(protocol, message), org.eclipse.jetty.websocket.api.Callback.NOOP);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            protocol.close();
        }
    }

    private static final class LpSession {
        final H2Protocol protocol;
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        volatile long lastAccess = System.currentTimeMillis();

        LpSession(H2Protocol protocol) {
            this.protocol = protocol;
        }

        void close() {
            // wakes a waiting poll, which then answers 204
            replies.add("");
            protocol.close();
        }
    }

    private final class LongPollHandler extends Handler.Abstract {
        @Override
        public boolean handle(Request request, Response response, Callback callback) throws Exception {
            if (!LP_PATH.equals(Request.getPathInContext(request))) {
                return false;
            }
            expireIdleSessions();
            if (checkHeaders(request.getHeaders()) != null) {
                reply(response, callback, 401, "Authentication failed");
                return true;
            }
            String method = request.getMethod();
            if ("POST".equals(method)) {
                String body = Content.Source.asString(request, StandardCharsets.UTF_8);
                if (HANDSHAKE.equals(body)) {
                    String id = UUID.randomUUID().toString();
                    lpSessions.put(id, new LpSession(new H2Protocol(dataDir)));
                    response.getHeaders().put(LP_SESSION, id);
                    reply(response, callback, 200, HANDSHAKE);
                    return true;
                }
                LpSession session = session(request);
                if (session == null) {
                    reply(response, callback, 410, "Unknown session");
                    return true;
                }
                String result;
                synchronized (session) {
                    result = UPDDispatcher.dispatch(session.protocol, body);
                }
                if (lpPolledReplies) {
                    session.replies.add(result);
                    response.setStatus(204);
                    callback.succeeded();
                } else {
                    reply(response, callback, 200, result);
                }
            } else if ("GET".equals(method)) {
                LpSession session = session(request);
                if (session == null) {
                    reply(response, callback, 410, "Unknown session");
                    return true;
                }
                String message = session.replies.poll(POLL_SECONDS, TimeUnit.SECONDS);
                if (message == null || message.isEmpty()) {
                    response.setStatus(204);
                    callback.succeeded();
                } else {
                    reply(response, callback, 200, message);
                }
            } else {
                reply(response, callback, 405, "Method not allowed");
            }
            return true;
        }

        private LpSession session(Request request) {
            String id = request.getHeaders().get(LP_SESSION);
            if (id == null) {
                id = request.getHeaders().get(LP_SESSION_LEGACY);
            }
            LpSession session = id == null ? null : lpSessions.get(id);
            if (session != null) {
                session.lastAccess = System.currentTimeMillis();
            }
            return session;
        }

        private void expireIdleSessions() {
            long now = System.currentTimeMillis();
            lpSessions.entrySet().removeIf(entry -> {
                if (now - entry.getValue().lastAccess > LP_IDLE_MILLIS) {
                    entry.getValue().close();
                    return true;
                }
                return false;
            });
        }

        private void reply(Response response, Callback callback, int status, String body) {
            response.setStatus(status);
            response.getHeaders().put(new HttpField(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8"));
            Content.Sink.write(response, true, body, callback);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: UPDServer <port> <user> <password> [<dataDir>] [--lp-poll]");
            System.exit(1);
        }
        Path dataDir = null;
        boolean polled = false;
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("--lp-poll")) {
                polled = true;
            } else {
                dataDir = Path.of(args[i]);
            }
        }
        UPDServer upd = start(Integer.parseInt(args[0]), args[1], args[2], dataDir);
        upd.setLongPollReplies(polled);
        System.out.println("UPD stand-in listening on ws://127.0.0.1:" + upd.getPort() + WS_PATH
            + " and http://127.0.0.1:" + upd.getPort() + LP_PATH);
        upd.server.join();
    }
}
