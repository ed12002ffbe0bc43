package com.renritor.jdbc.upd.driver.rpc;

import com.renritor.jdbc.upd.driver.RpcChannel;
import com.renritor.jdbc.upd.driver.Transport;
import com.renritor.jdbc.upd.protocol.UPDConstants;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request/reply channel over a Transport. Requests carry no correlation id, so one request is in
 * flight at a time: its reply is the transport's inline answer, or else the next message the
 * transport delivers to the consumer. A reply that does not come within the timeout closes the
 * channel, since a late reply would otherwise answer the next request.
 */
public class RpcChannelImpl implements RpcChannel {

    private static final Logger logger = Logger.getLogger(RpcChannelImpl.class.getName());
    private static final Object CLOSED = new Object();

    private final Transport transport;
    private final Duration timeout;
    private final Object requestLock = new Object();
    private final BlockingQueue<Object> inbound = new LinkedBlockingQueue<>();
    private final AtomicBoolean closed = new AtomicBoolean();

    public RpcChannelImpl(Transport transport) {
        this(transport, UPDConstants.IDLE_TIMEOUT);
    }

    public RpcChannelImpl(Transport transport, Duration timeout) {
        this.transport = transport;
        this.timeout = timeout;
        transport.setMessageConsumer(inbound::add);
    }

    @Override
    public String sendMessage(String message) throws IOException {
        synchronized (requestLock) {
            // Messages nobody asked for are dropped so they cannot pass for this reply.
            inbound.clear();
            if (closed.get()) {
                throw new IOException("Channel is closed");
            }
            String reply = transport.send(message);
            if (reply != null && !reply.isEmpty()) {
                return reply;
            }
            Object next;
            try {
                next = inbound.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                close();
                throw new IOException("Interrupted while waiting for reply", e);
            }
            if (next == null) {
                close();
                throw new IOException("No reply within " + timeout.toMillis() + " ms");
            }
            if (next == CLOSED) {
                throw new IOException("Channel closed while waiting for reply");
            }
            return (String) next;
        }
    }

    /**
     * Closes once; later calls do nothing. A waiting request fails with IOException.
     */
    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            inbound.add(CLOSED);
            try {
                transport.close();
            } catch (IOException e) {
                logger.log(Level.FINE, "Error closing transport", e);
            }
        }
    }
}
