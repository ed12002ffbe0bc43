/*
 * Turns a parsed UPDATE, DELETE or INSERT ... VALUES statement into cell changes and row removals
 * on one sheet. The constructor checks the statement against a rebuilt minimal form, records the
 * assigned columns and value expressions, and builds a SELECT * evaluator over the same table and
 * WHERE clause to resolve columns and compile expressions. execute runs under the connection's
 * mutation lock. It resolves columns against the loaded table, evaluates values with the bound
 * parameters, and then either appends rows or scans for matching rows. The collected changes go
 * out in one connection.write call, and the affected row count is returned as the update count.
 */
package com.renritor.jdbc.googlesheets;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

final class GoogleSheetsMutation implements GoogleSheetsCommand {
    /**
     * Caps both the rows matched by UPDATE or DELETE and the total cell changes collected, so for
     * example 5 target columns allow at most 2000 inserted rows.
     */
    private static final int MAX_CHANGES = 10_000;
    private final Table target;
    private final GoogleSheetsQuery evaluator;
    private final Expression where;
    private final boolean insert;
    private final boolean delete;
    /**
     * Columns in statement order; this list is empty for DELETE and for an INSERT without a column
     * list.
     */
    private final List<Column> assigned = new ArrayList<>();
    /**
     * Holds one list for UPDATE (the right-hand sides in SET order), one list per VALUES row for
     * INSERT, and nothing for DELETE.
     */
    private final List<List<Expression>> values = new ArrayList<>();

    GoogleSheetsMutation(Statement statement) throws SQLException {
        Statement strict;
        if (statement instanceof Update u) {
            target = u.getTable(); where = u.getWhere(); insert = false; delete = false;
            Update normalized = new Update().withTable(simpleTable(target)).withWhere(where);
            for (UpdateSet set : u.getUpdateSets()) {
                // Only the single-column form col = expr is accepted; SET (a, b) = (1, 2) is
                // rejected.
                if (set.getColumns().size() != 1 || set.getValues().size() != 1) throw unsupported();
                assigned.add(set.getColumn(0)); normalized.addUpdateSet(set.getColumn(0), set.getValue(0));
            }
            // UPDATE yields a single value row, which execute reuses for every matching row.
            values.add(u.getUpdateSets().stream().map(set -> set.getValue(0)).toList()); strict = normalized;
        } else if (statement instanceof Delete d) {
            target = d.getTable(); where = d.getWhere(); insert = false; delete = true;
            strict = new Delete().withTable(simpleTable(target)).withWhere(where).withHasFrom(true);
        } else if (statement instanceof Insert ins && ins.getSelect() instanceof Values v) {
            target = ins.getTable(); where = null; insert = true; delete = false;
            if (ins.getColumns() != null) assigned.addAll(ins.getColumns());
            ExpressionList<?> expressions = v.getExpressions();
            // A lone parenthesised list is one row, as in VALUES (1, 'a'); otherwise each element
            // must itself be a parenthesised row, as in VALUES (1, 'a'), (2, 'b').
            if (expressions instanceof ParenthesedExpressionList<?>) values.add(new ArrayList<>(expressions));
            else for (Expression expression : expressions) {
                if (expression instanceof ParenthesedExpressionList<?> row) values.add(new ArrayList<>(row)); else throw unsupported();
            }
            strict = new Insert().withTable(simpleTable(target)).withColumns(ins.getColumns())
                    .withSelect(new Values().withExpressions((ExpressionList<Expression>) expressions));
        } else throw unsupported();
        // Any clause beyond the supported subset changes the rendered SQL and is rejected
        if (!strict.toString().equals(statement.toString()) || !(delete || !values.isEmpty())) throw unsupported();
        // This evaluator is reused to resolve assigned column names, compile values and the WHERE
        // predicate, and count JDBC parameters.
        PlainSelect source = new PlainSelect().withFromItem(target).withWhere(where);
        source.addSelectItems(new AllColumns()); evaluator = new GoogleSheetsQuery(source);
        for (Column column : assigned) {
            // Runs with no column list because no sheet is loaded yet; execute repeats the lookup
            // against the table's columns to get each index.
            evaluator.column(column, null);
            // Compared after unquoting and without regard to case, so both rowid and "ROWID" are
            // refused.
            if ("ROWID".equalsIgnoreCase(GoogleSheetsNames.unquote(column.getColumnName()))) throw new SQLException(
                    "ROWID is a read-only pseudo-column", "25006");
        }
        for (List<Expression> row : values) {
            if (row.isEmpty()) throw unsupported();
            // Compiled with an empty parameter map only to reject unsupported value shapes early;
            // execute compiles them again with the real parameters.
            for (Expression value : row) assignment(value, Map.of());
        }
    }

    private static Table simpleTable(Table table) throws SQLException {
        // Accepts table or schema.table; a name with three or more parts is rejected.
        if (table == null || table.getNameParts().size() > 2) throw unsupported();
        // The copy keeps only schema, name and alias, so the rendered text of the original matches
        // only when it was a plain reference.
        Table result = new Table(table.getSchemaName(), table.getName()); result.setAlias(table.getAlias()); return result;
    }

    @Override public int parameterCount() { return evaluator.parameterCount(); }

    @Override public GoogleSheetsQuery.Data execute(GoogleSheetsConnection connection, Map<Integer, Object> parameters,
            int fetchRows, long maxRows, GoogleSheetsTable.Check check) throws SQLException {
        // Loading, evaluation and writing share one critical section, so two mutations on this
        // connection cannot interleave between reading row positions and writing them.
        synchronized (connection.mutationLock()) {
        check.run(); connection.checkWritable();
        // Parameters are keyed from 1; every index up to parameterCount must be bound, and extra
        // keys are ignored.
        for (int i = 1; i <= parameterCount(); i++) if (!parameters.containsKey(i))
            throw new SQLException("Parameter " + i + " is not set", "07001");
        GoogleSheetsTable table = connection.freshTable(target.getSchemaName(), target.getName());
        // Any bound ROWID value is validated against this table before rows are touched.
        for (Object value : parameters.values()) if (value instanceof GoogleSheetsRowId id) connection.validateRowId(id, table);
        List<GoogleSheetsColumn> columns = table.columns(check);
        List<Integer> targets = new ArrayList<>();
        // An INSERT without a column list targets every column in sheet order, so each VALUES row
        // must supply exactly columns.size() values.
        if (insert && assigned.isEmpty()) for (int i = 0; i < columns.size(); i++) targets.add(i);
        else for (Column column : assigned) {
            // Duplicates are detected by resolved index, so SET a = 1, A = 2 fails with 42701 when
            // both resolve to the same column.
            int index = evaluator.column(column, columns); if (targets.contains(index))
                throw new SQLDataException("Column assigned more than once", "42701"); targets.add(index);
        }
        List<List<Object>> source = new ArrayList<>();
        for (List<Expression> row : values) {
            // Checked per row; for example INSERT (a, b) VALUES (1) fails with 21S01.
            if (row.size() != targets.size()) throw new SQLDataException("Column and value counts differ", "21S01");
            List<Object> evaluated = new ArrayList<>();
            // Values are literals, parameters, formulas or casts, so they are evaluated with a
            // null row.
            for (Expression expression : row) evaluated.add(assignment(expression, parameters).get(null));
            source.add(evaluated);
        }
        List<GoogleSheetsService.CellChange> changes = new ArrayList<>();
        List<Integer> removed = new ArrayList<>();
        // changed is a one-element array so the scan lambda can increment it; it counts inserted
        // or matched rows and becomes the update count.
        int[] changed = {0}; int appended = 0;
        if (insert) {
            // New rows take consecutive indexes starting at this returned index.
            int row = table.appendRow(fetchRows, check);
            // Uses long arithmetic so the last new row index cannot overflow int.
            if ((long) row + source.size() > Integer.MAX_VALUE) throw tooLarge();
            for (List<Object> evaluated : source) {
                // Rejects a row in which every value is null or a cell whose raw value is null.
                if (evaluated.stream().allMatch(value -> value == null || value instanceof GoogleSheetsCell c && c.rawValue() == null))
                    throw new SQLDataException("An all-NULL row has no representation in a sheet", "22004");
                addCells(changes, row + changed[0]++, targets, evaluated, null);
            }
            // Counts the new rows that fall past the sheet's current rowCount. For example, with
            // row 10, 3 inserted rows and rowCount 11, this gives 10 + 3 - 11 = 2; it is 0 when
            // the rows fit.
            appended = Math.max(0, row + changed[0] - table.sheet.rowCount());
        } else {
            // Without WHERE every row matches; otherwise the predicate is compiled against the
            // query columns and evaluated on each row with its index attached.
            GoogleSheetsQuery.Value predicate = where == null ? row -> true : evaluator.expression(where, table.queryColumns(check), parameters);
            table.scanIndexed(fetchRows, check, (index, row) -> {
                Object match = predicate.get(GoogleSheetsTable.withRowId(index, row));
                // A null result counts as no match; a non-boolean such as WHERE 1 fails with
                // 22005.
                if (match != null && !(match instanceof Boolean)) throw new SQLDataException("Predicate must evaluate to a boolean", "22005");
                if (Boolean.TRUE.equals(match)) {
                    // Counted per matched row, so the 10001st match throws before any write.
                    if (++changed[0] > MAX_CHANGES) throw tooLarge();
                    // UPDATE applies the single value row to each match, passing the current row
                    // so addCells can compare old values.
                    if (delete) removed.add(index); else addCells(changes, index, targets, source.get(0), row);
                } return true;
            });
            // When the delete removes as many rows as the sheet reports, the mutation also
            // requests one appended row.
            if (delete && removed.size() == table.sheet.rowCount()) appended = 1;
        }
        // Nothing is written when no row was inserted or matched.
        if (changed[0] > 0) connection.write(table, new GoogleSheetsService.Mutation(appended, changes, removed), check);
        return new GoogleSheetsQuery.Data(List.of(), List.of(), changed[0]);
        }
    }

    private static void addCells(List<GoogleSheetsService.CellChange> changes, int row, List<Integer> targets,
            List<Object> values, Object[] old) throws SQLException {
        // Checked before a row's cells are added, so the running total of cells across all rows
        // never passes MAX_CHANGES.
        if ((long) changes.size() + targets.size() > MAX_CHANGES) throw tooLarge();
        for (int i = 0; i < targets.size(); i++) {
            // old is null for INSERT, so the display format is never kept for inserted cells.
            Object previous = old == null ? null : GoogleSheetsValues.scalar(old[targets.get(i)]);
            Object current = GoogleSheetsValues.scalar(values.get(i));
            // Keep the cell's existing format when a temporal value is replaced by one of the same type
            boolean preserveDisplay = previous instanceof TemporalAccessor && current != null
                    && previous.getClass() == current.getClass();
            // Stores the value as evaluated rather than its scalar form, so wrappers such as a
            // formula reach the write unchanged.
            changes.add(new GoogleSheetsService.CellChange(row, targets.get(i), values.get(i), preserveDisplay));
        }
    }

    /**
     * Accepts a JDBC parameter, SHEETS_FORMULA with exactly one argument, a signed number, a plain
     * literal, a date/time literal or a CAST, and throws unsupported() for anything else.
     */
    private GoogleSheetsQuery.Value assignment(Expression expression, Map<Integer, Object> parameters)
            throws SQLException {
        if (expression instanceof JdbcParameter p) {
            evaluator.expression(expression, null, parameters);
            // The parameter is read from the given map when the Value runs, so only the map passed
            // in execute supplies real values.
            return row -> parameters.get(p.getIndex());
        } else if (expression instanceof Function function
                && "SHEETS_FORMULA".equalsIgnoreCase(function.getName())
                && function.getParameters() != null && function.getParameters().size() == 1) {
            Function strict = new Function(); strict.setName(function.getName());
            strict.setParameters(function.getParameters());
            // Rejects any extra syntax on the call that makes its rendering differ from a plain
            // name(args).
            if (!strict.toString().equals(function.toString())) throw unsupported();
            // The argument goes through the same checks, so it may be a string literal or a
            // parameter.
            GoogleSheetsQuery.Value formula = assignment(function.getParameters().get(0), parameters);
            return row -> {
                Object value = formula.get(row);
                // For example, '=A1+1' is accepted and 'A1+1' fails with 22018; the check happens
                // at evaluation because a parameter's value is unknown earlier.
                if (!(value instanceof String text) || !text.startsWith("=")) throw new SQLDataException(
                        "SHEETS_FORMULA requires formula text beginning with =", "22018");
                return new GoogleSheetsFormula(text);
            };
        } else {
            if (expression instanceof SignedExpression signed) {
                // Only signed numeric literals such as -5 or +2.5 are allowed.
                if (!(signed.getExpression() instanceof LongValue) && !(signed.getExpression() instanceof DoubleValue))
                    throw unsupported();
            } else if (!(expression instanceof NullValue) && !(expression instanceof StringValue)
                && !(expression instanceof LongValue) && !(expression instanceof DoubleValue)
                    && !(expression instanceof BooleanValue) && !(expression instanceof DateTimeLiteralExpression)
                    && !(expression instanceof CastExpression)) throw unsupported();
        }
        // The accepted expression is compiled with no column list.
        return evaluator.expression(expression, null, parameters);
    }

    private static SQLException tooLarge() {
        // The number in the message must stay in step with MAX_CHANGES.
        return new SQLDataException("Mutation exceeds the 10000-cell/row write limit; use smaller statements", "54000");
    }
    private static SQLException unsupported() {
        return new SQLFeatureNotSupportedException("Supported writes: INSERT VALUES, UPDATE literal/parameter assignments, DELETE WHERE", "0A000");
    }
}
