/*
 * Checks that the placeholder count is the highest parameter number reached. Anonymous and
 * numbered ? marks are counted, and marks inside strings, quoted identifiers and comments are
 * ignored.
 */
package com.renritor.jdbc.driver.d1;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class D1SqlParametersTest {
    @Test
    void countsAnonymousAndNumberedPlaceholders() {
        assertEquals(0, D1SqlParameters.count("SELECT 1"));
        assertEquals(3, D1SqlParameters.count("SELECT ?, ?, ?"));
        // The count is the largest number; a bare ? follows the largest so far.
        assertEquals(5, D1SqlParameters.count("SELECT ?5, ?2"));
        // ?3 sets the highest to 3, and the bare ? that follows takes 4.
        assertEquals(4, D1SqlParameters.count("SELECT ?3, ?"));
        assertEquals(2, D1SqlParameters.count("SELECT ?1, ?2, ?1"));
    }

    @Test
    void skipsLiteralsIdentifiersAndComments() {
        assertEquals(1, D1SqlParameters.count("SELECT '?', 'it''s ?', ? FROM t"));
        assertEquals(1, D1SqlParameters.count("SELECT \"a?\", `b?`, [c?], \"d\"\"?\" FROM t WHERE x = ?"));
        assertEquals(1, D1SqlParameters.count("SELECT ? -- more ?\n/* and ?5 */"));
        // An unterminated block comment runs to the end of the text and hides the ?.
        assertEquals(0, D1SqlParameters.count("SELECT 1 /* unterminated ?"));
    }
}
