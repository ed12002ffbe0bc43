/*
 * Builds an RPC channel that runs over HTTP long polling. The fluent setters store the URL,
 * headers and timeout, and connect uses them to build an HttpClient and start an LpTransport that
 * both posts to and polls the same URL. It then sends the handshake message so the transport can
 * learn its session id. The transport is wrapped in an RpcChannelImpl only after that handshake
 * succeeds; if it fails, the transport is closed and the error is rethrown.
 */
package com.renritor.jdbc.upd.driver.lp;

import com.renritor.jdbc.upd.driver.ClientBuilder;
import com.renritor.jdbc.upd.driver.RpcChannel;
import com.renritor.jdbc.upd.driver.Transport;
import com.renritor.jdbc.upd.driver.rpc.RpcChannelImpl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Map;

import org.jkiss.utils.WSClientUtils;

public class LpClientBuilder implements ClientBuilder {
    private String baseUrl;
    private Map<String, String> headers;
    /**
     * Used when timeout is never called, and only as the HTTP connect timeout, not as a request
     * timeout.
     */
    private Duration timeout = Duration.ofSeconds(30);

    @Override
    public ClientBuilder url(String url) {
        this.baseUrl = url;
        return this;
    }

    @Override
    public ClientBuilder headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    @Override
    public ClientBuilder timeout(Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public RpcChannel connect(boolean useProxy) throws IOException {
        HttpClient client = buildHttpClient(useProxy);
        // The constructor already starts the poll thread, which idles until the handshake below
        // supplies a session id.
        Transport transport = new LpTransport(URI.create(baseUrl), URI.create(baseUrl), client, headers);
        try {
            // The response to this message is what sets the transport's session id; without it,
            // polling never issues a request.
            transport.send(LpTransport.HANDSHAKE);
        } catch (IOException | RuntimeException e) {
            // The transport's poll thread is already running; stop it.
            transport.close();
            throw e;
        }
        return new RpcChannelImpl(transport);
    }

    protected HttpClient buildHttpClient(boolean useProxy) {
        ProxySelector proxySelector = ProxySelector.getDefault();
        // A fixed proxy at host:port replaces the default selector only when a proxy is requested
        // and one is found; otherwise the system default is kept.
        if (useProxy) {
            WSClientUtils.ProxyInfo proxyInfo = WSClientUtils.findProxyInfo();
            if (proxyInfo.exists()) {
                proxySelector = ProxySelector.of(new InetSocketAddress(proxyInfo.getHost(), proxyInfo.getPort()));
            }
        }

        return HttpClient.newBuilder()
            .connectTimeout(timeout)
            .proxy(proxySelector)
            .build();
    }
}
