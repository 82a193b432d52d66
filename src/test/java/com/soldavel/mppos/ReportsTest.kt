/*
 * Tests the dashboard and transaction reports as JSON, Excel and PDF, plus the contact statement
 * workbook built directly. seedSeller writes a fixed set of rows straight into the tables for a
 * seller made with userWith. Each request filters by that seller's id, so the expected sums come
 * only from the seed, and every expected number below is traced from it.
 */
package com.soldavel.mppos

import com.soldavel.mppos.database.tables.Expenses
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Returns
import com.soldavel.mppos.database.tables.StockItems
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.utils.ExcelGenerator
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import kotlin.test.Test
import kotlin.test.assertEquals

class ReportsTest {
    /**
     * Read once, so the seeded times and the query bounds share one clock reading.
     */
    private val now = System.currentTimeMillis()
    private val day = 24L * 60 * 60 * 1000

    /** For a new seller: a sale today (two stock items, cash and debt), one three days ago, a return and an expense. */
    private fun seedSeller(name: String): Int = transaction {
        val user = Users.selectAll().where { Users.username eq name }.single()[Users.id]
        fun invoice(at: Long, amount: Float) = Invoices.insert {
            it[invoiceNumber] = "R-$name-$at"; it[dateTime] = at; it[totalAmount] = amount; it[discount] = 0f
            it[finalAmount] = amount; it[paymentMethod] = "CASH"; it[sellerId] = user; it[customerName] = "Rita"
        }[Invoices.id]
        fun pay(invoice: Int, method: PaymentMethod, amount: Float) = InvoicePayments.insert {
            it[invoiceId] = invoice; it[InvoicePayments.method] = method.name; it[InvoicePayments.amount] = amount
        }
        fun item(invoice: Int, cost: Float, price: Float): Int {
            // Each item gets its own sold stock item of product 1, so its cost price counts toward
            // profit.
            val stock = StockItems.insert { it[productId] = 1; it[serialNumber] = "R-$cost"; it[costPrice] = cost; it[isSold] = true }[StockItems.id]
            return InvoiceItems.insert {
                it[invoiceId] = invoice; it[productId] = 1; it[stockItemId] = stock; it[quantity] = 1
                it[unitPrice] = price; it[totalPrice] = price
            }[InvoiceItems.id]
        }
        val today = invoice(now - 1000, 300f)
        item(today, 100f, 180f)
        // This item, cost 50 and price 120, is the one returned below.
        val returned = item(today, 50f, 120f)
        pay(today, PaymentMethod.CASH, 200f)
        pay(today, PaymentMethod.DEBT, 100f)
        // Three days old: inside the week but outside today; it has no items, so it adds no cost.
        pay(invoice(now - 3 * day, 80f), PaymentMethod.CARD, 80f)
        Returns.insert {
            it[invoiceId] = today; it[invoiceItemId] = returned; it[amount] = 120f; it[userId] = user; it[dateTime] = now; it[reason] = "dead"
        }
        Expenses.insert {
            it[amount] = 30f; it[categoryId] = 1; it[dateTime] = now; it[description] = "Coffee"; it[paymentMethod] = "CASH"; it[userId] = user
        }
        user
    }

    @Test
    fun dashboardCountsReturnsCostBreakdownUserAndPeriod() = posTest { admin ->
        userWith("dash-seller")
        val user = seedSeller("dash-seller")
        suspend fun report(query: String) = Json.decodeFromString<DashboardReport>(
            client.get("/reports/dashboard?$query&userId=$user") { header(HttpHeaders.Authorization, admin) }.bodyAsText()
        )
        // Today: sales of 300 less the 120 return give 180. Profit is the kept item's price of 180
        // less its cost of 100, which is 80. Expenses are 30 and there is one invoice. The
        // payments of cash 200 and debt 100 stay as paid, unreduced by the return.
        assertEquals(DashboardReport(180.0, 30.0, 80.0, 1, 200.0, 0.0, 0.0, 0.0, 100.0), report("period=today"))
        // An unknown period is treated like today.
        assertEquals(report("period=today"), report("period=anything"))
        // The week adds the older invoice: 260 in sales, 160 in profit since that invoice has no
        // cost, 2 invoices and card 80.
        assertEquals(DashboardReport(260.0, 30.0, 160.0, 2, 200.0, 80.0, 0.0, 0.0, 100.0), report("period=week"))
        // Nothing is older than three days, so all matches week.
        assertEquals(report("period=week"), report("period=all"))

        val excel = client.get("/reports/dashboard/excel?period=today&userId=$user") { header(HttpHeaders.Authorization, admin) }
        XSSFWorkbook(excel.bodyAsBytes().inputStream()).use {
            // The checked cell holds total sales as text with a dollar sign.
            assertEquals("180.0 $", it.getSheetAt(0).getRow(3).getCell(1).stringCellValue)
        }
        val millions = DashboardReport(0.0, 0.0, 0.0, 0, 2345678.75, 0.0, 0.0, 0.0, 0.0)
        XSSFWorkbook(ExcelGenerator.generateDashboardExcel(millions, "all").inputStream()).use {
            // A seven-digit amount must keep all its digits and decimals, with no grouping or
            // exponent.
            assertEquals("2345678.75 $", it.getSheetAt(0).getRow(11).getCell(1).stringCellValue)
        }
        val pdf = client.get("/reports/dashboard/pdf?period=today") { header(HttpHeaders.Authorization, admin) }
        // Every PDF file begins with the bytes %PDF.
        assertEquals("%PDF", pdf.bodyAsBytes().copyOf(4).decodeToString())
    }

    @Test
    fun transactionsAsJsonPdfAndExcel() = posTest { admin ->
        userWith("tx-seller")
        val user = seedSeller("tx-seller")
        suspend fun get(path: String) = client.get(path) { header(HttpHeaders.Authorization, admin) }
        val all = Json.decodeFromString<List<FinancialTransaction>>(get("/reports/transactions?userId=$user").bodyAsText())
        // Newest first: the return and the expense at now, with the return listed first, then the
        // sales at now minus one second and now minus three days.
        assertEquals(listOf("RETURN", "EXPENSE", "SALE", "SALE"), all.map { it.type.name })
        // A return is described by its invoice number and its reason.
        assertEquals("Return on invoice R-tx-seller-${now - 1000}: dead", all[0].description)
        assertEquals("tx-seller", all[2].userName)
        // The window ends exactly at the today invoice's time and still includes it, so endDate is
        // inclusive; the return and the expense at now fall outside it.
        val bounded = get("/reports/transactions?userId=$user&startDate=${now - 2 * day}&endDate=${now - 1000}").bodyAsText()
        assertEquals(listOf(FinancialTransactionType.SALE), Json.decodeFromString<List<FinancialTransaction>>(bounded).map { it.type })

        XSSFWorkbook(get("/reports/transactions/excel?userId=$user").bodyAsBytes().inputStream()).use {
            // Excel amounts are numeric cells; this one holds the today invoice's 300.
            assertEquals(300.0, it.getSheetAt(0).getRow(3).getCell(2).numericCellValue)
        }
        assertEquals("%PDF", get("/reports/transactions/pdf").bodyAsBytes().copyOf(4).decodeToString())

        val clerk = userWith("clerk", Permission.CREATE_SALE)
        for (path in listOf("dashboard", "dashboard/pdf", "dashboard/excel", "transactions", "transactions/pdf", "transactions/excel")) {
            // A user with only CREATE_SALE gets 403 from every report route.
            assertEquals(HttpStatusCode.Forbidden, client.get("/reports/$path") { header(HttpHeaders.Authorization, clerk) }.status)
        }
    }

    @Test
    fun contactStatementWorkbook() {
        val rows = listOf(FinancialTransaction(FinancialTransactionType.SALE, 99.5f, 0L, "Invoice 7"))
        XSSFWorkbook(ExcelGenerator.generateContactStatementExcel(Contact(1, "Omid", openingBalance = 12f), rows).inputStream()).use {
            val sheet = it.getSheet("Account Statement")
            // The opening balance is written as text above the rows.
            assertEquals("Opening Balance: 12.0 $", sheet.getRow(1).getCell(0).stringCellValue)
            assertEquals("Invoice 7", sheet.getRow(3).getCell(1).stringCellValue)
            // The amount column is numeric: 99.5f converts exactly to 99.5.
            assertEquals(99.5, sheet.getRow(3).getCell(3).numericCellValue)
        }
    }
}
