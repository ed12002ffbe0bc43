/*
 * Resolves SQL identifiers and LIKE patterns. A double-quoted name is unquoted, with doubled
 * quotes collapsed, and compared case-sensitively, while an unquoted name is compared without
 * regard to case; backtick and bracket quoting are rejected. resolve applies this matching to pick
 * exactly one object from a list, and likePattern turns a LIKE pattern into an anchored regular
 * expression.
 */
package com.renritor.jdbc.googlesheets;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

final class GoogleSheetsNames {
    private GoogleSheetsNames() { }

    static String unquote(String name) throws SQLException {
        if (name == null) return null;
        // Drops the first and last characters, so "a""b" becomes a"b.
        if (name.startsWith("\"")) return name.substring(1, name.length() - 1).replace("\"\"", "\"");
        if (name.startsWith("`") || name.startsWith("[")) throw new SQLSyntaxErrorException(
                "Use double quotes for SQL identifiers", "42000");
        return name;
    }

    /**
     * For example "Name" matches only Name, while Name also matches NAME.
     */
    static boolean matchesIdentifier(String sqlName, String actual) throws SQLException {
        return sqlName.startsWith("\"")
                ? unquote(sqlName).equals(actual) : unquote(sqlName).equalsIgnoreCase(actual);
    }

    /**
     * Scans the whole list so it can detect ambiguity, e.g. an unquoted id matching both Id and ID
     * throws 42702; no match throws 42S22 for columns and 42S02 for other kinds.
     */
    static <T> T resolve(
            String sqlName, List<T> objects, Function<T, String> name, String kind)
            throws SQLException {
        T result = null;
        for (T object : objects) {
            if (matchesIdentifier(sqlName, name.apply(object))) {
                if (result != null) throw new SQLSyntaxErrorException(
                        "Ambiguous " + kind + ": " + sqlName, "42702");
                result = object;
            }
        }
        if (result == null) throw new SQLSyntaxErrorException(
                "Unknown " + kind + ": " + sqlName, "column".equals(kind) ? "42S22" : "42S02");
        return result;
    }

    static boolean matchesPattern(String value, String pattern) throws SQLException {
        // A null pattern matches every value; a backslash is the escape character.
        return pattern == null || likePattern(pattern, '\\').matcher(value).matches();
    }

    /**
     * For example, a\_% with escape '\' becomes \A\Qa\E\Q_\E.*\z, meaning a literal a, a literal
     * underscore, then anything. A null escape disables escaping.
     */
    static Pattern likePattern(String pattern, Character escape) throws SQLException {
        StringBuilder regex = new StringBuilder("\\A");
        boolean escaped = false;
        for (int i = 0; i < pattern.length(); i++) {
            char character = pattern.charAt(i);
            // An escaped escape character is literal, so \\ matches one backslash.
            if (!escaped && escape != null && character == escape) escaped = true;
            else {
                regex.append(escaped ? Pattern.quote(String.valueOf(character))
                        : character == '%' ? ".*" : character == '_' ? "." : Pattern.quote(String.valueOf(character)));
                escaped = false;
            }
        }
        // A trailing escape such as ab\ has nothing to escape and fails with 22025.
        if (escaped) throw new SQLSyntaxErrorException("Pattern ends with an escape character", "22025");
        // DOTALL lets % and _ match line breaks too.
        return Pattern.compile(regex.append("\\z").toString(), Pattern.DOTALL);
    }
}
