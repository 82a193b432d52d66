/*
 * Adapts Exposed's generic SQL generation to Amazon Redshift by overriding the vendor
 * FunctionProvider hooks. Expression hooks (concat, LISTAGG, POSITION, regex, CAST and EXTRACT)
 * append text straight into the caller's QueryBuilder. Statement hooks (update, delete, merge,
 * explain) first reject options Redshift lacks through the transaction and then delegate to the
 * base implementation. Upsert instead builds its own MERGE statement from a one-row source SELECT
 * of bound values. Each check runs before anything is appended or delegated.
 */
package org.jetbrains.exposed.v1.core.vendors

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Expression
import org.jetbrains.exposed.v1.core.GroupConcat
import org.jetbrains.exposed.v1.core.InternalApi
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.QueryAlias
import org.jetbrains.exposed.v1.core.QueryBuilder
import org.jetbrains.exposed.v1.core.Sequence
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.core.append
import org.jetbrains.exposed.v1.core.appendTo
import org.jetbrains.exposed.v1.core.rawSqlType
import org.jetbrains.exposed.v1.core.statements.MergeStatement
import org.jetbrains.exposed.v1.core.transactions.currentTransaction
import org.jetbrains.exposed.v1.exceptions.throwUnsupportedException

@OptIn(InternalApi::class)
internal object RedshiftFunctionProvider : FunctionProvider() {
    @Suppress("ReturnCount", "UseCheckOrError")
    override fun nextVal(seq: Sequence, builder: QueryBuilder) {
        // No SQL is appended; any sequence-backed default or nextVal call is rejected outright.
        currentTransaction().throwUnsupportedException("Amazon Redshift does not support sequences")
    }

    /**
     * The seed is ignored, so a seeded call renders the same unseeded RANDOM() as an unseeded one.
     */
    override fun random(seed: Int?): String = "RANDOM()"

    override fun concat(separator: String, queryBuilder: QueryBuilder, vararg expr: Expression<*>) {
        // Single quotes are doubled so the separator stays one SQL string literal, e.g. "it's"
        // renders as 'it''s'; joining a and b with ", " gives a || ', ' || b, and a single
        // expression gets no separator at all.
        val escapedSeparator = separator.replace("'", "''")
        queryBuilder {
            expr.appendTo(" || '$escapedSeparator' || ") { +it }
        }
    }

    /**
     * Renders LISTAGG([DISTINCT ]expr[, 'sep'])[ WITHIN GROUP (ORDER BY ...)], with the ordering
     * placed outside the function parentheses.
     */
    override fun <T : String?> groupConcat(expr: GroupConcat<T>, queryBuilder: QueryBuilder) = queryBuilder {
        append("LISTAGG(")
        if (expr.distinct) {
            append("DISTINCT ")
        }
        append(expr.expr)
        // A null separator leaves the delimiter argument out entirely; a non-null one is
        // quote-escaped and inlined, not bound.
        expr.separator?.let { append(", '", it.replace("'", "''"), "'") }
        append(")")
        if (expr.orderBy.isNotEmpty()) {
            // Each (expression, order) pair is rendered by the current dialect's data type
            // provider, so NULLS handling follows its rules.
            expr.orderBy.appendTo(
                prefix = " WITHIN GROUP (ORDER BY ",
                postfix = ")",
            ) { (expression, order) ->
                currentDialect.dataTypeProvider.precessOrderByClause(this, expression, order)
            }
        }
    }

    override fun <T : String?> locate(queryBuilder: QueryBuilder, expr: Expression<T>, substring: String) =
        queryBuilder {
            // The substring is inlined as an escaped literal, e.g. locating "b" in col gives
            // POSITION('b' IN col).
            append("POSITION('", substring.replace("'", "''"), "' IN ", expr, ")")
        }

    @Suppress("ReturnCount")
    override fun <T : String?> regexp(
        expr1: Expression<T>,
        pattern: Expression<String>,
        caseSensitive: Boolean,
        queryBuilder: QueryBuilder,
    ) {
        // The check runs before anything is appended, so a rejected call leaves the builder
        // untouched.
        if (!caseSensitive) {
            currentTransaction().throwUnsupportedException(
                "Amazon Redshift POSIX regular expressions support only case-sensitive matching",
            )
        }
        queryBuilder {
            append(expr1, " ~ ", pattern)
        }
    }

    override fun <T> date(expr: Expression<T>, queryBuilder: QueryBuilder) {
        queryBuilder {
            append("CAST(", expr, " AS DATE)")
        }
    }

    override fun <T> time(expr: Expression<T>, queryBuilder: QueryBuilder) {
        queryBuilder {
            append("CAST(", expr, " AS TIME)")
        }
    }

    override fun <T> year(expr: Expression<T>, queryBuilder: QueryBuilder) = extract("YEAR", expr, queryBuilder)

    override fun <T> month(expr: Expression<T>, queryBuilder: QueryBuilder) = extract("MONTH", expr, queryBuilder)

    override fun <T> day(expr: Expression<T>, queryBuilder: QueryBuilder) = extract("DAY", expr, queryBuilder)

    override fun <T> hour(expr: Expression<T>, queryBuilder: QueryBuilder) = extract("HOUR", expr, queryBuilder)

    override fun <T> minute(expr: Expression<T>, queryBuilder: QueryBuilder) = extract("MINUTE", expr, queryBuilder)

    override fun <T> second(expr: Expression<T>, queryBuilder: QueryBuilder) = extract("SECOND", expr, queryBuilder)

    /**
     * Shared by the six date-part overrides, e.g. year(col) renders EXTRACT(YEAR FROM col).
     */
    private fun <T> extract(part: String, expr: Expression<T>, queryBuilder: QueryBuilder) {
        queryBuilder {
            append("EXTRACT($part FROM ", expr, ")")
        }
    }

    @Suppress("ReturnCount")
    override fun update(
        target: Table,
        columnsAndValues: List<Pair<Column<*>, Any?>>,
        limit: Int?,
        where: Op<Boolean>?,
        transaction: Transaction,
    ): String {
        // Any non-null limit, even zero, is rejected; the base update is then always called with a
        // null limit.
        if (limit != null) {
            transaction.throwUnsupportedException("Amazon Redshift does not support LIMIT in an UPDATE clause")
        }

        return super.update(target, columnsAndValues, null, where, transaction)
    }

    @Suppress("ReturnCount")
    override fun delete(
        ignore: Boolean,
        table: Table,
        where: String?,
        limit: Int?,
        transaction: Transaction,
    ): String {
        // Same rule as update: a non-null limit is rejected and super.delete always receives null.
        if (limit != null) {
            transaction.throwUnsupportedException("Amazon Redshift does not support LIMIT in a DELETE clause")
        }

        return super.delete(ignore, table, where, null, transaction)
    }

    @Suppress("ReturnCount")
    override fun upsert(
        table: Table,
        data: List<Pair<Column<*>, Any?>>,
        expression: String,
        onUpdate: List<Pair<Column<*>, Any?>>,
        keyColumns: List<Column<*>>,
        where: Op<Boolean>?,
        transaction: Transaction,
    ): String {
        // A single extra WHERE has no place in the generated MERGE, so it is rejected rather than
        // dropped.
        if (where != null) {
            transaction.throwUnsupportedException("Amazon Redshift MERGE does not support a single WHERE clause")
        }

        // The ON clause is built from keyColumns, so an empty list would leave no match condition.
        if (keyColumns.isEmpty()) {
            transaction.throwUnsupportedException("UPSERT requires a unique key or constraint as a conflict target")
        }

        val dataColumns = data.unzip().first
        val autoIncColumn = table.autoIncColumn
        // The auto-increment column is removed from the INSERT column list and the UPDATE SET
        // list, but it still appears in the source SELECT if data contains it.
        val dataColumnsWithoutAutoInc = autoIncColumn?.let { dataColumns.minus(it) } ?: dataColumns
        val onUpdateWithoutAutoInc = autoIncColumn?.let { autoInc ->
            onUpdate.filterNot { (column, _) -> column == autoInc }
        } ?: onUpdate

        // The ON clause compares against S.<key>, so every key column must be a column of the
        // source row.
        if (!dataColumns.containsAll(keyColumns)) {
            transaction.throwUnsupportedException("Amazon Redshift UPSERT requires values for all key columns")
        }

        // Values go in through registerArgument, so they bind as statement arguments rather than
        // being inlined.
        return QueryBuilder(true).apply {
            +"MERGE INTO "
            table.describe(transaction, this)

            +" USING (SELECT "
            // Each pair becomes CAST(? AS <sqlType>) AS <name>, giving the one-row source typed,
            // named columns, e.g. (id, 5) gives CAST(? AS INT) AS id; the pg_catalog.pg_class
            // table only supplies that single row.
            data.appendTo(this) { (column, value) ->
                append("CAST(")
                registerArgument(column, value)
                append(" AS ", column.columnType.rawSqlType().sqlType(), ") AS ", transaction.identity(column))
            }
            +" FROM pg_catalog.pg_class LIMIT 1) AS S ON ("
            // Keys are joined with AND, e.g. keys id and code give ON (table.id=S.id AND
            // table.code=S.code).
            keyColumns.appendTo(this, " AND ") { column ->
                append(transaction.fullIdentity(column), "=S.", transaction.identity(column))
            }
            +")"

            // When every update column is the auto-increment one, or onUpdate is empty, the WHEN
            // MATCHED branch is omitted and matching rows are left unchanged.
            if (onUpdateWithoutAutoInc.isNotEmpty()) {
                +" WHEN MATCHED THEN UPDATE SET "
                onUpdateWithoutAutoInc.appendTo(this) { (col, value) ->
                    append(transaction.identity(col), "=")
                    registerArgument(col, value)
                }
            }

            +" WHEN NOT MATCHED THEN INSERT "
            dataColumnsWithoutAutoInc.appendTo(this, prefix = "(", postfix = ")") { column ->
                append(transaction.identity(column))
            }
            // The inserted values are read back from the source alias, in the same order as the
            // column list above.
            dataColumnsWithoutAutoInc.appendTo(this, prefix = " VALUES (", postfix = ")") { column ->
                append("S.", transaction.identity(column))
            }
        }.toString()
    }

    override fun merge(
        dest: Table,
        source: Table,
        transaction: Transaction,
        clauses: List<MergeStatement.Clause>,
        on: Op<Boolean>?,
    ): String {
        // Clauses are checked before the base merge builds any SQL.
        validateMergeClauses(transaction, clauses)
        return super.merge(dest, source, transaction, clauses, on)
    }

    override fun mergeSelect(
        dest: Table,
        source: QueryAlias,
        transaction: Transaction,
        clauses: List<MergeStatement.Clause>,
        on: Op<Boolean>,
        prepared: Boolean,
    ): String {
        validateMergeClauses(transaction, clauses)
        return super.mergeSelect(dest, source, transaction, clauses, on, prepared)
    }

    private fun validateMergeClauses(transaction: Transaction, clauses: List<MergeStatement.Clause>) {
        // At most one clause of each kind is allowed; e.g. two MATCHED clauses are rejected even
        // if one updates and one deletes.
        if (clauses.count { it.type == MergeStatement.ClauseCondition.MATCHED } > 1) {
            transaction.throwUnsupportedException("Amazon Redshift MERGE supports only one WHEN MATCHED clause")
        }

        if (clauses.count { it.type == MergeStatement.ClauseCondition.NOT_MATCHED } > 1) {
            transaction.throwUnsupportedException("Amazon Redshift MERGE supports only one WHEN NOT MATCHED clause")
        }

        // Any clause carrying an extra AND condition is rejected, whatever its type.
        if (clauses.any { it.and != null }) {
            transaction.throwUnsupportedException("Amazon Redshift MERGE does not support additional WHEN conditions")
        }
    }

    override fun explain(analyze: Boolean, options: String?, internalStatement: String, transaction: Transaction) =
        when {
            analyze -> {
                transaction.throwUnsupportedException("Amazon Redshift does not support ANALYZE in EXPLAIN queries")
            }
            // A null options string passes; otherwise only VERBOSE, in any letter case, is
            // accepted, and super always receives analyze = false.
            options != null && !options.equals("VERBOSE", ignoreCase = true) -> {
                transaction.throwUnsupportedException(
                    "Amazon Redshift supports only the VERBOSE option in EXPLAIN queries",
                )
            }
            else -> super.explain(false, options, internalStatement, transaction)
        }
}
