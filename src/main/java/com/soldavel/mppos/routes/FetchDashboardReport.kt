/*
 * Builds the DashboardReport for one period, optionally limited to one user. It loads the
 * invoices, returns and expenses since the start time, follows invoice items to stock items to get
 * the cost prices of sold and returned units, and sums the invoice payments by method. The queries
 * use the current Exposed transaction, so the caller has to wrap invoke in one, such as
 * DatabaseFactory.dbQuery.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.database.tables.Expenses
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Returns
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import java.time.LocalDate
import java.time.ZoneId

/**
 * Totals since the period's start (today: local midnight; week, month, year: the last 7, 30, 365
 * days; all). With a user, only that seller's invoices and that user's returns and expenses count.
 */
internal class FetchDashboardReport(
    private val period: String,
    private val filterUserId: Int?
) : suspend () -> DashboardReport {
    override suspend fun invoke(): DashboardReport {
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // Any period not listed, "today" included, takes the else branch: at 15:00 the start is
        // 00:00 of the same local day.
        val start = when (period) {
            "week" -> now - 7 * day
            "month" -> now - 30 * day
            "year" -> now - 365 * day
            "all" -> 0L
            else -> LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        // andWhere adds the seller condition only when filterUserId is set; otherwise every seller
        // counts.
        val invoices = Invoices.selectAll().where { Invoices.dateTime greaterEq start }
            .apply { filterUserId?.let { user -> andWhere { Invoices.sellerId eq user } } }.toList()
        val invoiceIds = invoices.map { it[Invoices.id] }
        val returns = Returns.selectAll().where { Returns.dateTime greaterEq start }
            .apply { filterUserId?.let { user -> andWhere { Returns.userId eq user } } }.toList()
        val expenses = Expenses.selectAll().where { Expenses.dateTime greaterEq start }
            .apply { filterUserId?.let { user -> andWhere { Expenses.userId eq user } } }.sumOf { it[Expenses.amount].toDouble() }

        // Lines with a null stockItemId are dropped, so non-serialized sales add no cost.
        val soldStockIds = InvoiceItems.selectAll().where { InvoiceItems.invoiceId inList invoiceIds }
            .mapNotNull { it[InvoiceItems.stockItemId] }
        // A return in the period may point to an invoice from before it; its item is still found
        // by id.
        val returnedStockIds = InvoiceItems.selectAll()
            .where { InvoiceItems.id inList returns.map { it[Returns.invoiceItemId] } }.mapNotNull { it[InvoiceItems.stockItemId] }
        // distinct makes each stock item load once; an id missing from the map counts as 0.0 cost
        // below.
        val cost = StockItems.selectAll().where { StockItems.id inList (soldStockIds + returnedStockIds).distinct() }
            .associate { it[StockItems.id] to it[StockItems.costPrice].toDouble() }

        // Invoices of 100 and 50 with one return of 30 give 120.
        val totalSales = invoices.sumOf { it[Invoices.finalAmount].toDouble() } - returns.sumOf { it[Returns.amount].toDouble() }
        val paid = InvoicePayments.selectAll().where { InvoicePayments.invoiceId inList invoiceIds }.toList()
        fun paidBy(method: PaymentMethod) =
            paid.filter { it[InvoicePayments.method] == method.name }.sumOf { it[InvoicePayments.amount].toDouble() }
        // With sales 120, sold cost 70 and returned cost 20, profit is 120 - 70 + 20 = 70; the
        // method totals cover only the period's invoices and are not reduced by returns.
        return DashboardReport(
            totalSales = totalSales,
            totalExpenses = expenses,
            totalProfit = totalSales - soldStockIds.sumOf { cost[it] ?: 0.0 } + returnedStockIds.sumOf { cost[it] ?: 0.0 },
            invoiceCount = invoices.size,
            cashSales = paidBy(PaymentMethod.CASH),
            cardSales = paidBy(PaymentMethod.CARD),
            electronicSales = paidBy(PaymentMethod.ELECTRONIC),
            chequeSales = paidBy(PaymentMethod.CHEQUE),
            debtSales = paidBy(PaymentMethod.DEBT)
        )
    }
}
