/*
 * JDBC driver that turns a custom URL into a websocket RPC session and wraps that session in an
 * RPConnection. connect parses the URL into an endpoint and a set of properties, then splits the
 * properties by prefix between the server and the remote driver. It builds the websocket URL,
 * opens the protocol client and hands everything to the connection, closing the protocol if that
 * step fails. The class registers itself with DriverManager when it is loaded. getPropertyInfo
 * lists the fixed authentication properties and, when given a URL and properties, opens a
 * short-lived connection to add the remote driver's own properties.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.model.DriverPropertyInfoBuilder;
import com.renritor.jdbc.upd.driver.rpc.RpcClientBuilder;
import com.renritor.jdbc.upd.driver.ws.WsClientBuilder;
import com.renritor.jdbc.upd.protocol.UPDConstants;
import com.renritor.jdbc.upd.protocol.UPDEndpoint;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDProtocol;
import com.renritor.jdbc.upd.protocol.UPDUtils;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.jkiss.code.NotNull;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;

public class UPDDriver extends BaseProxyDriver {

    /**
     * Shared logger for registration errors, URL parameter warnings and failed property lookups;
     * it is also returned as the parent logger.
     */
    static final Logger parentLogger = Logger.getLogger("com.renritor.jdbc.upd.driver.driver");

    static {
        try {
            // A registration failure is logged rather than thrown, so loading the class does not
            // fail.
            DriverManager.registerDriver(new UPDDriver());
        } catch (Exception e) {
            parentLogger.log(Level.SEVERE, "Could not register DBeaver UPD driver", e);
        }
    }
    
    
    @Override
    public RPConnection connect(String url, Properties info) throws SQLException {
        // A null info becomes empty so the loop over its entries below needs no null check.
        if (info == null) {
            info = new Properties();
        }
        // A URL of another scheme is not ours: return null so DriverManager asks the next driver.
        if (url == null || !url.startsWith("jdbc:dbeaver:upd:")) {
            return null;
        }
        // Groups used below: 1 is the host, 2 the port, 3 the project id and 4 the data source
        // reference with an optional query part.
        Matcher matcher = UPDConstants.CONNECTION_URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            throw new UPDException("Invalid connection URL: " + url + ".\nExpected URL format: " + UPDConstants.CONNECTION_URL_EXAMPLE);
        }

        UPDEndpoint endpoint = new UPDEndpoint();
        endpoint.setServerAddress(matcher.group(1));
        // The endpoint's current port is passed to toInt as the fallback value.
        endpoint.setServerPort(CommonUtils.toInt(matcher.group(2), endpoint.getServerPort()));
        endpoint.setProjectId(matcher.group(3));
        String dsRef = matcher.group(4);
        // Example: the reference ds1?a=1&b gives data source ds1 and property a=1, and b is logged
        // as having no value.
        int divPos = dsRef.indexOf('?');
        if (divPos != -1) {
            endpoint.setDataSourceId(dsRef.substring(0, divPos));
            // Copy the given properties so URL parameters can be added without losing them
            Properties urlInfo = new Properties();
            if (info != null) {
                urlInfo.putAll(info);
            }
            info = urlInfo;
            // URL parameters are put after the given properties are copied, so they override given
            // properties of the same name.
            for (String param : dsRef.substring(divPos + 1).split("&")) {
                String[] paramValue = param.split("=");
                if (paramValue.length > 1) {
                    info.put(paramValue[0], paramValue[1]);
                } else {
                    parentLogger.log(Level.WARNING, "Null value for property '" + param + "'");
                }
            }
        } else {
            endpoint.setDataSourceId(dsRef);
        }

        Map<String, String> serverProperties = new LinkedHashMap<>();
        Map<String, String> driverProperties = new LinkedHashMap<>();

        // Properties with the "dbeaver." prefix go to the server, the rest to the remote driver
        for (Map.Entry<Object, Object> entry : info.entrySet()) {
            String propName = entry.getKey().toString();
            // Example: dbeaver.user=u1 reaches the server as user=u1, while ssl=true stays a
            // remote driver property as ssl=true.
            if (propName.startsWith("dbeaver.")) {
                serverProperties.put(
                    propName.substring("dbeaver.".length()),
                    CommonUtils.toString(entry.getValue()));
            } else {
                driverProperties.put(propName, CommonUtils.toString(entry.getValue()));
            }
        }

        // This is added after the loop, so it replaces any prefixed property with the same name.
        serverProperties.put(UPDConstants.PROTOCOL_VERSION_HEADER, UPDConstants.PROTOCOL_VERSION);

        UPDProtocol protocol = openServerConnection(endpoint, serverProperties);
        // If building the connection throws, the already open protocol is closed before rethrowing
        // so its socket is not left open.
        try {
            return new RPConnection(this, protocol, UPDUtils.saveToMap(endpoint), serverProperties, driverProperties);
        } catch (Throwable e) {
            protocol.close();
            throw e;
        }
    }

    private UPDProtocol openServerConnection(
        @NotNull UPDEndpoint endpoint, @NotNull Map<String, String> serverProperties) throws SQLException {
        // Secure websocket for the default port or 443
        String wsSchema;
        if (endpoint.getServerPort() == 0 || endpoint.getServerPort() == 443) {
            wsSchema = "wss";
        } else {
            wsSchema = "ws";
        }

        StringBuilder wsUrl = new StringBuilder();
        wsUrl.append(wsSchema).append("://").append(endpoint.getServerAddress());
        if (endpoint.getServerPort() > 0) {
            wsUrl.append(":").append(endpoint.getServerPort());
        }
        wsUrl.append("/api/").append("ws/upd");

        String url = wsUrl.toString();
        // The builder is passed as a supplier, which leaves RpcClientBuilder to decide when to
        // connect; serverProperties become the websocket headers.
        return RpcClientBuilder.createClient(UPDProtocol.class, () -> new WsClientBuilder()
            .url(url)
            .headers(serverProperties)
            .timeout(UPDConstants.IDLE_TIMEOUT), url, false);
    }

    @Override
    public boolean acceptsURL(String url) {
        // This tests the full pattern, while connect only checks the prefix before it either
        // returns null or throws on a bad shape.
        return UPDConstants.CONNECTION_URL_PATTERN.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {

        List<DriverPropertyInfo> allProps = new ArrayList<>();
        allProps.add(DriverPropertyInfoBuilder.from("dbeaver.user", null)
            .withDescription("DBeaver or CloudBeaver user name").build());
        allProps.add(DriverPropertyInfoBuilder.from("dbeaver.password", null)
            .withDescription("DBeaver or CloudBeaver user password").build());
        allProps.add(DriverPropertyInfoBuilder.from("dbeaver.token", null)
            .withDescription("DBeaver or CloudBeaver user auth token").build());

        // The remote lookup runs only when a URL and non-empty properties are given.
        if (!CommonUtils.isEmpty(url) && info != null && !info.isEmpty()) {
            try {
                // A full connection is opened only to read the remote driver's properties for its
                // connection id, and try-with-resources closes it.
                try (RPConnection connection = connect(url, info)) {
                    DriverPropertyInfo[] remoteProps = connection.getProtocol().readDriverProperties(connection.getUpdConnection().getId());
                    if (!ArrayUtils.isEmpty(remoteProps)) {
                        Collections.addAll(allProps, remoteProps);
                    }
                }
            } catch (Throwable e) {
                // Any failure, including a malformed URL, is only logged, and the fixed local
                // properties are still returned.
                parentLogger.log(Level.WARNING, "Cannot read remote driver property info", e);
            }
        }
        return allProps.toArray(new DriverPropertyInfo[0]);
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return true;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return parentLogger;
    }
    
    public String getDriverName() {
        return "DBeaver JDBC Proxy Driver";
    }

    public String getFullVersion() {
        // Example: with versions 1 and 0 this returns "1.0 (UPD)".
        return getMajorVersion() + "." + getMinorVersion() + " (UPD)";
    }
}
