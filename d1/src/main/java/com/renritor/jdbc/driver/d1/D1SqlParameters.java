package com.renritor.jdbc.driver.d1;

/**
 * Counts the placeholders of SQLite SQL the way SQLite numbers them: {@code ?NNN} takes number NNN,
 * and a bare {@code ?} takes one more than the largest number assigned so far. The count is the
 * largest number. String literals, quoted identifiers ("...", `...`, [...]) and comments are
 * skipped.
 */
final class D1SqlParameters {
    private D1SqlParameters() {
    }

    static int count(String sql) {
        int largest = 0;
        int length = sql.length();
        int i = 0;
        while (i < length) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                // A doubled quote inside the literal or identifier is an escaped quote.
                i++;
                while (i < length) {
                    if (sql.charAt(i) == c) {
                        if (i + 1 < length && sql.charAt(i + 1) == c) {
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
                i++;
            } else if (c == '[') {
                int end = sql.indexOf(']', i + 1);
                i = end < 0 ? length : end + 1;
            } else if (c == '-' && i + 1 < length && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i + 2);
                i = end < 0 ? length : end + 1;
            } else if (c == '/' && i + 1 < length && sql.charAt(i + 1) == '*') {
                // An unterminated block comment runs to the end of the text, as in SQLite.
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? length : end + 2;
            } else if (c == '?') {
                int start = ++i;
                while (i < length && Character.isDigit(sql.charAt(i))) {
                    i++;
                }
                largest = start == i ? largest + 1 : Math.max(largest, Integer.parseInt(sql.substring(start, i)));
            } else {
                i++;
            }
        }
        return largest;
    }
}
