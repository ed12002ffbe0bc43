package stubs.couchbase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in part, not the real product: turns the SQL++ that the couchbase driver sends into
 * H2 SQL for {@link CouchbaseQueryServer}. It rewrites only what the driver's own texts need:
 * {@code system:} keyspaces (views over H2's catalog), backtick identifiers, IFMISSINGORNULL,
 * IS [NOT] MISSING (evaluated as NULL, with a warning), {@code $n} placeholders, DS_VERSION(), an
 * inline JSON array used as a FROM source, and the UNNEST of {@code system:indexes}.
 * Everything else passes through to H2 unchanged, so user statements are written in H2's SQL.
 */
final class SqlPlusRewriter {
    /** What DS_VERSION() answers. */
    static final String VERSION = "7.6.0-stand-in";

    /** The H2 statement and the warnings the rewriting gives. */
    record Result(String sql, List<String> warnings) {
    }

    private static final Pattern JSON_SOURCE =
            Pattern.compile("(?is)\\bFROM\\s*\\(\\s*(\\[.*?\\])\\s*\\)\\s*AS\\s+(\\w+)");
    private static final Pattern INDEX_UNNEST = Pattern.compile(
            "(?i)system:indexes\\s+AS\\s+(\\w+)\\s+UNNEST\\s+(\\w+)\\.`index_key`\\s+AS\\s+(\\w+)");
    private static final Pattern SYSTEM_KEYSPACE = Pattern.compile("(?i)\\bsystem:(\\w+)");
    private static final Pattern IF_MISSING_OR_NULL = Pattern.compile("(?i)\\bIFMISSINGORNULL\\s*\\(");
    private static final Pattern IS_MISSING = Pattern.compile("(?i)\\bIS\\s+(NOT\\s+)?MISSING\\b");
    private static final Pattern DS_VERSION = Pattern.compile("(?i)\\bDS_VERSION\\s*\\(\\s*\\)");
    private static final Pattern POSITIONAL = Pattern.compile("\\$(\\d+)");

    private SqlPlusRewriter() {
    }

    static Result rewrite(String statement) {
        Set<String> warnings = new LinkedHashSet<>();
        String sql = replaceJsonSources(statement);
        Matcher unnest = INDEX_UNNEST.matcher(sql);
        if (unnest.find() && unnest.group(1).equals(unnest.group(2))) {
            // H2 cannot UNNEST a column of a table on its left, so the view index_keys already holds
            // one row per index key; the UNNEST alias becomes that key's column.
            sql = sql.substring(0, unnest.start()) + "(SELECT x.*, x.\"key\" AS "
                    + quoteIdentifier(unnest.group(3)) + " FROM \"system\".\"index_keys\" AS x) AS "
                    + unnest.group(1) + sql.substring(unnest.end());
        }
        StringBuilder out = new StringBuilder(sql.length());
        StringBuilder code = new StringBuilder();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
            int end;
            if (c == '\'' || c == '"' || c == '`') {
                end = closingQuote(sql, i, c);
            } else if (c == '-' && next == '-') {
                end = sql.indexOf('\n', i);
                end = end < 0 ? sql.length() : end;
            } else if (c == '/' && next == '*') {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? sql.length() : end + 2;
            } else {
                code.append(c);
                i++;
                continue;
            }
            out.append(rewriteCode(code.toString(), warnings));
            code.setLength(0);
            String token = sql.substring(i, end);
            if (c == '`') {
                // `a``b` names a``b in SQL++: drop the quotes, undo the doubling, quote for H2.
                String name = token.substring(1, token.endsWith("`") && token.length() > 1 ? token.length() - 1 : token.length());
                token = quoteIdentifier(name.replace("``", "`"));
            }
            out.append(token);
            i = end;
        }
        out.append(rewriteCode(code.toString(), warnings));
        return new Result(out.toString(), new ArrayList<>(warnings));
    }

    /** Index just past the quote that closes the one at start; a doubled quote stays inside. */
    private static int closingQuote(String sql, int start, char quote) {
        int i = start + 1;
        while (i < sql.length()) {
            if (sql.charAt(i) == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return sql.length();
    }

    private static String rewriteCode(String code, Set<String> warnings) {
        if (code.isEmpty()) {
            return code;
        }
        code = SYSTEM_KEYSPACE.matcher(code).replaceAll("\"system\".\"$1\"");
        code = IF_MISSING_OR_NULL.matcher(code).replaceAll("COALESCE(");
        Matcher missing = IS_MISSING.matcher(code);
        if (missing.find()) {
            warnings.add("MISSING is evaluated as NULL by this stand-in");
            code = missing.replaceAll(m -> "IS " + (m.group(1) == null ? "" : "NOT ") + "NULL");
        }
        code = DS_VERSION.matcher(code).replaceAll("'" + VERSION + "'");
        return POSITIONAL.matcher(code).replaceAll("?$1");
    }

    /**
     * FROM ([{"name":"A","code":1}, ...]) AS t becomes FROM (VALUES ('A', 1), ...) AS t("name",
     * "code"): the union of the objects' keys gives the columns, a missing key gives NULL.
     */
    private static String replaceJsonSources(String sql) {
        Matcher matcher = JSON_SOURCE.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(matcher.group(1));
            } catch (RuntimeException e) {
                continue;
            }
            if (!parsed.isJsonArray() || parsed.getAsJsonArray().isEmpty()) {
                continue;
            }
            JsonArray array = parsed.getAsJsonArray();
            Set<String> keys = new LinkedHashSet<>();
            for (JsonElement item : array) {
                if (!item.isJsonObject()) {
                    keys = null;
                    break;
                }
                keys.addAll(item.getAsJsonObject().keySet());
            }
            if (keys == null || keys.isEmpty()) {
                continue;
            }
            StringBuilder values = new StringBuilder("FROM (VALUES ");
            for (int row = 0; row < array.size(); row++) {
                JsonObject item = array.get(row).getAsJsonObject();
                values.append(row == 0 ? "(" : ", (");
                int column = 0;
                for (String key : keys) {
                    values.append(column++ == 0 ? "" : ", ").append(literal(item.get(key)));
                }
                values.append(')');
            }
            values.append(") AS ").append(matcher.group(2)).append('(');
            int column = 0;
            for (String key : keys) {
                values.append(column++ == 0 ? "" : ", ").append(quoteIdentifier(key));
            }
            values.append(')');
            matcher.appendReplacement(out, Matcher.quoteReplacement(values.toString()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** The H2 literal for a JSON value of the statement's own text. */
    private static String literal(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "NULL";
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean() ? "TRUE" : "FALSE";
            }
            if (primitive.isNumber()) {
                return primitive.getAsBigDecimal().toString();
            }
            return quoteString(primitive.getAsString());
        }
        return "JSON " + quoteString(value.toString());
    }

    private static String quoteString(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
