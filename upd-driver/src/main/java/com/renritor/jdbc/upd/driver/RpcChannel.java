package com.renritor.jdbc.upd.driver;

import java.io.IOException;

/**
 * Abstract channel used by UPD JDBC driver for sending serialized RPC messages.
 */
public interface RpcChannel {

    /**
     * Sends application-level message and returns response payload.
     */
    String sendMessage(String message) throws IOException;

    /**
     * Closes channel resources (connections, transports, etc);
     */
    void close();
}
