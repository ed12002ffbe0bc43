/*
 * Replacement of outside code (org.jkiss.utils.rest), written from this project's calls only:
 * creates the proxy of a client interface over an RpcInvocationHandler.
 */
package org.jkiss.utils.rest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class RpcClient {

    protected RpcClient() {
    }

    public static <T> T createProxy(Class<T> clientClass, InvocationHandler handler) {
        return clientClass.cast(Proxy.newProxyInstance(clientClass.getClassLoader(), new Class<?>[]{clientClass}, handler));
    }
}
