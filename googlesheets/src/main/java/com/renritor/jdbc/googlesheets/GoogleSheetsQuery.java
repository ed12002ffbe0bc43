/*
 * Compiles a narrow, single-table SQL SELECT into row-evaluating closures and runs it against a
 * sheet table. The constructor only validates: it checks that the statement uses nothing but
 * supported clauses and records the highest `?` index, without reading any data. On each call,
 * execute resolves names against the table's current query columns, compiles WHERE into a Value,
 * and scans rows. Without ORDER BY, OFFSET and LIMIT are applied during the scan and the scan
 * stops early. With ORDER BY, every match is kept in a buffer of at most one million cells, then
 * sorted and sliced. COUNT(*) only counts matches and keeps no rows.
 */
package com.renritor.jdbc.googlesheets;

import java.sql.JDBCType;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.expression.operators.relational.SupportsOldOracleJoinSyntax;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/** Deliberately narrow SQL SELECT compiler for Google Sheets tables. */
final class GoogleSheetsQuery implements GoogleSheetsCommand {
    /** Upper bound on locally retained result cells for non-aggregate queries. */
    private static final int MAX_RESULT_CELLS = 1_000_000;

    /** Result data; update count is -1 for queries. */
    record Data(List<GoogleSheetsColumn> columns, List<Object[]> rows, int updateCount) {
        /**
         * Query results report an update count of -1, which marks them as a result set rather than
         * a row count.
         */
        Data(List<GoogleSheetsColumn> columns, List<Object[]> rows) {
            this(columns, rows, -1);
        }
    }

    /**
     * A compiled expression. The row is the array built by GoogleSheetsTable.withRowId, and it is
     * null when LIMIT and OFFSET values are evaluated, because those read no columns.
     */
    @FunctionalInterface
    interface Value {
        Object get(Object[] row) throws SQLException;
    }

    private final PlainSelect select;
    private final Table from;
    private final boolean count;
    /**
     * Raised as a side effect each time a JdbcParameter is compiled in expression, so it holds the
     * highest `?` index seen.
     */
    private int parameterCount;

    /** @param select a supported single-table SELECT. */
    GoogleSheetsQuery(PlainSelect select) throws SQLException {
        this.select = select;
        // Only a plain table with at most two name parts (schema and table) is accepted; joins,
        // subqueries and catalog-qualified names fall to the final unsupported error.
        if (select.getFromItem() instanceof Table table && table.getNameParts().size() <= 2) {
            from = table;
            alias(from.getAlias());
            // The statement is rebuilt from only the clauses this class handles. If the original
            // printed form differs, it had some other clause, such as DISTINCT, GROUP BY or a
            // join, and is rejected.
            Table simpleTable = new Table(from.getSchemaName(), from.getName());
            simpleTable.setAlias(from.getAlias());
            PlainSelect supported = new PlainSelect();
            supported.setFromItem(simpleTable);
            supported.setSelectItems(select.getSelectItems());
            supported.setWhere(select.getWhere());
            supported.setOrderByElements(select.getOrderByElements());
            supported.setLimit(select.getLimit());
            supported.setOffset(select.getOffset());
            if (!supported.toString().equals(select.toString())) {
                throw unsupported();
            }

            // COUNT(*) is recognised by its printed text only when it is the sole select item.
            // Alongside other items it is not a Column, so the loop below rejects it.
            count = select.getSelectItems().size() == 1 &&
                    "COUNT(*)".equalsIgnoreCase(select.getSelectItem(0).getExpression().toString());
            for (SelectItem<?> item : select.getSelectItems()) {
                alias(item.getAlias());
                if (count) {
                    continue;
                }
                // For `t.*`, a synthetic ROWID column is passed to column() with no name list.
                // This checks only the qualifier and schema against FROM, and no column is
                // resolved.
                if (item.getExpression() instanceof AllTableColumns columns &&
                        (columns.getTable() + ".*").equals(columns.toString())) {
                    column(new Column(columns.getTable(), "ROWID"), null);
                    if (item.getAlias() != null) {
                        throw unsupported();
                    }
                } else if (item.getExpression() instanceof AllColumns columns && "*".equals(columns.toString())) {
                    if (item.getAlias() != null) {
                        throw unsupported();
                    }
                } else if (item.getExpression() instanceof Column column) {
                    column(column, null);
                } else {
                    throw unsupported();
                }
            }
            // Parse-time validation rejects unsupported syntax without dereferencing parameters.
            if (select.getWhere() != null) {
                // Compiling the WHERE tree with no columns and an empty parameter map rejects
                // unsupported operators and counts `?` markers. The returned Value is discarded
                // and never run.
                expression(select.getWhere(), null, Map.of());
            }
            if (select.getOrderByElements() != null) {
                // COUNT(*) yields a single row, so ordering it is rejected.
                if (count) {
                    throw unsupported();
                }
                for (OrderByElement order : select.getOrderByElements()) {
                    // Only plain column references can be sort keys; expressions and WITH ROLLUP
                    // are rejected.
                    if (order.isMysqlWithRollup() || !(order.getExpression() instanceof Column column)) {
                        throw unsupported();
                    }
                    column(column, null);
                }
            }
            if (select.getLimit() != null) {
                Limit limit = select.getLimit();
                // Only `LIMIT n` is accepted here. LIMIT ALL, LIMIT NULL, the `LIMIT offset, n`
                // form and LIMIT BY are rejected.
                if (limit.isLimitAll() || limit.isLimitNull() || limit.getOffset() != null ||
                        limit.getByExpressions() != null) {
                    throw unsupported();
                }
                // Validates that the row count is a literal or `?`, and counts the parameter; the
                // value itself is read only at execution.
                pageExpression(limit.getRowCount(), Map.of());
            }
            if (select.getOffset() != null) {
                pageExpression(select.getOffset().getOffset(), Map.of());
            }
        } else {
            throw unsupported();
        }
    }

    @Override
    public int parameterCount() {
        return parameterCount;
    }

    /**
     * Rejects derived column lists such as `AS t(a, b)`. unquote is called only for its checks on
     * the alias text, and its result is discarded.
     */
    private static void alias(Alias alias) throws SQLException {
        if (alias != null) {
            if (alias.getAliasColumns() != null) {
                throw unsupported();
            }
            GoogleSheetsNames.unquote(alias.getName());
        }
    }

    /** Resolve a column when a name list is supplied; always validate qualifiers and quoting. */
    int column(Column column, List<GoogleSheetsColumn> columns) throws SQLException {
        // With a null name list, it only validates and returns 0. With a list, it returns the
        // index of the resolved column in that list.
        if (column.getArrayConstructor() != null || column.getCatalogName() != null) {
            throw unsupported();
        }
        String qualifier = column.getTableName();
        // When FROM has an alias, only the alias is accepted as a qualifier, so the bare table
        // name no longer qualifies columns.
        String expected = from.getAlias() == null ? from.getName() : from.getAlias().getName();
        if (qualifier != null && !GoogleSheetsNames.matchesIdentifier(qualifier, GoogleSheetsNames.unquote(expected))) {
            throw new SQLSyntaxErrorException("Unknown table qualifier", "42S02");
        }
        // A schema qualifier is accepted only if FROM names a schema and the two identifiers
        // match.
        if (column.getSchemaName() != null && (from.getSchemaName() == null || !GoogleSheetsNames.matchesIdentifier(
                column.getSchemaName(), GoogleSheetsNames.unquote(from.getSchemaName())))) {
            throw new SQLSyntaxErrorException("Unknown schema qualifier", "42S02");
        }
        GoogleSheetsNames.unquote(column.getColumnName());
        return columns == null ? 0 :
                columns.indexOf(GoogleSheetsNames.resolve(column.getColumnName(), columns,
                        GoogleSheetsColumn::name, "column"));
    }

    /** Reads the sheet and evaluates predicates, ordering, projection, and paging. */
    @Override
    public Data execute(GoogleSheetsConnection connection, Map<Integer, Object> parameters, int fetchRows, long maxRows,
                        GoogleSheetsTable.Check check) throws SQLException {
        // Only explicit ROWID column items count here; `*` does not.
        boolean selectsRowId = false;
        for (SelectItem<?> item : select.getSelectItems()) {
            if (item.getExpression() instanceof Column column &&
                    "ROWID".equalsIgnoreCase(GoogleSheetsNames.unquote(column.getColumnName()))) {
                selectsRowId = true;
            }
        }
        // Plain queries run unlocked. Queries that project ROWID or bind a row-id parameter hold
        // the connection's mutation lock, so that row-id validation and row-id creation happen
        // under it.
        if (!selectsRowId && !parameters.values().stream().anyMatch(GoogleSheetsRowId.class::isInstance)) {
            return executeSelect(connection, parameters, fetchRows, maxRows, check);
        }
        synchronized (connection.mutationLock()) {
            return executeSelect(connection, parameters, fetchRows, maxRows, check);
        }
    }

    private Data executeSelect(GoogleSheetsConnection connection, Map<Integer, Object> parameters, int fetchRows,
                               long maxRows, GoogleSheetsTable.Check check) throws SQLException {
        // Every index from 1 to the highest `?` seen must be bound, even if a lower index is never
        // referenced. Otherwise the call fails with SQLState 07001 before any sheet access.
        for (int parameter = 1; parameter <= parameterCount; parameter++) {
            if (!parameters.containsKey(parameter)) {
                throw new SQLException("Parameter " + parameter + " is not set", "07001");
            }
        }
        check.run();
        GoogleSheetsTable table = connection.table(from.getSchemaName(), from.getName());
        for (Object value : parameters.values()) {
            if (value instanceof GoogleSheetsRowId rowId) {
                // Each bound row-id parameter is checked against this query's table before any row
                // is read.
                connection.validateRowId(rowId, table);
            }
        }
        List<GoogleSheetsColumn> columns = table.queryColumns(check);
        List<GoogleSheetsColumn> output = new ArrayList<>();
        List<Integer> projection = new ArrayList<>();
        for (SelectItem<?> item : select.getSelectItems()) {
            // For COUNT(*), one BIGINT output column is labelled with the alias or "COUNT(*)", and
            // the projection stays empty.
            if (count) {
                String label = item.getAlias() == null ? "COUNT(*)" :
                        GoogleSheetsNames.unquote(item.getAlias().getName());
                output.add(new GoogleSheetsColumn(label, JDBCType.BIGINT));
            } else if (item.getExpression() instanceof AllColumns) {
                // The loop stops before the last entry of columns, so `*` leaves out the final
                // query column.
                for (int index = 0; index < columns.size() - 1; index++) {
                    projection.add(index);
                    output.add(columns.get(index));
                }
            } else {
                // The cast holds because the constructor rejected every item that is not `*` or a
                // column. The returned index points into the row array and is reused for
                // projection.
                int index = column((Column) item.getExpression(), columns);
                projection.add(index);
                GoogleSheetsColumn selected = columns.get(index);
                output.add(item.getAlias() == null ? selected :
                        selected.withLabel(GoogleSheetsNames.unquote(item.getAlias().getName())));
            }
        }

        // The predicate is compiled again here with the real columns and parameters. The
        // parse-time compile only validated it.
        Value predicate = select.getWhere() == null ? row -> true :
                expression(select.getWhere(), columns, parameters);
        List<OrderByElement> orders = select.getOrderByElements() == null ? List.of() : select.getOrderByElements();
        List<Integer> orderColumns = new ArrayList<>();
        for (OrderByElement order : orders) {
            Column column = (Column) order.getExpression();
            // An unqualified ORDER BY name may reference a unique output label, such as a column alias.
            Integer outputIndex = null;
            // Example: with `SELECT a AS x ... ORDER BY x`, x matches the output label and maps
            // through projection to a's row index. If two output labels matched, the sort key
            // would be ambiguous and the query fails.
            if (column.getTableName() == null) {
                for (int index = 0; index < output.size(); index++) {
                    if (GoogleSheetsNames.matchesIdentifier(column.getColumnName(), output.get(index).label())) {
                        if (outputIndex != null) {
                            throw new SQLSyntaxErrorException("Ambiguous ORDER BY column", "42702");
                        }
                        outputIndex = projection.get(index);
                    }
                }
            }
            // Qualified names, and names matching no output label, are resolved against the table
            // columns, so a sort key need not be projected.
            orderColumns.add(outputIndex == null ? column(column, columns) : outputIndex);
        }

        // LIMIT and the statement's maxRows cap combine to the smaller of the two; a maxRows of 0
        // or less means no cap.
        long limit = select.getLimit() == null ? Long.MAX_VALUE : page(select.getLimit().getRowCount(), parameters);
        if (maxRows > 0) {
            limit = Math.min(limit, maxRows);
        }
        long offset = select.getOffset() == null ? 0 : page(select.getOffset().getOffset(), parameters);
        List<Object[]> rows = new ArrayList<>();
        // An array and a final copy of limit are used because the scan lambda can only capture
        // effectively final locals.
        long[] matched = {0};
        long rowLimit = limit;
        // LIMIT 0 skips the sheet scan entirely, and this also leaves COUNT(*) with no result row.
        if (limit != 0) {
            // The callback's return value tells the scan whether to go on: true continues, and
            // false stops reading further rows.
            table.scanIndexed(fetchRows, check, (rowIndex, cells) -> {
                Object[] row = GoogleSheetsTable.withRowId(rowIndex, cells);
                // Only TRUE keeps a row. A predicate that evaluates to unknown (NULL) filters the
                // row out just as FALSE does.
                if (Boolean.TRUE.equals(truth(predicate.get(row)))) {
                    matched[0]++;
                    // COUNT(*) keeps no rows. Without ORDER BY, the first `offset` matches are
                    // skipped here. With ORDER BY, OFFSET has to wait until after sorting.
                    if (count || orders.isEmpty() && matched[0] <= offset) {
                        return true;
                    }
                    // The cell cap uses the wider of the table row and the projection. Example:
                    // with 10 columns, the row that would make 100,001 rows gives 1,000,010 cells,
                    // which is over 1,000,000, so the query fails with SQLState 54000.
                    if ((long) (rows.size() + 1) * Math.max(1, Math.max(columns.size(), projection.size())) >
                            MAX_RESULT_CELLS) {
                        throw new SQLDataException("Query exceeds the " + MAX_RESULT_CELLS + "-cell local result buffer; use a smaller LIMIT without ORDER BY",
                                "54000");
                    }
                    rows.add(row);
                    // With ORDER BY, the scan never stops early, because any later row could sort
                    // first.
                    return !orders.isEmpty() || rows.size() < rowLimit;
                }
                return true;
            });
        }
        if (count) {
            // COUNT(*) counts every match, since the scan ignored offset and limit for it. The
            // single count row survives only when there is no offset; OFFSET 1 returns no rows.
            return new Data(output,
                    offset == 0 && limit > 0 ? List.<Object[]>of(new Object[]{matched[0]}) : List.of());
        }

        List<Object[]> paged = rows;
        if (!orders.isEmpty()) {
            try {
                rows.sort((left, right) -> {
                    try {
                        // The check also runs for every comparison, so a long sort still goes
                        // through it; any SQLException is tunnelled out as SortFailure.
                        check.run();
                        for (int index = 0; index < orders.size(); index++) {
                            OrderByElement order = orders.get(index);
                            Object leftValue = GoogleSheetsValues.scalar(left[orderColumns.get(index)]);
                            Object rightValue = GoogleSheetsValues.scalar(right[orderColumns.get(index)]);
                            int comparison;
                            if (leftValue == null || rightValue == null) {
                                // Without an explicit NULLS FIRST or NULLS LAST, nulls sort last
                                // in ascending order and first in descending order. This null
                                // result is not flipped by the sort direction.
                                boolean first = order.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST ||
                                        order.getNullOrdering() == null && !order.isAsc();
                                // Example: ascending order, a null left value and a right value of
                                // 5 give first = false and a comparison of 1, so the null sorts
                                // after 5. Two nulls compare equal.
                                comparison = leftValue == rightValue ? 0 : leftValue == null ? first ? -1 : 1 : first ? 1 : -1;
                            } else {
                                comparison = GoogleSheetsValues.compare(leftValue, rightValue) *
                                        (order.isAsc() ? 1 : -1);
                            }
                            if (comparison != 0) {
                                return comparison;
                            }
                        }
                        return 0;
                    } catch (SQLException e) {
                        throw new SortFailure(e);
                    }
                });
            } catch (SortFailure e) {
                throw (SQLException) e.getCause();
            }
            // Example: 10 sorted rows with OFFSET 8 and LIMIT 5 give start 8 and end 10. An offset
            // past the end gives an empty slice.
            int start = (int) Math.min(offset, rows.size());
            paged = rows.subList(start, start + (int) Math.min(limit, rows.size() - start));
        }
        List<Object[]> projected = new ArrayList<>();
        for (Object[] row : paged) {
            check.run();
            Object[] values = new Object[projection.size()];
            for (int index = 0; index < values.length; index++) {
                Object value = row[projection.get(index)];
                // ROWID cells hold a 1-based row number, which is shifted to 0-based for
                // connection.rowId. A number beyond the int range makes toIntExact throw
                // ArithmeticException.
                values[index] = output.get(index).type() == JDBCType.ROWID ?
                        connection.rowId(table, Math.toIntExact(((Number) value).longValue() - 1)) : value;
            }
            projected.add(values);
        }
        return new Data(output, projected);
    }

    /** Comparator callback cannot throw checked exceptions, so it wraps row-evaluation failures. */
    private static final class SortFailure extends RuntimeException {
        /**
         * execute unwraps the cause and rethrows it, so callers see the original SQLException.
         */
        SortFailure(SQLException cause) {
            super(cause);
        }
    }

    /** Compile a LIMIT/OFFSET expression that may contain only a long literal or bound parameter. */
    private Value pageExpression(Expression expression, Map<Integer, Object> parameters) throws SQLException {
        // Only a bare integer literal or `?` is allowed, so signs, expressions and parentheses are
        // rejected.
        if (!(expression instanceof LongValue || expression instanceof JdbcParameter)) {
            throw unsupported();
        }
        return expression(expression, null, parameters);
    }

    private long page(Expression expression, Map<Integer, Object> parameters) throws SQLException {
        // A null row is safe here because the expression is a literal or a parameter and never
        // reads a column.
        Object value = pageExpression(expression, parameters).get(null);
        if (value instanceof Number) {
            try {
                // Non-numeric values, fractions such as 2.5 and values outside the long range
                // fail, as do negative values such as -1, all with SQLState 22003.
                long result = GoogleSheetsValues.number(value).longValueExact();
                if (result >= 0) {
                    return result;
                }
            } catch (ArithmeticException e) {
                // Not an exact long; reported below.
            }
        }
        throw new SQLDataException("LIMIT/OFFSET requires a nonnegative integer", "22003");
    }

    /** Compiles literals, bound parameters, columns, unary signs, and boolean predicates. */
    Value expression(Expression expression, List<GoogleSheetsColumn> columns, Map<Integer, Object> parameters)
            throws SQLException {
        if (expression instanceof Column column) {
            // The column index is resolved once at compile time; the closure only indexes into
            // each row.
            int index = column(column, columns);
            return row -> GoogleSheetsValues.scalar(row[index]);
        }
        if (expression instanceof NullValue) {
            return row -> null;
        }
        if (expression instanceof StringValue value) {
            // Doubled single quotes in the literal text are collapsed to one quote.
            return row -> value.getValue().replace("''", "'");
        }
        if (expression instanceof LongValue value) {
            // The value is returned as a BigInteger, so integer literals beyond the long range
            // keep their exact value.
            return row -> value.getBigIntegerValue();
        }
        if (expression instanceof DoubleValue value) {
            return row -> GoogleSheetsValues.number(value.toString());
        }
        if (expression instanceof BooleanValue value) {
            return row -> value.getValue();
        }
        if (expression instanceof DateTimeLiteralExpression literal) {
            // The literal text still carries its surrounding quotes, and substring strips them
            // before parsing.
            return temporal(literal.getType().name(),
                    literal.getValue().substring(1, literal.getValue().length() - 1));
        }
        // Handles the `DATE 'text'` form, which the parser gives as an implicit cast.
        if (expression instanceof CastExpression cast && cast.isImplicitCast() &&
                cast.getLeftExpression() instanceof StringValue literal) {
            String type = cast.getColDataType().toString();
            // Comparing the printed form rejects any cast that carries more than `type 'text'`.
            // The remaining type names are limited by temporal.
            if (!cast.toString().equals(type + " " + literal)) {
                throw unsupported();
            }
            return temporal(type.toUpperCase(Locale.ROOT), literal.getValue());
        }
        if (expression instanceof JdbcParameter parameter) {
            // Only plain `?` markers are accepted, so numbered or named parameter styles are
            // rejected.
            if (parameter.isUseFixedIndex() || !"?".equals(parameter.getParameterCharacter())) {
                throw unsupported();
            }
            parameterCount = Math.max(parameterCount, parameter.getIndex());
            // The parameter map is read when the Value runs, not when it is compiled, so the
            // parse-time compile with an empty map never touches it.
            return row -> GoogleSheetsValues.scalar(parameters.get(parameter.getIndex()));
        }
        if (expression instanceof ParenthesedExpressionList<?> list && list.size() == 1) {
            return expression(list.get(0), columns, parameters);
        }
        // A minus sign negates a number and a plus sign only converts its operand to a number; a
        // NULL operand stays NULL. Other signs, such as `~`, are rejected.
        if (expression instanceof SignedExpression signed && (signed.getSign() == '+' || signed.getSign() == '-')) {
            Value operand = expression(signed.getExpression(), columns, parameters);
            return row -> {
                Object value = operand.get(row);
                return value == null ? null : signed.getSign() == '-' ?
                        GoogleSheetsValues.number(value).negate() : GoogleSheetsValues.number(value);
            };
        }
        if (expression instanceof NotExpression not && !not.isExclamationMark()) {
            Value operand = expression(not.getExpression(), columns, parameters);
            return row -> negate(truth(operand.get(row)));
        }
        // Only the `IS [NOT] NULL` spelling is accepted. The ISNULL and NOTNULL keyword forms are
        // rejected.
        if (expression instanceof IsNullExpression isNull && !isNull.isUseIsNull() && !isNull.isUseNotNull()) {
            Value operand = expression(isNull.getLeftExpression(), columns, parameters);
            return row -> (operand.get(row) == null) != isNull.isNot();
        }
        if (expression instanceof InExpression in) {
            if (in.isGlobal() || in.getOldOracleJoinSyntax() != 0 || in.getOraclePriorPosition() != 0 ||
                    !(in.getRightExpression() instanceof ExpressionList<?> inList)) {
                throw unsupported();
            }
            Value operand = expression(in.getLeftExpression(), columns, parameters);
            // Only the left operand decides whether ROWID text is compared numerically.
            boolean rowId = isRowId(in.getLeftExpression());
            List<Value> options = new ArrayList<>();
            for (Expression option : inList) {
                options.add(expression(option, columns, parameters));
            }
            return row -> {
                Object leftValue = operand.get(row);
                // Three-valued result: 1 IN (2, NULL) is unknown, while 1 IN (NULL, 1) is TRUE. A
                // NULL left operand makes every option unknown. An empty list gives FALSE, and NOT
                // IN then gives TRUE.
                Boolean found = false;
                for (Value option : options) {
                    Object optionValue = option.get(row);
                    if (leftValue == null || optionValue == null) {
                        // A NULL comparison makes the result unknown unless a later option matches.
                        found = null;
                    } else if (compare(leftValue, optionValue, rowId) == 0) {
                        return !in.isNot();
                    }
                }
                return in.isNot() ? negate(found) : found;
            };
        }
        if (expression instanceof BinaryExpression binary) {
            // Oracle `(+)` join markers and PRIOR are rejected.
            if (binary instanceof SupportsOldOracleJoinSyntax oracle &&
                    (oracle.getOldOracleJoinSyntax() != 0 || oracle.getOraclePriorPosition() != 0)) {
                throw unsupported();
            }
            // Both operands are compiled first, so unsupported syntax on either side is rejected
            // even when the operator itself is unsupported.
            Value left = expression(binary.getLeftExpression(), columns, parameters);
            Value right = expression(binary.getRightExpression(), columns, parameters);
            if (binary instanceof AndExpression) {
                // Both sides are always evaluated, without short-circuiting. A non-boolean on
                // either side therefore fails with SQLState 22005 even when the other side alone
                // decides the result. FALSE AND NULL is FALSE, and TRUE AND NULL is unknown.
                return row -> {
                    Boolean leftValue = truth(left.get(row));
                    Boolean rightValue = truth(right.get(row));
                    if (Boolean.FALSE.equals(leftValue) || Boolean.FALSE.equals(rightValue)) {
                        return false;
                    }
                    return leftValue == null || rightValue == null ? null : Boolean.TRUE;
                };
            } else if (binary instanceof OrExpression) {
                // Like AND, both sides are evaluated. TRUE OR NULL is TRUE, and FALSE OR NULL is
                // unknown.
                return row -> {
                    Boolean leftValue = truth(left.get(row));
                    Boolean rightValue = truth(right.get(row));
                    if (Boolean.TRUE.equals(leftValue) || Boolean.TRUE.equals(rightValue)) {
                        return true;
                    }
                    return leftValue == null || rightValue == null ? null : Boolean.FALSE;
                };
            } else if (binary instanceof LikeExpression like) {
                // Only the plain, case-sensitive LIKE keyword is supported; other keyword variants
                // and BINARY are rejected.
                if (like.isCaseInsensitive() || like.isUseBinary() || !"LIKE".equals(like.getLikeKeyWord().name())) {
                    throw unsupported();
                }
                Value escape = like.getEscape() == null ? row -> null :
                        expression(like.getEscape(), columns, parameters);
                return row -> {
                    Object subject = left.get(row);
                    Object pattern = right.get(row);
                    Object escapeValue = escape.get(row);
                    if (subject == null || pattern == null) {
                        return null;
                    }
                    if (!(subject instanceof String text) || !(pattern instanceof String patternText) ||
                            escapeValue != null && !(escapeValue instanceof String) ||
                            escapeValue instanceof String escapeText && escapeText.length() != 1) {
                        throw new SQLDataException("LIKE requires text and an optional single-character escape",
                                "22025");
                    }
                    // An ESCAPE clause that evaluates to NULL makes the match unknown; it is not
                    // treated as having no escape.
                    if (like.getEscape() != null && escapeValue == null) {
                        return null;
                    }
                    return GoogleSheetsNames.likePattern(patternText,
                            escapeValue == null ? null : ((String) escapeValue).charAt(0))
                            .matcher(text).matches() != like.isNot();
                };
            } else if (binary instanceof EqualsTo || binary instanceof NotEqualsTo
                    || binary instanceof GreaterThan || binary instanceof GreaterThanEquals
                    || binary instanceof MinorThan || binary instanceof MinorThanEquals) {
                // If either side is ROWID, text operands are converted to numbers before
                // comparing. Example: '10' compared with 9 then gives 10 > 9.
                boolean rowId = isRowId(binary.getLeftExpression()) || isRowId(binary.getRightExpression());
                return row -> {
                    Object leftValue = left.get(row);
                    Object rightValue = right.get(row);
                    if (leftValue == null || rightValue == null) {
                        return null;
                    }
                    int comparison = compare(leftValue, rightValue, rowId);
                    if (binary instanceof EqualsTo) {
                        return comparison == 0;
                    } else if (binary instanceof NotEqualsTo) {
                        return comparison != 0;
                    } else if (binary instanceof GreaterThan) {
                        return comparison > 0;
                    } else if (binary instanceof GreaterThanEquals) {
                        return comparison >= 0;
                    } else if (binary instanceof MinorThan) {
                        return comparison < 0;
                    }
                    return comparison <= 0;
                };
            }
        }
        throw unsupported();
    }

    /** SQL predicates must have BOOLEAN value or SQL NULL; other values are invalid input. */
    private static Boolean truth(Object value) throws SQLException {
        // A null value passes through as SQL unknown, rather than being read as false.
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new SQLDataException("Predicate must evaluate to a boolean", "22005");
    }

    /** Returns whether an expression, possibly wrapped in parentheses, denotes ROWID. */
    private static boolean isRowId(Expression expression) throws SQLException {
        if (expression instanceof ParenthesedExpressionList<?> list && list.size() == 1) {
            return isRowId(list.get(0));
        }
        return expression instanceof Column column &&
                "ROWID".equalsIgnoreCase(GoogleSheetsNames.unquote(column.getColumnName()));
    }

    /** Compares ordinary values; ROWID text is compared numerically. */
    private static int compare(Object left, Object right, boolean rowId) throws SQLException {
        if (rowId) {
            // Only String operands are converted; values that are already non-text are left as
            // they are.
            left = left instanceof String ? GoogleSheetsValues.number(left) : left;
            right = right instanceof String ? GoogleSheetsValues.number(right) : right;
        }
        return GoogleSheetsValues.compare(left, right);
    }

    private static Value temporal(String type, String text) throws SQLException {
        try {
            // The switch uses type names exactly as given; the cast path upper-cases its type
            // before calling here. An unknown type raises the unsupported error, which is not
            // caught below.
            Object value = switch (type) {
                case "DATE" -> LocalDate.parse(text);
                case "TIME" -> LocalTime.parse(text);
                // The SQL space separator is replaced with `T` so that the text parses as an ISO
                // local date-time.
                case "TIMESTAMP" -> LocalDateTime.parse(text.replace(' ', 'T'));
                default -> throw unsupported();
            };
            // The literal is parsed once when compiled, and every row gets the same value.
            return row -> value;
        } catch (IllegalArgumentException | DateTimeParseException e) {
            throw new SQLDataException("Invalid date/time literal; use ISO local date/time values", "22007");
        }
    }

    /** Three-valued logical negation. */
    private static Boolean negate(Boolean value) {
        return value == null ? null : !value;
    }

    /**
     * The exception is returned rather than thrown, so that callers write `throw unsupported()`,
     * which the compiler sees as ending the branch, including inside the switch expression in
     * temporal.
     */
    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException(
                "Supported SQL: single-table SELECT, column projection, predicates, ORDER BY, LIMIT/OFFSET, COUNT(*)",
                "0A000");
    }
}
