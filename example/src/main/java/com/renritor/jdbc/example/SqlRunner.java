/*
 * A command-line JDBC client that works with any driver found through DriverManager. The leading
 * name=value arguments become connection properties, and the remaining arguments are SQL texts.
 * After printing the product and driver names, it lists all tables when no SQL is given. Otherwise
 * it runs each SQL in turn and walks every result it returns, printing rows or update counts. An
 * SQL error ends the run with exit code 1, and a missing URL ends it with code 2.
 */
package com.renritor.jdbc.example;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A JDBC client's part for every driver of the build:
 * {@code SqlRunner <jdbc-url> [name=value ...] [sql ...]}.
 * Connects through DriverManager, prints the database product and driver names, then lists the
 * tables when no SQL is given, else runs each SQL and prints its rows or update count.
 */
public final class SqlRunner {

    private SqlRunner() {
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Usage: SqlRunner <jdbc-url> [name=value ...] [sql ...]");
            System.exit(2);
        }
        Properties properties = new Properties();
        List<String> statements = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Only arguments before the first SQL can be properties. The name must be non-empty
            // and made of word characters, dots or hyphens. So "user=sa SELECT 1 a=b" sets user
            // and runs two SQL texts, "SELECT 1" and "a=b".
            if (statements.isEmpty() && eq > 0 && args[i].substring(0, eq).matches("[\\w.\\-]+")) {
                properties.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                statements.add(args[i]);
            }
        }
        try (Connection connection = DriverManager.getConnection(args[0], properties)) {
            DatabaseMetaData metaData = connection.getMetaData();
            System.out.println("Database: " + metaData.getDatabaseProductName() + " " + metaData.getDatabaseProductVersion());
            System.out.println("Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion());
            if (statements.isEmpty()) {
                // Null catalog, schema and type filters plus the "%" name pattern ask for every
                // table the driver reports.
                try (ResultSet tables = metaData.getTables(null, null, "%", null)) {
                    print(tables);
                }
            }
            for (String sql : statements) {
                System.out.println("> " + sql);
                try (Statement statement = connection.createStatement()) {
                    boolean isResultSet = statement.execute(sql);
                    // A statement can return several results, and the loop ends only when there is
                    // no result set and the update count is -1.
                    while (true) {
                        if (isResultSet) {
                            try (ResultSet resultSet = statement.getResultSet()) {
                                print(resultSet);
                            }
                        } else {
                            int count = statement.getUpdateCount();
                            if (count == -1) {
                                break;
                            }
                            System.out.println("Updated: " + count);
                        }
                        isResultSet = statement.getMoreResults();
                    }
                }
            }
        } catch (SQLException e) {
            // The SQLState is appended only when the driver supplies one.
            System.err.println("Error: " + e.getMessage() + (e.getSQLState() == null ? "" : " [" + e.getSQLState() + "]"));
            System.exit(1);
        }
    }

    private static void print(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        StringBuilder line = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            line.append(i > 1 ? " | " : "").append(metaData.getColumnLabel(i));
        }
        System.out.println(line);
        int rows = 0;
        while (resultSet.next()) {
            line.setLength(0);
            for (int i = 1; i <= count; i++) {
                // Every value is read as a string, so SQL NULL prints as "null".
                line.append(i > 1 ? " | " : "").append(resultSet.getString(i));
            }
            System.out.println(line);
            rows++;
        }
        System.out.println("(" + rows + " rows)");
    }
}
