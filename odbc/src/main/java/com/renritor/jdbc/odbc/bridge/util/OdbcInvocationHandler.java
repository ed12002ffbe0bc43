/*
 * Wraps an existing JNA library proxy in a new proxy whose handler runs each call under a lock on
 * the library's NativeLibrary object. When tracing is on, it logs calls to methods declared on
 * OdbcLibrary, then passes every call to the original Library.Handler. wrap must be given a proxy
 * whose handler is JNA's own Library.Handler.
 */
package com.renritor.jdbc.odbc.bridge.util;

import com.renritor.jdbc.odbc.bridge.OdbcLibrary;
import com.sun.jna.Library;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

import org.jkiss.utils.CommonUtils;

/**
 * Invocation handler for ODBC proxied library.
 */
public class OdbcInvocationHandler implements InvocationHandler {

    private static final Logger log = Logger.getLogger(OdbcInvocationHandler.class.getName());

    private final Library library;
    private final Library.Handler handler;

    private OdbcInvocationHandler(Library library, Library.Handler handler) {
        this.library = library;
        this.handler = handler;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Every wrapper built over the same NativeLibrary shares this lock, so native calls
        // through them run one at a time.
        synchronized (handler.getNativeLibrary()) {
            // Object methods such as toString are declared elsewhere and are never logged; the
            // supplier builds the text only if INFO is enabled.
            if (OdbcUtil.isTracingEnabled() && method.getDeclaringClass() == OdbcLibrary.class) {
                log.info(() -> "[ODBC] " + getMethodInvocationPresentation(method, args));
            }
            // The original library proxy is passed on, not the new proxy, so the old handler
            // resolves the call as before.
            return handler.invoke(library, method, args);
        }
    }

    public static <T extends Library> T wrap(T library) {
        var cls = library.getClass();
        if (!Proxy.isProxyClass(cls)) {
            throw new IllegalArgumentException("Library must be a proxy class");
        }
        var ih = Proxy.getInvocationHandler(library);
        // Only JNA's handler is accepted, because delegation needs its invoke and
        // getNativeLibrary.
        if (ih instanceof Library.Handler oldHandler) {
            var newHandler = new OdbcInvocationHandler(library, oldHandler);
            // The new proxy implements the same interfaces as the old one, so the unchecked cast
            // to T holds for those interfaces.
            return (T) Proxy.newProxyInstance(cls.getClassLoader(), cls.getInterfaces(), newHandler);
        } else {
            throw new IllegalArgumentException("Unrecognized proxy handler: " + ih);
        }
    }

    private static String getMethodInvocationPresentation(Method method, Object[] args) {
        var buffer = new StringBuilder(method.getName()).append('(');
        var parameters = method.getParameters();
        // A method with no parameters may get null args, but then the loop never runs; names come
        // from reflection and may be arg0, arg1 and so on.
        for (int i = 0; i < parameters.length; i++) {
            buffer.append(parameters[i].getName()).append('=')
                .append(CommonUtils.getSingleLineString(String.valueOf(args[i])));
            if (i < parameters.length - 1) {
                buffer.append(", ");
            }
        }
        return buffer.append(')').toString();
    }
}
