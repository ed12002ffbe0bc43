/*
 * Translates a small SQL SELECT dialect into an LDAP search: the table becomes an objectClass,
 * WHERE predicates become an AND filter, and LIMIT becomes a row cap. Parser tokenizes the whole
 * string in its constructor, then parse() walks the tokens with a single position cursor, using
 * peek/accept/require for keywords. Attribute references are checked by validate against the table
 * and alias, and values go through escapeFilter before entering the filter string.
 */
package com.renritor.jdbc.ldap;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LdapQuery {
    /**
     * Caps parenthesis nesting in WHERE so the recursive conjunction cannot recurse without bound.
     */
    private static final int MAX_PREDICATE_DEPTH = 32;

    /**
     * qualifier is null when unqualified; name may be "*"; label is the AS name or else the
     * attribute name.
     */
    record Projection(String qualifier, String name, String label) {}

    final String table;
    final List<Projection> projections;
    /**
     * Complete LDAP filter, e.g. "(&(objectClass=person)(sn=x))".
     */
    final String filter;
    /**
     * Long.MAX_VALUE when the query has no LIMIT.
     */
    final long limit;

    private LdapQuery(String table, List<Projection> projections, String filter, long limit) {
        this.table = table;
        this.projections = projections;
        this.filter = filter;
        this.limit = limit;
    }

    static LdapQuery parse(String sql) throws SQLException {
        return new Parser(sql).parse();
    }

    /**
     * Encodes the value as UTF-8 and hex-escapes NUL, parentheses, asterisk, backslash and every
     * byte at or above 0x80, using lowercase digits from forDigit; e.g. "a*(é)" becomes
     * "a\2a\28\c3\a9\29".
     */
    static String escapeFilter(String value) {
        StringBuilder out = new StringBuilder();
        for (byte octet : value.getBytes(StandardCharsets.UTF_8)) {
            int current = octet & 0xff;
            if (current == 0 || current == '(' || current == ')' || current == '*' || current == '\\' || current >= 0x80) {
                out.append('\\').append(Character.forDigit(current >>> 4, 16)).append(Character.forDigit(current & 0xf, 16));
            } else {
                out.append((char) current);
            }
        }
        return out.toString();
    }

    static boolean validName(String name) {
        return name.matches("[a-zA-Z][a-zA-Z0-9-]*|[0-9]+(?:\\.[0-9]+)+");
    }

    private static SQLException unsupported() {
        // SQLState 0A000 marks a feature not supported.
        return new SQLFeatureNotSupportedException("Supported SQL: SELECT columns or * FROM objectClass [alias] [WHERE attribute = 'value' or attribute IS [NOT] NULL, joined by AND with optional parentheses] [LIMIT n]", "0A000");
    }

    /**
     * kind is 'w' for a word, the quote character for quoted text, or the punctuation character
     * itself.
     */
    private record Token(String text, char kind) {}

    private static final class Parser {
        private final List<Token> tokens = new ArrayList<>();
        /**
         * Index of the next unconsumed token.
         */
        private int position;

        Parser(String sql) throws SQLException {
            // Null input and input over 1,000,000 characters are rejected before tokenizing.
            if (sql == null || sql.length() > 1_000_000) {
                throw unsupported();
            }
            for (int i = 0; i < sql.length();) {
                char c = sql.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder value = new StringBuilder();
                    char quote = c;
                    boolean closed = false;
                    // A doubled quote inside quoted text yields one quote character, so 'O''Brien'
                    // reads as O'Brien; a missing closing quote rejects the statement.
                    for (i++; i < sql.length(); ) {
                        c = sql.charAt(i++);
                        if (c == quote) {
                            if (i < sql.length() && sql.charAt(i) == quote) {
                                value.append(c);
                                i++;
                            } else {
                                closed = true;
                                break;
                            }
                        } else {
                            value.append(c);
                        }
                    }
                    if (!closed) {
                        throw unsupported();
                    }
                    // The kind keeps a string literal ('\'') apart from a quoted identifier ('"').
                    tokens.add(new Token(value.toString(), quote));
                } else if (Character.isLetterOrDigit(c) || c == '_') {
                    int begin = i++;
                    // Hyphens are allowed after the first character, so "given-name" is one token;
                    // a leading hyphen hits the final else branch and is rejected.
                    while (i < sql.length() && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '-')) {
                        i++;
                    }
                    tokens.add(new Token(sql.substring(begin, i), 'w'));
                } else if (",.*=;()".indexOf(c) >= 0) {
                    tokens.add(new Token(Character.toString(c), c));
                    i++;
                } else {
                    throw unsupported();
                }
            }
        }

        LdapQuery parse() throws SQLException {
            require("SELECT");
            var projections = new ArrayList<Projection>();
            do {
                // Each item is a column or "*", optionally with AS; aliasing "*" is rejected.
                Projection reference = reference(true);
                String label = reference.name;
                if (accept("AS")) {
                    label = identifier();
                    if (reference.name.equals("*")) throw unsupported();
                }
                projections.add(new Projection(reference.qualifier, reference.name, label));
            } while (accept(","));
            require("FROM");
            String table = identifier();
            if (!validName(table)) {
                throw unsupported();
            }
            String alias = table;
            if (accept("AS")) {
                alias = identifier();
            } else if (position < tokens.size() && !peek("WHERE") && !peek("LIMIT") && !peek(";")) {
                alias = identifier();
            }
            // Validation waits until after FROM because qualifiers can only be checked once the
            // alias is known.
            for (Projection projection : projections) validate(projection, table, alias);
            // "*" must stand alone: "SELECT *, cn" is rejected, while "SELECT p.*" is accepted.
            if (projections.stream().anyMatch(projection -> projection.name.equals("*"))
                && projections.size() != 1) {
                throw unsupported();
            }

            // The filter opens an AND with the objectClass test, and the closing parenthesis is
            // added on return; e.g. "SELECT cn FROM person p WHERE p.sn = 'x' AND mail IS NOT
            // NULL" gives "(&(objectClass=person)(sn=x)(mail=*))".
            StringBuilder filter = new StringBuilder("(&(objectClass=").append(escapeFilter(table)).append(')');
            if (accept("WHERE")) {
                conjunction(filter, table, alias, 0);
            }
            long limit = Long.MAX_VALUE;
            if (accept("LIMIT")) {
                // LIMIT needs a plain digit word; a value beyond the long range fails in parseLong
                // and is reported as unsupported, while LIMIT 0 is accepted.
                if (position == tokens.size() || tokens.get(position).kind != 'w'
                    || !tokens.get(position).text.matches("[0-9]+")) {
                    throw unsupported();
                }
                try {
                    limit = Long.parseLong(tokens.get(position++).text);
                } catch (NumberFormatException e) {
                    throw unsupported();
                }
            }
            // One trailing semicolon is allowed; any remaining token rejects the statement.
            accept(";");
            if (position != tokens.size()) {
                throw unsupported();
            }
            return new LdapQuery(table, List.copyOf(projections), filter.append(')').toString(), limit);
        }

        /**
         * Every connective is AND, so parentheses only group and their predicates are appended
         * flat into the same AND filter. The check runs before recursing, so 32 nested levels pass
         * and the 33rd throws.
         */
        private void conjunction(StringBuilder filter, String table, String alias, int depth) throws SQLException {
            do {
                if (accept("(")) {
                    if (depth >= MAX_PREDICATE_DEPTH) {
                        throw new SQLFeatureNotSupportedException("Predicate nesting exceeds 32 levels", "0A000");
                    }
                    conjunction(filter, table, alias, depth + 1);
                    require(")");
                } else {
                    predicate(filter, table, alias);
                }
            } while (accept("AND"));
        }

        /**
         * The qualifier is dropped, and the attribute name, including any ";option" suffix, is
         * appended as written; validate restricts its characters first.
         */
        private void predicate(StringBuilder filter, String table, String alias) throws SQLException {
            Projection attribute = reference(false);
            validate(attribute, table, alias);
            // Comparisons on dn, in any letter case, are refused.
            if (attribute.name.equalsIgnoreCase("dn")) {
                throw new SQLFeatureNotSupportedException("Predicates on synthetic dn are not supported", "0A000");
            }
            if (accept("=")) {
                // The right side must be a single-quoted string literal, so "cn = 5" or "cn =
                // other" is rejected.
                if (position == tokens.size() || tokens.get(position).kind != '\'') {
                    throw unsupported();
                }
                filter.append('(').append(attribute.name).append('=')
                    .append(escapeFilter(tokens.get(position++).text)).append(')');
            } else {
                require("IS");
                // present is true for IS NOT NULL, giving "(attr=*)"; IS NULL wraps it as
                // "(!(attr=*))".
                boolean present = accept("NOT");
                require("NULL");
                if (!present) filter.append("(!");
                filter.append('(').append(attribute.name).append("=*)");
                if (!present) filter.append(')');
            }
        }

        private void validate(Projection reference, String table, String alias) throws SQLException {
            // A qualifier must match the alias or the table name, ignoring case; unqualified
            // references always pass this check.
            if (reference.qualifier != null && !reference.qualifier.equalsIgnoreCase(alias)
                && !reference.qualifier.equalsIgnoreCase(table)) {
                throw new SQLException("Unknown table qualifier", "42000");
            }
            // The -1 limit keeps trailing empty pieces, so "cn;" fails because its empty option
            // does not match the option pattern.
            String[] parts = reference.name.split(";", -1);
            if (!reference.name.equals("*") && (!validName(parts[0]) || Arrays.stream(parts, 1, parts.length)
                .anyMatch(option -> !option.matches("[a-zA-Z0-9-]+")))) {
                throw new SQLException("Invalid LDAP attribute identifier", "42000");
            }
        }

        private Projection reference(boolean allowsWildcard) throws SQLException {
            // The wildcard is only allowed in the select list, either bare or as "t.*"; a name
            // followed by '.' is treated as qualifier then name.
            String first = allowsWildcard && accept("*") ? "*" : identifier();
            String qualifier = null;
            String name = first;
            if (!name.equals("*") && accept(".")) {
                qualifier = first;
                name = allowsWildcard && accept("*") ? "*" : identifier();
            }
            return new Projection(qualifier, name, name);
        }

        private String identifier() throws SQLException {
            if (position == tokens.size()) {
                throw unsupported();
            }
            Token token = tokens.get(position++);
            // Only words and double-quoted identifiers qualify; string literals, punctuation and
            // an empty "" are rejected.
            if (token.kind != 'w' && token.kind != '"' || token.text.isEmpty()) {
                throw unsupported();
            }
            return token.text;
        }

        private boolean peek(String value) {
            // Quoted tokens never match a keyword, so "SELECT" in double quotes is an identifier;
            // the match ignores case.
            return position < tokens.size() && tokens.get(position).kind != '"'
                && tokens.get(position).kind != '\'' && tokens.get(position).text.equalsIgnoreCase(value);
        }

        private boolean accept(String value) {
            if (peek(value)) {
                position++;
                return true;
            }
            return false;
        }

        private void require(String value) throws SQLException {
            if (!accept(value)) {
                throw unsupported();
            }
        }
    }
}
