/*
 * Declares the client operations of the protocol. These cover opening a connection, reading driver
 * properties and database metadata, handling catalog, schema, auto-commit and transactions, and
 * creating, executing, cancelling and closing statements and result sets. Most methods take a
 * UPDObjectId naming the object they act on. openConnection returns a UPDConnection, and
 * createStatement and prepareStatement return UPDStatement handles. The statement methods take the
 * connection id alongside the statement id, and closeResultSet also takes the result set id. The
 * interface is Closeable.
 */
package com.renritor.jdbc.upd.protocol;

import com.renritor.jdbc.upd.protocol.meta.UPDDatabaseMetaData;

import java.io.Closeable;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Map;

import org.jkiss.utils.rest.RequestMapping;
import org.jkiss.utils.rest.RequestParameter;

public interface UPDProtocol extends Closeable {

    /**
     * Returns the connection whose id later calls take; like readDriverProperties and
     * cancelStatement, it declares only UPDException.
     */
    UPDConnection openConnection(
        Map<String, Object> options,
        Map<String, String> clientInfo,
        Map<String, String> clientParams
        ) throws UPDException;

    DriverPropertyInfo[] readDriverProperties(UPDObjectId id) throws UPDException;

    UPDDatabaseMetaData getDatabaseMetaData(UPDObjectId id) throws SQLException;

    /**
     * The readMetadata methods take the same arguments, in the same order, as the like-named
     * java.sql.DatabaseMetaData get methods, and they return the rows in a UPDResultSet.
     */
    UPDResultSet readMetadataCatalogs(
        UPDObjectId id
    ) throws SQLException;

    UPDResultSet readMetadataSchemas(
        UPDObjectId id,
        String catalog,
        String schemaPattern
    ) throws SQLException;

    UPDResultSet readMetadataTableTypes(
        UPDObjectId id
    ) throws SQLException;

    UPDResultSet readMetadataProcedures(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String procedureNamePattern
    ) throws SQLException;

    UPDResultSet readMetadataProcedureColumns(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String procedureNamePattern,
        String columnNamePattern
    ) throws SQLException;

    UPDResultSet readMetadataFunctions(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String functionNamePattern
    ) throws SQLException;

    UPDResultSet readMetadataFunctionColumns(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String functionNamePattern,
        String columnNamePattern
    ) throws SQLException;

    UPDResultSet readMetadataTables(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String tableNamePattern,
        String[] types
    ) throws SQLException;

    UPDResultSet readMetadataTableColumns(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String tableNamePattern,
        String columnNamePattern
    ) throws SQLException;

    UPDResultSet readMetadataTablePrivileges(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String tableNamePattern
    ) throws SQLException;

    UPDResultSet readMetadataTableColumnPrivileges(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String tableNamePattern,
        String columnNamePattern
    ) throws SQLException;

    /**
     * scope and nullable follow DatabaseMetaData.getBestRowIdentifier.
     */
    UPDResultSet readMetadataBestRowIdentifier(
        UPDObjectId id,
        String catalog,
        String schema,
        String table,
        int scope,
        boolean nullable
    ) throws SQLException;

    UPDResultSet readMetadataPseudoColumns(
        UPDObjectId id,
        String catalog,
        String schema,
        String table,
        String columnNamePattern
    ) throws SQLException;

    UPDResultSet readMetadataVersionColumns(
        UPDObjectId id,
        String catalog,
        String schema,
        String table
    ) throws SQLException;

    UPDResultSet readMetadataPrimaryKeys(
        UPDObjectId id,
        String catalog,
        String schema,
        String table
    ) throws SQLException;

    UPDResultSet readMetadataImportedKeys(
        UPDObjectId id,
        String catalog,
        String schema,
        String table
    ) throws SQLException;

    UPDResultSet readMetadataExportedKeys(
        UPDObjectId id,
        String catalog,
        String schema,
        String table
    ) throws SQLException;

    UPDResultSet readMetadataCrossReference(
        UPDObjectId id,
        String parentCatalog,
        String parentSchema,
        String parentTable,
        String foreignCatalog,
        String foreignSchema,
        String foreignTable
    ) throws SQLException;

    UPDResultSet readMetadataTypeInfo(
        UPDObjectId id
    ) throws SQLException;

    UPDResultSet readMetadataIndexInfo(
        UPDObjectId id,
        String catalog,
        String schema,
        String table,
        boolean unique,
        boolean approximate
    ) throws SQLException;

    /**
     * types holds java.sql.Types codes, as in DatabaseMetaData.getUDTs.
     */
    UPDResultSet readMetadataUDTs(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String typeNamePattern,
        int[] types
    ) throws SQLException;

    UPDResultSet readMetadataAttributes(
        UPDObjectId id,
        String catalog,
        String schemaPattern,
        String typeNamePattern,
        String attributeNamePattern
    ) throws SQLException;

    UPDResultSet readMetadataClientInfoProperties(
        UPDObjectId id
    ) throws SQLException;

    /**
     * The catalog, schema, auto-commit and transaction calls act on the object named by id, with
     * signatures matching the corresponding java.sql.Connection methods plus that id.
     */
    String connectionGetCatalog(
        UPDObjectId id
    ) throws SQLException;

    void connectionSetCatalog(
        UPDObjectId id,
        String catalog
    ) throws SQLException;

    String connectionGetSchema(
        UPDObjectId id
    ) throws SQLException;

    void connectionSetSchema(
        UPDObjectId id,
        String schema
    ) throws SQLException;

    void setAutoCommit(
        UPDObjectId id,
        boolean autoCommit
    ) throws SQLException;

    /**
     * getAutoCommit alone carries the RequestMapping annotation, and its argument is bound to the
     * request parameter named id.
     */
    @RequestMapping
    boolean getAutoCommit(
        @RequestParameter("id") UPDObjectId id
    ) throws SQLException;

    void commitTransaction(
        UPDObjectId id
    ) throws SQLException;

    void rollbackTransaction(
        UPDObjectId id,
        UPDSavepoint savepoint
    ) throws SQLException;

    void closeConnection(
        UPDObjectId id
    ) throws SQLException;

    /**
     * Both statement factories take a UPDStatementInput and return a UPDStatement handle.
     */
    UPDStatement createStatement(
        UPDObjectId id,
        UPDStatementInput statementInput
    ) throws SQLException;

    UPDStatement prepareStatement(
        UPDObjectId id,
        UPDStatementInput statementInput
    ) throws SQLException;

    /**
     * executeType picks the execution style; the returned UPDExecutionResult reports -1 from its
     * update count getters when no count was set.
     */
    UPDExecutionResult executeStatement(
        UPDObjectId connectionId,
        UPDObjectId statementId,
        UPDExecuteType executeType,
        UPDStatementInput statementInput
    ) throws SQLException;

    /**
     * A result set is named by its connection id, its statement id and its own id together.
     */
    void closeResultSet(
        UPDObjectId connectionId,
        UPDObjectId statementId,
        UPDObjectId resultSetId
    ) throws SQLException;

    void closeStatement(
        UPDObjectId connectionId,
        UPDObjectId statementId
    ) throws SQLException;

    void cancelStatement(
        UPDObjectId connectionId,
        UPDObjectId statementId
    ) throws UPDException;

    /**
     * Redeclared without IOException, so callers can close without a try/catch.
     */
    @Override
    void close();
}
