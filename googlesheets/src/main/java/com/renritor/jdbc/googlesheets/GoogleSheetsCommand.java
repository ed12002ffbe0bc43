/*
 * Turns SQL text into an executable command. parse accepts exactly one statement and routes a
 * plain SELECT to GoogleSheetsQuery and every other statement to GoogleSheetsMutation. execute
 * then runs the command against a connection with positional parameters, a fetch size, a row cap
 * and a check.
 */
package com.renritor.jdbc.googlesheets;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.Map;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.select.PlainSelect;

interface GoogleSheetsCommand {
    int parameterCount();
    GoogleSheetsQuery.Data execute(
            GoogleSheetsConnection connection,
            Map<Integer, Object> parameters,
            int fetchRows,
            long maxRows,
            GoogleSheetsTable.Check check) throws SQLException;

    static GoogleSheetsCommand parse(String sql) throws SQLException {
        // Null and blank text are rejected before the parser runs. Input such as SELECT 1; SELECT
        // 2 parses as two statements and is rejected.
        if (sql == null || sql.isBlank()) {
            throw new SQLSyntaxErrorException("SQL must not be empty", "42000");
        }
        try {
            Statements statements = CCJSqlParserUtil.parseStatements(sql);
            if (statements.size() != 1) {
                throw new SQLSyntaxErrorException("Execute one SQL statement at a time", "42000");
            }
            Statement statement = statements.get(0);
            // Only a PlainSelect becomes a query; any other statement, including a SELECT that
            // does not parse as a PlainSelect, goes to GoogleSheetsMutation.
            return statement instanceof PlainSelect select
                    ? new GoogleSheetsQuery(select)
                    : new GoogleSheetsMutation(statement);
        } catch (JSQLParserException e) {
            // Parser errors become 42000, and the parser's own message is not passed on.
            throw new SQLSyntaxErrorException("Invalid or unsupported SQL syntax", "42000");
        }
    }
}
