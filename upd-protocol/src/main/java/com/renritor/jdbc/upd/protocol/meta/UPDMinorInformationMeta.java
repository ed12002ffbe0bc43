/*
 * Takes, in createFrom, twenty-nine answers of a DatabaseMetaData about the connection's identity,
 * the product, null ordering, how unquoted and quoted identifiers are stored, and the keyword and
 * function lists, and keeps them in final fields. The constructor takes them positionally in field
 * order, and each accessor returns one field unchanged. The object can therefore answer these
 * questions later without the live metadata or a round trip to the database. Nothing is validated
 * or derived: strings, null included, are kept as the driver gave them.
 */
package com.renritor.jdbc.upd.protocol.meta;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Immutable snapshot of the identity, null-sorting, identifier-case and function-list answers of one
 * DatabaseMetaData. The accessors drop the get and is prefixes.
 */
public class UPDMinorInformationMeta {
    /**
     * Whatever getURL returned, null included; nothing here replaces a missing value.
     */
    private final String url;
    private final String userName;
    /**
     * Taken from isReadOnly at capture time; a later change on the connection is not reflected in
     * this snapshot.
     */
    private final boolean readOnly;
    private final boolean allProceduresAreCallable;
    private final boolean allTablesAreSelectable;
    /**
     * The four null-ordering flags are copied independently; nothing checks that at most one of
     * them is true or that they agree.
     */
    private final boolean nullsAreSortedHigh;
    private final boolean nullsAreSortedLow;
    private final boolean nullsAreSortedAtStart;
    private final boolean nullsAreSortedAtEnd;
    private final String databaseProductName;
    private final String databaseProductVersion;
    private final boolean usesLocalFiles;
    private final boolean usesLocalFilePerTable;
    /**
     * Unquoted identifiers use the four flags from here to storesMixedCaseIdentifiers; the next
     * four answer the same questions for quoted identifiers, and the two groups can differ for one
     * database.
     */
    private final boolean supportsMixedCaseIdentifiers;
    private final boolean storesUpperCaseIdentifiers;
    private final boolean storesLowerCaseIdentifiers;
    private final boolean storesMixedCaseIdentifiers;
    private final boolean supportsMixedCaseQuotedIdentifiers;
    private final boolean storesUpperCaseQuotedIdentifiers;
    private final boolean storesLowerCaseQuotedIdentifiers;
    private final boolean storesMixedCaseQuotedIdentifiers;
    /**
     * Stored as a string, not a char, so a multi-character quote, or the single space JDBC uses
     * when quoting is not supported, passes through unchanged.
     */
    private final String identifierQuoteString;
    /**
     * This and the four function lists below stay single comma-separated strings, as the driver
     * returned them; callers must split them themselves.
     */
    private final String sqlKeywords;
    private final String numericFunctions;
    private final String stringFunctions;
    private final String systemFunctions;
    private final String timeDateFunctions;
    /**
     * The escape for '_' and '%' in metadata pattern arguments, kept as the driver returned it.
     */
    private final String searchStringEscape;
    private final String extraNameCharacters;

    /**
     * Twenty-nine positional parameters with long runs of adjacent booleans and Strings, so a
     * swapped pair compiles and silently stores one answer under another name; the order must
     * match the field list and the argument list in createFrom.
     */
    public UPDMinorInformationMeta(
            String url,
            String userName,
            boolean readOnly,
            boolean allProceduresAreCallable,
            boolean allTablesAreSelectable,
            boolean nullsAreSortedHigh,
            boolean nullsAreSortedLow,
            boolean nullsAreSortedAtStart,
            boolean nullsAreSortedAtEnd,
            String databaseProductName,
            String databaseProductVersion,
            boolean usesLocalFiles,
            boolean usesLocalFilePerTable,
            boolean supportsMixedCaseIdentifiers,
            boolean storesUpperCaseIdentifiers,
            boolean storesLowerCaseIdentifiers,
            boolean storesMixedCaseIdentifiers,
            boolean supportsMixedCaseQuotedIdentifiers,
            boolean storesUpperCaseQuotedIdentifiers,
            boolean storesLowerCaseQuotedIdentifiers,
            boolean storesMixedCaseQuotedIdentifiers,
            String identifierQuoteString,
            String sqlKeywords,
            String numericFunctions,
            String stringFunctions,
            String systemFunctions,
            String timeDateFunctions,
            String searchStringEscape,
            String extraNameCharacters
    ) {
        // Only assignments; no argument is checked, so nulls are kept.
        this.url = url;
        this.userName = userName;
        this.readOnly = readOnly;
        this.allProceduresAreCallable = allProceduresAreCallable;
        this.allTablesAreSelectable = allTablesAreSelectable;
        this.nullsAreSortedHigh = nullsAreSortedHigh;
        this.nullsAreSortedLow = nullsAreSortedLow;
        this.nullsAreSortedAtStart = nullsAreSortedAtStart;
        this.nullsAreSortedAtEnd = nullsAreSortedAtEnd;
        this.databaseProductName = databaseProductName;
        this.databaseProductVersion = databaseProductVersion;
        this.usesLocalFiles = usesLocalFiles;
        this.usesLocalFilePerTable = usesLocalFilePerTable;
        this.supportsMixedCaseIdentifiers = supportsMixedCaseIdentifiers;
        this.storesUpperCaseIdentifiers = storesUpperCaseIdentifiers;
        this.storesLowerCaseIdentifiers = storesLowerCaseIdentifiers;
        this.storesMixedCaseIdentifiers = storesMixedCaseIdentifiers;
        this.supportsMixedCaseQuotedIdentifiers = supportsMixedCaseQuotedIdentifiers;
        this.storesUpperCaseQuotedIdentifiers = storesUpperCaseQuotedIdentifiers;
        this.storesLowerCaseQuotedIdentifiers = storesLowerCaseQuotedIdentifiers;
        this.storesMixedCaseQuotedIdentifiers = storesMixedCaseQuotedIdentifiers;
        this.identifierQuoteString = identifierQuoteString;
        this.sqlKeywords = sqlKeywords;
        this.numericFunctions = numericFunctions;
        this.stringFunctions = stringFunctions;
        this.systemFunctions = systemFunctions;
        this.timeDateFunctions = timeDateFunctions;
        this.searchStringEscape = searchStringEscape;
        this.extraNameCharacters = extraNameCharacters;
    }

    /**
     * Calls each metadata method once, in parameter order; the first SQLException stops
     * construction and propagates, so no partial snapshot is returned. For example, a driver whose
     * getIdentifierQuoteString throws leaves the caller with that exception and no object.
     */
    public static UPDMinorInformationMeta createFrom(DatabaseMetaData metaData) throws SQLException {
        return new UPDMinorInformationMeta(
                metaData.getURL(),
                metaData.getUserName(),
                metaData.isReadOnly(),
                metaData.allProceduresAreCallable(),
                metaData.allTablesAreSelectable(),
                metaData.nullsAreSortedHigh(),
                metaData.nullsAreSortedLow(),
                metaData.nullsAreSortedAtStart(),
                metaData.nullsAreSortedAtEnd(),
                metaData.getDatabaseProductName(),
                metaData.getDatabaseProductVersion(),
                metaData.usesLocalFiles(),
                metaData.usesLocalFilePerTable(),
                metaData.supportsMixedCaseIdentifiers(),
                metaData.storesUpperCaseIdentifiers(),
                metaData.storesLowerCaseIdentifiers(),
                metaData.storesMixedCaseIdentifiers(),
                metaData.supportsMixedCaseQuotedIdentifiers(),
                metaData.storesUpperCaseQuotedIdentifiers(),
                metaData.storesLowerCaseQuotedIdentifiers(),
                metaData.storesMixedCaseQuotedIdentifiers(),
                metaData.getIdentifierQuoteString(),
                metaData.getSQLKeywords(),
                metaData.getNumericFunctions(),
                metaData.getStringFunctions(),
                metaData.getSystemFunctions(),
                metaData.getTimeDateFunctions(),
                metaData.getSearchStringEscape(),
                metaData.getExtraNameCharacters()
        );
    }

    /**
     * The accessors drop the get and is prefixes, so readOnly() answers what isReadOnly did, and
     * url() what getURL did, at capture time.
     */
    public String url() {
        return this.url;
    }

    public String userName() {
        return this.userName;
    }

    public boolean readOnly() {
        return this.readOnly;
    }

    public boolean allProceduresAreCallable() {
        return this.allProceduresAreCallable;
    }

    public boolean allTablesAreSelectable() {
        return this.allTablesAreSelectable;
    }

    public boolean nullsAreSortedHigh() {
        return this.nullsAreSortedHigh;
    }

    public boolean nullsAreSortedLow() {
        return this.nullsAreSortedLow;
    }

    public boolean nullsAreSortedAtStart() {
        return this.nullsAreSortedAtStart;
    }

    public boolean nullsAreSortedAtEnd() {
        return this.nullsAreSortedAtEnd;
    }

    /**
     * Product name and version are separate strings, exactly as reported; nothing parses the
     * version.
     */
    public String databaseProductName() {
        return this.databaseProductName;
    }

    public String databaseProductVersion() {
        return this.databaseProductVersion;
    }

    public boolean usesLocalFiles() {
        return this.usesLocalFiles;
    }

    public boolean usesLocalFilePerTable() {
        return this.usesLocalFilePerTable;
    }

    /**
     * Like its field, this answers only for unquoted identifiers;
     * supportsMixedCaseQuotedIdentifiers is the quoted counterpart.
     */
    public boolean supportsMixedCaseIdentifiers() {
        return this.supportsMixedCaseIdentifiers;
    }

    public boolean storesUpperCaseIdentifiers() {
        return this.storesUpperCaseIdentifiers;
    }

    public boolean storesLowerCaseIdentifiers() {
        return this.storesLowerCaseIdentifiers;
    }

    public boolean storesMixedCaseIdentifiers() {
        return this.storesMixedCaseIdentifiers;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() {
        return this.supportsMixedCaseQuotedIdentifiers;
    }

    public boolean storesUpperCaseQuotedIdentifiers() {
        return this.storesUpperCaseQuotedIdentifiers;
    }

    public boolean storesLowerCaseQuotedIdentifiers() {
        return this.storesLowerCaseQuotedIdentifiers;
    }

    public boolean storesMixedCaseQuotedIdentifiers() {
        return this.storesMixedCaseQuotedIdentifiers;
    }

    /**
     * Returned unchanged, so it may be a space rather than a quote character; see the field.
     */
    public String identifierQuoteString() {
        return this.identifierQuoteString;
    }

    public String sqlKeywords() {
        return this.sqlKeywords;
    }

    public String numericFunctions() {
        return this.numericFunctions;
    }

    public String stringFunctions() {
        return this.stringFunctions;
    }

    public String systemFunctions() {
        return this.systemFunctions;
    }

    public String timeDateFunctions() {
        return this.timeDateFunctions;
    }

    public String searchStringEscape() {
        return this.searchStringEscape;
    }

    public String extraNameCharacters() {
        return this.extraNameCharacters;
    }
}
