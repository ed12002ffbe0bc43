/*
 * Replacement of outside code (org.jkiss.utils), written from this project's calls only:
 * header lookup and the HTTP proxy named by the standard system properties.
 */
package org.jkiss.utils;

import java.util.List;
import java.util.Map;

public final class WSClientUtils {

    private WSClientUtils() {
    }

    /**
     * Header names compare without case; null when the header is absent.
     */
    public static List<String> getHeaders(Map<String, List<String>> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * From https.proxyHost/https.proxyPort, else http.proxyHost/http.proxyPort.
     */
    public static ProxyInfo findProxyInfo() {
        for (String scheme : new String[]{"https", "http"}) {
            String host = System.getProperty(scheme + ".proxyHost");
            if (!CommonUtils.isEmpty(host)) {
                return new ProxyInfo(host, CommonUtils.toInt(System.getProperty(scheme + ".proxyPort"), 80));
            }
        }
        return new ProxyInfo(null, 0);
    }

    public static class ProxyInfo {
        private final String host;
        private final int port;

        public ProxyInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public boolean exists() {
            return host != null;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
}
