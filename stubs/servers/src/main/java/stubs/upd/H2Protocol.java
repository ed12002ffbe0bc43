/*
 * Serves the protocol calls of one session on H2 through plain JDBC. Each opened connection and
 * statement is kept in a concurrent map under a newly created object id. Every later call looks it
 * up by that id and fails with UPDException when the id is unknown. Execute and metadata calls
 * read the whole JDBC result into rows of string presentations and close it before replying, so a
 * returned result-set id refers to nothing kept here, and closing it only checks the connection.
 * Every execute reply reports no more results and carries an empty warning list. Closing a
 * connection drops its statements from the map before the connection itself is closed.
 */
package stubs.upd;

import com.renritor.jdbc.upd.protocol.UPDArray;
import com.renritor.jdbc.upd.protocol.UPDColumnFlag;
import com.renritor.jdbc.upd.protocol.UPDConnection;
import com.renritor.jdbc.upd.protocol.UPDEndpoint;
import com.renritor.jdbc.upd.protocol.UPDException;
import com.renritor.jdbc.upd.protocol.UPDExecuteType;
import com.renritor.jdbc.upd.protocol.UPDExecutionResult;
import com.renritor.jdbc.upd.protocol.UPDObjectId;
import com.renritor.jdbc.upd.protocol.UPDProtocol;
import com.renritor.jdbc.upd.protocol.UPDResultSet;
import com.renritor.jdbc.upd.protocol.UPDResultSetMetaData;
import com.renritor.jdbc.upd.protocol.UPDSavepoint;
import com.renritor.jdbc.upd.protocol.UPDStatement;
import com.renritor.jdbc.upd.protocol.UPDStatementInput;
import com.renritor.jdbc.upd.protocol.UPDStatementParameter;
import com.renritor.jdbc.upd.protocol.UPDUtils;
import com.renritor.jdbc.upd.protocol.UPDValueNull;
import com.renritor.jdbc.upd.protocol.meta.UPDDatabaseMetaData;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the UPD server's side of the protocol: the UPDProtocol calls of one client session,
 * carried out on H2 databases. The data source id of the endpoint names the H2 database: in memory
 * (jdbc:h2:mem:&lt;id&gt;, kept while the server runs) or a file &lt;dataDir&gt;/&lt;id&gt; when
 * the server was given a data directory. Everything a session opened is closed with it.
 */
public class H2Protocol implements UPDProtocol {

    private static final Pattern DATA_SOURCE_ID = Pattern.compile("[A-Za-z0-9_]+");

    private final Path dataDir;
    private final Map<UPDObjectId, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UPDObjectId, String> connectionUrls = new ConcurrentHashMap<>();
    private final Map<UPDObjectId, Statement> statements = new ConcurrentHashMap<>();

    public H2Protocol(Path dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public UPDConnection openConnection(Map<String, Object> options, Map<String, String> clientInfo, Map<String, String> clientParams) throws UPDException {
        UPDEndpoint endpoint = UPDUtils.loadFromMap(UPDEndpoint.class, options);
        String dataSourceId = endpoint.getDataSourceId();
        if (dataSourceId == null || !DATA_SOURCE_ID.matcher(dataSourceId).matches()) {
            throw new UPDException("Unknown data source '" + dataSourceId + "'");
        }
        String url = dataDir == null
            ? "jdbc:h2:mem:" + dataSourceId + ";DB_CLOSE_DELAY=-1"
            : "jdbc:h2:" + dataDir.resolve(dataSourceId).toAbsolutePath();
        Properties properties = new Properties();
        if (clientParams != null) {
            properties.putAll(clientParams);
        }
        try {
            Connection connection = DriverManager.getConnection(url, properties);
            UPDObjectId id = UPDObjectId.create();
            connections.put(id, connection);
            connectionUrls.put(id, url);
            return new UPDConnection(id);
        } catch (SQLException e) {
            throw new UPDException(e.getMessage(), e);
        }
    }

    private Connection connection(UPDObjectId id) throws UPDException {
        Connection connection = id == null ? null : connections.get(id);
        if (connection == null) {
            throw new UPDException("Unknown connection " + id);
        }
        return connection;
    }

    private Statement statement(UPDObjectId id) throws UPDException {
        Statement statement = id == null ? null : statements.get(id);
        if (statement == null) {
            throw new UPDException("Unknown statement " + id);
        }
        return statement;
    }

    @Override
    public DriverPropertyInfo[] readDriverProperties(UPDObjectId id) throws UPDException {
        connection(id);
        String url = connectionUrls.get(id);
        try {
            return DriverManager.getDriver(url).getPropertyInfo(url, new Properties());
        } catch (SQLException e) {
            throw new UPDException(e.getMessage(), e);
        }
    }

    @Override
    public UPDDatabaseMetaData getDatabaseMetaData(UPDObjectId id) throws SQLException {
        return UPDDatabaseMetaData.createFrom(connection(id).getMetaData());
    }

    private DatabaseMetaData metaData(UPDObjectId id) throws SQLException {
        return connection(id).getMetaData();
    }

    @Override
    public UPDResultSet readMetadataCatalogs(UPDObjectId id) throws SQLException {
        return toResultSet(metaData(id).getCatalogs(), true, 0);
    }

    @Override
    public UPDResultSet readMetadataSchemas(UPDObjectId id, String catalog, String schemaPattern) throws SQLException {
        return toResultSet(metaData(id).getSchemas(catalog, schemaPattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataTableTypes(UPDObjectId id) throws SQLException {
        return toResultSet(metaData(id).getTableTypes(), true, 0);
    }

    @Override
    public UPDResultSet readMetadataProcedures(UPDObjectId id, String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return toResultSet(metaData(id).getProcedures(catalog, schemaPattern, procedureNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataProcedureColumns(UPDObjectId id, String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return toResultSet(metaData(id).getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataFunctions(UPDObjectId id, String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return toResultSet(metaData(id).getFunctions(catalog, schemaPattern, functionNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataFunctionColumns(UPDObjectId id, String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return toResultSet(metaData(id).getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataTables(UPDObjectId id, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return toResultSet(metaData(id).getTables(catalog, schemaPattern, tableNamePattern, types), true, 0);
    }

    @Override
    public UPDResultSet readMetadataTableColumns(UPDObjectId id, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return toResultSet(metaData(id).getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataTablePrivileges(UPDObjectId id, String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return toResultSet(metaData(id).getTablePrivileges(catalog, schemaPattern, tableNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataTableColumnPrivileges(UPDObjectId id, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return toResultSet(metaData(id).getColumnPrivileges(catalog, schemaPattern, tableNamePattern, columnNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataBestRowIdentifier(UPDObjectId id, String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return toResultSet(metaData(id).getBestRowIdentifier(catalog, schema, table, scope, nullable), true, 0);
    }

    @Override
    public UPDResultSet readMetadataPseudoColumns(UPDObjectId id, String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return toResultSet(metaData(id).getPseudoColumns(catalog, schema, table, columnNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataVersionColumns(UPDObjectId id, String catalog, String schema, String table) throws SQLException {
        return toResultSet(metaData(id).getVersionColumns(catalog, schema, table), true, 0);
    }

    @Override
    public UPDResultSet readMetadataPrimaryKeys(UPDObjectId id, String catalog, String schema, String table) throws SQLException {
        return toResultSet(metaData(id).getPrimaryKeys(catalog, schema, table), true, 0);
    }

    @Override
    public UPDResultSet readMetadataImportedKeys(UPDObjectId id, String catalog, String schema, String table) throws SQLException {
        return toResultSet(metaData(id).getImportedKeys(catalog, schema, table), true, 0);
    }

    @Override
    public UPDResultSet readMetadataExportedKeys(UPDObjectId id, String catalog, String schema, String table) throws SQLException {
        return toResultSet(metaData(id).getExportedKeys(catalog, schema, table), true, 0);
    }

    @Override
    public UPDResultSet readMetadataCrossReference(UPDObjectId id, String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return toResultSet(metaData(id).getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable), true, 0);
    }

    @Override
    public UPDResultSet readMetadataTypeInfo(UPDObjectId id) throws SQLException {
        return toResultSet(metaData(id).getTypeInfo(), true, 0);
    }

    @Override
    public UPDResultSet readMetadataIndexInfo(UPDObjectId id, String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return toResultSet(metaData(id).getIndexInfo(catalog, schema, table, unique, approximate), true, 0);
    }

    @Override
    public UPDResultSet readMetadataUDTs(UPDObjectId id, String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return toResultSet(metaData(id).getUDTs(catalog, schemaPattern, typeNamePattern, types), true, 0);
    }

    @Override
    public UPDResultSet readMetadataAttributes(UPDObjectId id, String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return toResultSet(metaData(id).getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern), true, 0);
    }

    @Override
    public UPDResultSet readMetadataClientInfoProperties(UPDObjectId id) throws SQLException {
        return toResultSet(metaData(id).getClientInfoProperties(), true, 0);
    }

    @Override
    public String connectionGetCatalog(UPDObjectId id) throws SQLException {
        return connection(id).getCatalog();
    }

    @Override
    public void connectionSetCatalog(UPDObjectId id, String catalog) throws SQLException {
        connection(id).setCatalog(catalog);
    }

    @Override
    public String connectionGetSchema(UPDObjectId id) throws SQLException {
        return connection(id).getSchema();
    }

    @Override
    public void connectionSetSchema(UPDObjectId id, String schema) throws SQLException {
        connection(id).setSchema(schema);
    }

    @Override
    public void setAutoCommit(UPDObjectId id, boolean autoCommit) throws SQLException {
        connection(id).setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit(UPDObjectId id) throws SQLException {
        return connection(id).getAutoCommit();
    }

    @Override
    public void commitTransaction(UPDObjectId id) throws SQLException {
        connection(id).commit();
    }

    /**
     * Savepoints are never created on this side, so only the full rollback is possible.
     */
    @Override
    public void rollbackTransaction(UPDObjectId id, UPDSavepoint savepoint) throws SQLException {
        if (savepoint != null) {
            throw new SQLFeatureNotSupportedException("Unknown savepoint");
        }
        connection(id).rollback();
    }

    @Override
    public void closeConnection(UPDObjectId id) throws SQLException {
        Connection connection = connections.remove(id);
        connectionUrls.remove(id);
        if (connection != null) {
            statements.values().removeIf(statement -> {
                try {
                    return statement.getConnection() == connection;
                } catch (SQLException e) {
                    return true;
                }
            });
            connection.close();
        }
    }

    @Override
    public UPDStatement createStatement(UPDObjectId id, UPDStatementInput input) throws SQLException {
        Connection connection = connection(id);
        Statement statement = connection.createStatement(
            value(input.getResultSetType(), ResultSet.TYPE_FORWARD_ONLY),
            value(input.getResultSetConcurrency(), ResultSet.CONCUR_READ_ONLY),
            value(input.getResultSetHoldability(), connection.getHoldability()));
        return register(id, statement);
    }

    @Override
    public UPDStatement prepareStatement(UPDObjectId id, UPDStatementInput input) throws SQLException {
        Connection connection = connection(id);
        String sql = input.getStatementText();
        PreparedStatement statement;
        if (input.getAutoGeneratedColumnNames() != null) {
            statement = connection.prepareStatement(sql, input.getAutoGeneratedColumnNames());
        } else if (input.getAutoGeneratedColumnIndexes() != null) {
            statement = connection.prepareStatement(sql, input.getAutoGeneratedColumnIndexes());
        } else if (input.getAutoGeneratedKeys() != null) {
            statement = connection.prepareStatement(sql, input.getAutoGeneratedKeys());
        } else {
            statement = connection.prepareStatement(sql,
                value(input.getResultSetType(), ResultSet.TYPE_FORWARD_ONLY),
                value(input.getResultSetConcurrency(), ResultSet.CONCUR_READ_ONLY),
                value(input.getResultSetHoldability(), connection.getHoldability()));
        }
        return register(id, statement);
    }

    private UPDStatement register(UPDObjectId connectionId, Statement statement) {
        UPDObjectId id = UPDObjectId.create();
        statements.put(id, statement);
        return new UPDStatement(connectionId, id);
    }

    private static int value(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * A statement that has text runs it; without text the prepared statement runs with the given
     * parameters.
     */
    @Override
    public UPDExecutionResult executeStatement(UPDObjectId connectionId, UPDObjectId statementId, UPDExecuteType executeType, UPDStatementInput input) throws SQLException {
        connection(connectionId);
        Statement statement = statement(statementId);
        if (input.getMaxRows() != null) {
            statement.setMaxRows(input.getMaxRows());
        }
        if (input.getFetchSize() != null) {
            statement.setFetchSize(input.getFetchSize());
        }
        if (input.getFetchDirection() != null) {
            statement.setFetchDirection(input.getFetchDirection());
        }
        String sql = input.getStatementText();
        ResultSet resultSet = null;
        long updateCount = -1;
        if (sql == null) {
            if (!(statement instanceof PreparedStatement prepared)) {
                throw new UPDException("Statement has no SQL text");
            }
            prepared.clearParameters();
            bindParameters(prepared, input.getParameters());
            switch (executeType) {
                case QUERY -> resultSet = prepared.executeQuery();
                case UPDATE -> updateCount = prepared.executeUpdate();
                case LARGE_UPDATE -> updateCount = prepared.executeLargeUpdate();
                default -> {
                    if (prepared.execute()) {
                        resultSet = prepared.getResultSet();
                    } else {
                        updateCount = prepared.getLargeUpdateCount();
                    }
                }
            }
        } else {
            String[] names = input.getAutoGeneratedColumnNames();
            int[] indexes = input.getAutoGeneratedColumnIndexes();
            Integer keys = input.getAutoGeneratedKeys();
            switch (executeType) {
                case QUERY -> resultSet = statement.executeQuery(sql);
                case UPDATE -> updateCount = names != null ? statement.executeUpdate(sql, names)
                    : indexes != null ? statement.executeUpdate(sql, indexes)
                    : keys != null ? statement.executeUpdate(sql, keys)
                    : statement.executeUpdate(sql);
                case LARGE_UPDATE -> updateCount = names != null ? statement.executeLargeUpdate(sql, names)
                    : indexes != null ? statement.executeLargeUpdate(sql, indexes)
                    : keys != null ? statement.executeLargeUpdate(sql, keys)
                    : statement.executeLargeUpdate(sql);
                default -> {
                    boolean hasResultSet = names != null ? statement.execute(sql, names)
                        : indexes != null ? statement.execute(sql, indexes)
                        : keys != null ? statement.execute(sql, keys)
                        : statement.execute(sql);
                    if (hasResultSet) {
                        resultSet = statement.getResultSet();
                    } else {
                        updateCount = statement.getLargeUpdateCount();
                    }
                }
            }
        }
        UPDExecutionResult result = new UPDExecutionResult();
        result.setId(UPDObjectId.create());
        if (resultSet != null) {
            result.setResultSet(toResultSet(resultSet, input.isReadMetaData(), value(input.getMaxRows(), 0)));
        } else {
            result.setUpdateCount(updateCount);
        }
        result.setHasMoreResults(false);
        result.setWarnings(new ArrayList<>());
        return result;
    }

    /**
     * Each parameter's wire type says how its text is read, as UPDStatementParameter.of wrote it.
     */
    private static void bindParameters(PreparedStatement statement, List<UPDStatementParameter> parameters) throws SQLException {
        if (parameters == null) {
            return;
        }
        for (UPDStatementParameter parameter : parameters) {
            int index = parameter.index();
            String value = parameter.value();
            int type = parameter.type();
            if (type == Types.NULL) {
                UPDValueNull valueNull = value == null ? new UPDValueNull(Types.NULL) : UPDValueNull.decode(value);
                if (valueNull.getTypeName() != null) {
                    statement.setNull(index, valueNull.getSqlType(), valueNull.getTypeName());
                } else {
                    statement.setNull(index, valueNull.getSqlType());
                }
                continue;
            }
            if (value == null) {
                statement.setNull(index, type == UPDUtils.SQL_TYPE_UUID ? Types.OTHER : type);
                continue;
            }
            switch (type) {
                case Types.BIT, Types.BOOLEAN -> statement.setBoolean(index, Boolean.parseBoolean(value));
                case Types.TINYINT -> statement.setByte(index, Byte.parseByte(value));
                case Types.SMALLINT -> statement.setShort(index, Short.parseShort(value));
                case Types.INTEGER -> statement.setInt(index, Integer.parseInt(value));
                case Types.BIGINT -> statement.setLong(index, Long.parseLong(value));
                case Types.REAL -> statement.setFloat(index, Float.parseFloat(value));
                case Types.FLOAT, Types.DOUBLE -> statement.setDouble(index, Double.parseDouble(value));
                case Types.NUMERIC, Types.DECIMAL -> statement.setBigDecimal(index, new BigDecimal(value));
                case Types.DATE -> statement.setDate(index, Date.valueOf(value));
                case Types.TIME -> statement.setTime(index, Time.valueOf(value));
                case Types.TIMESTAMP -> statement.setTimestamp(index, Timestamp.valueOf(value));
                case Types.TIMESTAMP_WITH_TIMEZONE -> statement.setObject(index, OffsetDateTime.parse(value));
                case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB ->
                    statement.setBytes(index, org.jkiss.utils.Base64.decode(value));
                case Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR, Types.NVARCHAR,
                     Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB, Types.SQLXML -> statement.setString(index, value);
                case Types.ARRAY -> {
                    UPDArray array = UPDUtils.GSON.fromJson(value, UPDArray.class);
                    statement.setArray(index, statement.getConnection().createArrayOf(array.getBaseTypeName(), (Object[]) array.getArray()));
                }
                case UPDUtils.SQL_TYPE_UUID -> statement.setObject(index, UUID.fromString(value));
                case Types.STRUCT -> throw new SQLFeatureNotSupportedException("STRUCT parameters are not supported");
                default -> statement.setObject(index, value);
            }
        }
    }

    /**
     * All rows (up to maxRows when above 0) as toStringPresentation strings; the JDBC result set
     * is closed.
     */
    private static UPDResultSet toResultSet(ResultSet resultSet, boolean withMetaData, int maxRows) throws SQLException {
        try (resultSet) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while ((maxRows <= 0 || rows.size() < maxRows) && resultSet.next()) {
                Object[] row = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    row[i] = UPDUtils.toStringPresentation(resultSet.getObject(i + 1));
                }
                rows.add(row);
            }
            return new UPDResultSet(UPDObjectId.create(), withMetaData ? toMetaData(metaData) : null, rows);
        }
    }

    private static UPDResultSetMetaData toMetaData(ResultSetMetaData metaData) throws SQLException {
        UPDResultSetMetaData.ColumnInfo[] columns = new UPDResultSetMetaData.ColumnInfo[metaData.getColumnCount()];
        for (int i = 1; i <= columns.length; i++) {
            EnumSet<UPDColumnFlag> flags = EnumSet.noneOf(UPDColumnFlag.class);
            if (metaData.isAutoIncrement(i)) flags.add(UPDColumnFlag.AUTO_INCREMENT);
            if (metaData.isNullable(i) == ResultSetMetaData.columnNullable) flags.add(UPDColumnFlag.NULLABLE);
            if (metaData.isSearchable(i)) flags.add(UPDColumnFlag.SEARCHABLE);
            if (metaData.isCaseSensitive(i)) flags.add(UPDColumnFlag.CASE_SENSITIVE);
            if (metaData.isCurrency(i)) flags.add(UPDColumnFlag.CURRENCY);
            if (metaData.isSigned(i)) flags.add(UPDColumnFlag.SIGNED);
            if (metaData.isReadOnly(i)) flags.add(UPDColumnFlag.READ_ONLY);
            if (metaData.isWritable(i)) flags.add(UPDColumnFlag.WRITABLE);
            if (metaData.isDefinitelyWritable(i)) flags.add(UPDColumnFlag.DEFINITELY_WRITABLE);
            columns[i - 1] = new UPDResultSetMetaData.ColumnInfo(
                metaData.getCatalogName(i), metaData.getSchemaName(i), metaData.getTableName(i),
                metaData.getColumnName(i), metaData.getColumnLabel(i), metaData.getColumnType(i),
                metaData.getColumnTypeName(i), metaData.getColumnDisplaySize(i), metaData.getColumnClassName(i),
                metaData.getPrecision(i), metaData.getScale(i), flags);
        }
        return new UPDResultSetMetaData(columns);
    }

    @Override
    public void closeResultSet(UPDObjectId connectionId, UPDObjectId statementId, UPDObjectId resultSetId) throws SQLException {
        // Rows travel whole in the execute reply and the JDBC result set is already closed.
        connection(connectionId);
    }

    @Override
    public void closeStatement(UPDObjectId connectionId, UPDObjectId statementId) throws SQLException {
        Statement statement = statements.remove(statementId);
        if (statement != null) {
            statement.close();
        }
    }

    @Override
    public void cancelStatement(UPDObjectId connectionId, UPDObjectId statementId) throws UPDException {
        try {
            statement(statementId).cancel();
        } catch (UPDException e) {
            throw e;
        } catch (SQLException e) {
            throw new UPDException(e.getMessage(), e);
        }
    }

    /**
     * Closes every connection the session left open.
     */
    @Override
    public void close() {
        for (UPDObjectId id : new ArrayList<>(connections.keySet())) {
            try {
                closeConnection(id);
            } catch (SQLException e) {
                // the session is gone; nothing to report to
            }
        }
    }
}
