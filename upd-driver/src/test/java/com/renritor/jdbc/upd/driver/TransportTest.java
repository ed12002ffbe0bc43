/*
 * Tests three parts of the driver: the long-polling client against an in-process UPDServer, the
 * one-request-at-a-time and close rules of RpcChannelImpl, and how UPDStatementParameter.of turns
 * a value into a JDBC type code plus text. The channel tests use EchoTransport, which answers
 * nothing inline and delivers replies later through the consumer the channel registers. This makes
 * the channel wait on its inbound queue. The tests share no state.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.upd.driver.lp.LpClientBuilder;
import com.renritor.jdbc.upd.driver.rpc.RpcChannelImpl;
import com.renritor.jdbc.upd.driver.rpc.RpcClientBuilder;
import com.renritor.jdbc.upd.protocol.UPDConnection;
import com.renritor.jdbc.upd.protocol.UPDEndpoint;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDExecuteType;
import com.renritor.jdbc.upd.protocol.UPDExecutionResult;
import com.renritor.jdbc.upd.protocol.UPDProtocol;
import com.renritor.jdbc.upd.protocol.UPDStatement;
import com.renritor.jdbc.upd.protocol.UPDStatementInput;
import com.renritor.jdbc.upd.protocol.UPDStatementParameter;
import com.renritor.jdbc.upd.protocol.UPDUtils;
import com.renritor.jdbc.upd.protocol.UPDValueNull;
import com.renritor.jdbc.upd.protocol.UPDValueStream;
import org.junit.jupiter.api.Test;
import stubs.upd.UPDServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The long-polling transport against the stand-in, the request channel's rules and the parameter
 * encoding.
 */
class TransportTest {

    @Test
    void longPollingTransport() throws Exception {
        // Port 0 lets the server take a free port, which is read back through getPort to build the
        // URL.
        try (UPDServer server = UPDServer.start(0, "alice", "secret", null)) {
            String url = "http://127.0.0.1:" + server.getPort() + UPDServer.LP_PATH;
            // Credentials and the protocol version travel as headers; the refused case below
            // changes only the password.
            Map<String, String> headers = Map.of("user", "alice", "password", "secret", "X-UPD-Protocol-Version", "1.0");
            // A failed handshake makes this call itself throw UPDException, which the refused case
            // relies on.
            UPDProtocol protocol = RpcClientBuilder.createClient(UPDProtocol.class,
                () -> new LpClientBuilder().url(url).headers(headers), url, false);
            try {
                UPDEndpoint endpoint = new UPDEndpoint();
                endpoint.setDataSourceId("lp1");
                // The endpoint is flattened to a map by saveToMap before it is passed, together
                // with two empty maps.
                UPDConnection connection = protocol.openConnection(UPDUtils.saveToMap(endpoint), Map.of(), Map.of());
                UPDStatement statement = protocol.createStatement(connection.getId(), new UPDStatementInput());
                // inline replies, then replies handed to the poll
                assertEquals("1", query(protocol, statement));
                // From here on the server's replies arrive through the poll instead of inline, so
                // the same query now reaches the client by the consumer path.
                server.setLongPollReplies(true);
                assertEquals("1", query(protocol, statement));
                assertTrue(protocol.getAutoCommit(connection.getId()));
                // An unknown connection id must come back as a UPDException that carries the
                // server's message, not as a transport failure.
                UPDException error = assertThrows(UPDException.class,
                    () -> protocol.readMetadataCatalogs(new com.renritor.jdbc.upd.protocol.UPDObjectId("nope")));
                assertTrue(error.getMessage().contains("Unknown connection"));
                protocol.closeConnection(connection.getId());
            } finally {
                // Closing in finally means a failed assertion still shuts the client down before
                // the thread scan below runs, so it cannot leave an LpTransport thread that would
                // break that check.
                protocol.close();
            }

            // a refused handshake leaves no polling thread behind
            Map<String, String> wrong = Map.of("user", "alice", "password", "wrong", "X-UPD-Protocol-Version", "1.0");
            UPDException refused = assertThrows(UPDException.class, () -> RpcClientBuilder.createClient(UPDProtocol.class,
                () -> new LpClientBuilder().url(url).headers(wrong), url, false));
            assertTrue(refused.getMessage().contains("Authentication failed"), refused.getMessage());
            // The pause gives a polling thread time to end; any stack frame whose class name
            // contains LpTransport means the refused client left its poller running.
            Thread.sleep(500);
            assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().contains("LpTransport")));
        }
    }

    /**
     * Runs SELECT 1 and returns the first column of the first row; the cast expects the value to
     * arrive as the text "1".
     */
    private static String query(UPDProtocol protocol, UPDStatement statement) throws Exception {
        UPDStatementInput input = new UPDStatementInput();
        input.setStatementText("SELECT 1");
        UPDExecutionResult result = protocol.executeStatement(statement.getConnectionId(), statement.getId(), UPDExecuteType.QUERY, input);
        return (String) result.getResultSet().getRows().get(0)[0];
    }

    /** Replies asynchronously with "re:" + request, counting requests in flight. */
    static final class EchoTransport implements Transport {
        /**
         * Drops before the reply is handed to the consumer, so a caller woken by its reply never
         * finds its own request still counted when it sends the next one.
         */
        final AtomicInteger inFlight = new AtomicInteger();
        /**
         * The highest inFlight value seen; channelKeepsOneRequestInFlight expects it to stay at 1.
         */
        final AtomicInteger maxInFlight = new AtomicInteger();
        /**
         * Counts close calls, so the tests can show the channel closes its transport exactly once.
         */
        final AtomicInteger closes = new AtomicInteger();
        /**
         * One thread delivers replies in submission order, each after a 5 ms pause.
         */
        final ExecutorService replies = Executors.newSingleThreadExecutor();
        /**
         * When set, send schedules no reply, so a waiting channel only wakes through close or its
         * timeout.
         */
        volatile boolean silent;
        /**
         * Volatile because the replies thread reads the consumer that the channel's constructor
         * set on another thread.
         */
        volatile Consumer<String> consumer;

        @Override
        public String send(String message) {
            // Raises the peak atomically: if two sends overlapped, inFlight would go from 1 to 2
            // and the peak would become 2.
            maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            if (!silent) {
                replies.submit(() -> {
                    Thread.sleep(5);
                    inFlight.decrementAndGet();
                    consumer.accept("re:" + message);
                    return null;
                });
            }
            // A null inline answer makes RpcChannelImpl.sendMessage wait on its inbound queue for
            // the consumer's delivery.
            return null;
        }

        @Override
        public void setMessageConsumer(Consumer<String> consumer) {
            this.consumer = consumer;
        }

        @Override
        public void close() {
            closes.incrementAndGet();
            // Queued replies are discarded and a sleeping one is interrupted, so no reply reaches
            // the consumer after close.
            replies.shutdownNow();
        }
    }

    @Test
    void channelKeepsOneRequestInFlight() throws Exception {
        EchoTransport transport = new EchoTransport();
        RpcChannelImpl channel = new RpcChannelImpl(transport);
        // Twenty requests from four threads compete for one channel; requestLock lets only one
        // through at a time, so each reply pairs with its own request even though all replies
        // share one queue.
        ExecutorService callers = Executors.newFixedThreadPool(4);
        try {
            List<Future<String>> results = new java.util.ArrayList<>();
            for (int i = 0; i < 20; i++) {
                String request = "m" + i;
                results.add(callers.submit(() -> channel.sendMessage(request)));
            }
            for (int i = 0; i < 20; i++) {
                // A reply handed to the wrong waiter would show up here as another request's echo.
                assertEquals("re:m" + i, results.get(i).get(10, TimeUnit.SECONDS));
            }
            // A peak of 1 shows that no send began before the previous reply had been taken.
            assertEquals(1, transport.maxInFlight.get());
        } finally {
            callers.shutdownNow();
            channel.close();
        }
    }

    @Test
    void channelCloseFailsWaiterAndTimeoutCloses() throws Exception {
        EchoTransport transport = new EchoTransport();
        // No reply ever comes, and the default timeout is long enough that only close can end the
        // wait.
        transport.silent = true;
        RpcChannelImpl channel = new RpcChannelImpl(transport);
        CountDownLatch sent = new CountDownLatch(1);
        ExecutorService caller = Executors.newSingleThreadExecutor();
        Future<String> waiting = caller.submit(() -> {
            sent.countDown();
            return channel.sendMessage("never answered");
        });
        // The latch shows the caller has started, and the sleep gives it time to block in poll;
        // close then pushes the CLOSED marker that wakes it.
        sent.await();
        Thread.sleep(100);
        channel.close();
        // The second close must do nothing, which the close count of 1 confirms.
        channel.close();
        // Future.get wraps the channel's failure, so the IOException is the cause.
        Exception failure = assertThrows(Exception.class, () -> waiting.get(5, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, failure.getCause());
        assertEquals(1, transport.closes.get());
        // The closed flag makes a later request fail at once, without reaching the transport.
        assertThrows(IOException.class, () -> channel.sendMessage("after close"));
        caller.shutdownNow();

        EchoTransport slow = new EchoTransport();
        slow.silent = true;
        // With a 100 ms timeout and no reply, poll returns null and the channel closes itself and
        // its transport before it throws.
        RpcChannelImpl timed = new RpcChannelImpl(slow, Duration.ofMillis(100));
        assertThrows(IOException.class, () -> timed.sendMessage("late"));
        assertEquals(1, slow.closes.get());
    }

    @Test
    void parameterEncoding() throws Exception {
        // A typed null is reported as Types.NULL, and its value is written as type code and type
        // name; 12 is the code of Types.VARCHAR.
        UPDStatementParameter nullWithName = UPDStatementParameter.of(2, new UPDValueNull(Types.VARCHAR, "VARCHAR"));
        assertEquals(Types.NULL, nullWithName.type());
        assertEquals("12:VARCHAR", nullWithName.value());
        assertEquals(2, nullWithName.index());

        Timestamp utcNoon = Timestamp.from(java.time.Instant.parse("2024-01-01T12:00:00Z"));
        java.util.Calendar tokyo = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        // The calendar's zone sets the wall clock: 12:00 UTC is 21:00 in Tokyo (UTC+9), written in
        // Timestamp text form with a trailing .0.
        UPDStatementParameter withCalendar = UPDStatementParameter.of(1, new com.renritor.jdbc.upd.protocol.UPDValueDateTime(utcNoon, tokyo));
        assertEquals(Types.TIMESTAMP, withCalendar.type());
        assertEquals("2024-01-01 21:00:00.0", withCalendar.value());

        // An ASCII stream with a declared length of 3 is read into plain text and reported as
        // LONGVARCHAR.
        UPDStatementParameter ascii = UPDStatementParameter.of(1, new UPDValueStream(UPDValueStream.Type.ASCII,
            new ByteArrayInputStream("abc".getBytes(StandardCharsets.US_ASCII)), 3));
        assertEquals(Types.LONGVARCHAR, ascii.type());
        assertEquals("abc", ascii.value());
        // Even though the length is given as -1, both bytes appear in the encoded value.
        UPDStatementParameter binary = UPDStatementParameter.of(1, new UPDValueStream(UPDValueStream.Type.BINARY,
            new ByteArrayInputStream(new byte[]{1, 2}), -1));
        assertEquals(Types.LONGVARBINARY, binary.type());
        assertEquals("AQI=", binary.value());
    }
}
