/*
 * JDBC connection that forwards operations to a remote server through a UPDProtocol, addressing
 * them by the id of the UPDConnection opened in the constructor. Statement factories pack their
 * options into a UPDStatementInput, ask the protocol to create or prepare a server-side statement,
 * and wrap the result with that same input in RPStatement or RPPreparedStatement. Transaction,
 * catalog and schema calls go through the connection id. Once close clears the UPDConnection,
 * every call that needs the id fails in getUpdConnection. LOB, XML, array and struct objects are
 * built locally.
 */
package com.renritor.jdbc.upd.driver;

import com.renritor.jdbc.model.AbstractJdbcConnection;
import com.renritor.jdbc.upd.protocol.UPDArray;
import com.renritor.jdbc.upd.protocol.UPDBlob;
import com.renritor.jdbc.upd.protocol.UPDClob;
import com.renritor.jdbc.upd.protocol.UPDConnection;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDObjectId;
import com.renritor.jdbc.upd.protocol.UPDProtocol;
import com.renritor.jdbc.upd.protocol.UPDSavepoint;
import com.renritor.jdbc.upd.protocol.UPDStatement;
import com.renritor.jdbc.upd.protocol.UPDStatementInput;
import com.renritor.jdbc.upd.protocol.UPDStruct;
import com.renritor.jdbc.upd.protocol.UPDXML;
import com.renritor.jdbc.upd.protocol.meta.UPDDatabaseMetaData;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Map;
import java.util.logging.Level;

public class RPConnection extends AbstractJdbcConnection
{

    private final BaseProxyDriver driver;
    private final UPDProtocol protocol;
    /**
     * Set by the constructor and cleared by close; null means closed, which both isClosed and
     * getUpdConnection rely on.
     */
    private UPDConnection updConnection;
    /**
     * Server metadata fetched on the first getMetaData call and reused afterwards, across every
     * wrapper returned.
     */
    private UPDDatabaseMetaData metaData;

    public RPConnection(BaseProxyDriver driver, UPDProtocol protocol, Map<String, Object> endpointProperties, Map<String, String> serverProperties, Map<String, String> driverProperties) throws SQLException
    {
        this.driver = driver;
        this.protocol = protocol;
        // The remote connection opens here, so if openConnection throws, the constructor throws
        // and no RPConnection is created.
        this.updConnection = protocol.openConnection(endpointProperties, serverProperties, driverProperties);
    }

    public BaseProxyDriver getDriver()
    {
        return driver;
    }

    public UPDProtocol getProtocol()
    {
        return protocol;
    }

    public UPDConnection getUpdConnection() throws SQLException
    {
        // Guard for every server-bound call: after close sets the field to null, such calls throw
        // UPDException rather than send a stale id.
        if (this.updConnection == null) {
            throw new UPDException("Connection has been closed");
        }
        return updConnection;
    }

    private UPDObjectId getConnectionId() throws SQLException {
        return getUpdConnection().getId();
    }

    ////////////////////////////////////////////////////////
    // Statements

    @Override
    public Statement createStatement() throws SQLException {
        // The no-argument form sets nothing on the input, so type, concurrency and holdability
        // keep whatever UPDStatementInput holds by default.
        UPDStatementInput parameters = new UPDStatementInput();
        UPDStatement updStatement = protocol.createStatement(getUpdConnection().getId(), parameters);
        // The same input object goes into the wrapper, so the statement keeps the options it was
        // created with.
        return new RPStatement(this, updStatement, parameters);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        UPDStatementInput parameters = new UPDStatementInput();
        parameters.setResultSetType(resultSetType);
        parameters.setResultSetConcurrency(resultSetConcurrency);
        UPDStatement updStatement = protocol.createStatement(getUpdConnection().getId(), parameters);
        return new RPStatement(this, updStatement, parameters);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        UPDStatementInput parameters = new UPDStatementInput();
        parameters.setResultSetType(resultSetType);
        parameters.setResultSetConcurrency(resultSetConcurrency);
        parameters.setResultSetHoldability(resultSetHoldability);
        UPDStatement updStatement = protocol.createStatement(getUpdConnection().getId(), parameters);
        return new RPStatement(this, updStatement, parameters);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        UPDStatementInput parameters = new UPDStatementInput();
        // Unlike createStatement, the SQL text travels in the input and the statement is prepared
        // on the server through prepareStatementImpl.
        parameters.setStatementText(sql);
        return prepareStatementImpl(parameters);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        UPDStatementInput parameters = new UPDStatementInput();
        parameters.setStatementText(sql);
        parameters.setResultSetType(resultSetType);
        parameters.setResultSetConcurrency(resultSetConcurrency);
        return prepareStatementImpl(parameters);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        UPDStatementInput parameters = new UPDStatementInput();
        parameters.setStatementText(sql);
        parameters.setResultSetType(resultSetType);
        parameters.setResultSetConcurrency(resultSetConcurrency);
        parameters.setResultSetHoldability(resultSetHoldability);
        return prepareStatementImpl(parameters);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        UPDStatementInput parameters = new UPDStatementInput();
        parameters.setStatementText(sql);
        parameters.setAutoGeneratedKeys(autoGeneratedKeys);
        return prepareStatementImpl(parameters);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        UPDStatementInput parameters = new UPDStatementInput();
        parameters.setStatementText(sql);
        parameters.setAutoGeneratedColumnIndexes(columnIndexes);
        return prepareStatementImpl(parameters);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        UPDStatementInput parameters = new UPDStatementInput();
        parameters.setStatementText(sql);
        parameters.setAutoGeneratedColumnNames(columnNames);
        return prepareStatementImpl(parameters);
    }

    private RPPreparedStatement prepareStatementImpl(UPDStatementInput parameters) throws SQLException {
        // Shared by all prepareStatement overloads; if the connection is closed, getUpdConnection
        // throws before anything reaches the server.
        UPDStatement updStatement = protocol.prepareStatement(getUpdConnection().getId(), parameters);
        return new RPPreparedStatement(this, updStatement, parameters);
    }

    ////////////////////////////////////////////
    // Transactions

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        protocol.setAutoCommit(getConnectionId(), autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return protocol.getAutoCommit(getConnectionId());
    }

    @Override
    public void commit() throws SQLException {
        protocol.commitTransaction(getConnectionId());
    }

    @Override
    public void rollback() throws SQLException {
        // Passes a null savepoint, which rollback(Savepoint) forwards to the protocol unchanged.
        rollback(null);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // A JDBC Savepoint is wrapped in a UPDSavepoint for the protocol; null is passed through
        // as null, not wrapped.
        protocol.rollbackTransaction(getConnectionId(), savepoint == null ? null : new UPDSavepoint(savepoint));
    }

    ////////////////////////////////////////////
    // Common

    @Override
    public void close() throws SQLException
    {
        // Asks the server to close this connection, then closes the local protocol in finally; a
        // failure in either step is logged at FINE and not rethrown. On an already closed
        // connection, getConnectionId throws inside the try, the error is caught and logged, and
        // protocol.close still runs.
        try {
            protocol.closeConnection(getConnectionId());
        } catch (Exception e) {
            // ignore
            BaseProxyDriver.parentLogger.log(Level.FINE, "Error closing remote connection", e);
        } finally {
            try {
                protocol.close();
            } catch (Exception e) {
                BaseProxyDriver.parentLogger.log(Level.FINE, "Error closing client protocol", e);
            }
        }
        // Cleared after both steps whatever their outcome, so the connection counts as closed even
        // when the server call failed.
        updConnection = null;
    }

    @Override
    public boolean isClosed() {
        // A local check only; it makes no server round trip.
        return updConnection == null;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Fetched once per connection; each call still returns a new RPDatabaseMetaData wrapper
        // around the cached object.
        if (this.metaData == null) {
            this.metaData = protocol.getDatabaseMetaData(getConnectionId());
        }
        return new RPDatabaseMetaData(this, metaData);
    }

    @Override
    public String getCatalog() throws SQLException {
        // Read from the server on each call; unlike metadata, the catalog is not cached locally.
        return protocol.connectionGetCatalog(getConnectionId());
    }

    ////////////////////////////////////////////
    // LOBs and arrays

    @Override
    public Clob createClob() throws SQLException {
        // LOB and XML objects are built locally without a server round trip. Clob, NClob and
        // Blob start empty, SQLXML with null content.
        return new UPDClob("");
    }

    @Override
    public Blob createBlob() throws SQLException {
        // Starts as an empty byte array.
        return new UPDBlob(new byte[0]);
    }

    @Override
    public NClob createNClob() throws SQLException {
        return new UPDClob("");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return new UPDXML(null);
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        // The element type is always given as Types.OTHER, whatever typeName names; the elements
        // are wrapped locally.
        return new UPDArray(typeName, Types.OTHER, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        // Built locally from the given name and attributes, with no server call.
        return new UPDStruct(typeName, attributes);
    }

    ///////////////////////////////////////////////
    // ANSI

    @Override
    public void setCatalog(String catalog) throws SQLException {
        // Sent straight to the server by connection id; no local copy is kept, so getCatalog
        // reflects the server's value.
        protocol.connectionSetCatalog(getConnectionId(), catalog);
    }

    @Override
    public String getSchema() throws SQLException {
        // Fetched from the server on each call; fails with UPDException once the connection is
        // closed.
        return protocol.connectionGetSchema(getConnectionId());
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        // Changed on the server only; a later getSchema reads it back from there.
        protocol.connectionSetSchema(getConnectionId(), schema);
    }
}
