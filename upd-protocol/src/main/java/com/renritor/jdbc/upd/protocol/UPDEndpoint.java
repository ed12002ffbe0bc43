package com.renritor.jdbc.upd.protocol;

/**
 * Where a connection goes: server address and port (0 = none given), project and data source.
 * Sent to the server as the options map of openConnection (UPDUtils.saveToMap / loadFromMap).
 */
public class UPDEndpoint {
    private String serverAddress;
    private int serverPort;
    private String projectId;
    private String dataSourceId;

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }
}
