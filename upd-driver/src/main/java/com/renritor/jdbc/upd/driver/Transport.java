package com.renritor.jdbc.upd.driver;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Transport abstraction that knows how to deliver opaque RPC messages.
 */
public interface Transport {

    /**
     * Sends message over the transport and returns optional response payload.
     *
     * @param message raw RPC payload
     * @return raw RPC response or {@code null} if transport is asynchronous
     */
    String send(String message) throws IOException;

    /**
     * Registers callback that will receive inbound messages.
     */
    void setMessageConsumer(Consumer<String> consumer);

    /**
     * Releases transport-specific resources.
     */
    void close() throws IOException;
}
