/*
 * Chainable builder contract: each setter returns a ClientBuilder so calls can be chained, and
 * connect opens an RpcChannel, optionally through a proxy.
 */
package com.renritor.jdbc.upd.driver;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

/**
 * ClientBuilder
 */
public interface ClientBuilder {

    ClientBuilder url(String url);

    ClientBuilder headers(Map<String, String> headers);

    ClientBuilder timeout(Duration duration);

    RpcChannel connect(boolean useProxy) throws IOException;

}
