/*
 * Runs the sales endpoints end to end through posTest, which starts the real module() and signs in
 * as admin. The private helpers write products and stock rows straight into the tables inside
 * Exposed transactions and read back the isSold flag. The HTTP calls can then be checked against
 * the database state. The data folder is deleted only once per JVM, so tests in one run can see
 * each other's rows. For that reason each test uses its own product name and serials, and relies
 * on newest-first browsing and searching.
 */
package com.soldavel.mppos

import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoiceLogs
import com.soldavel.mppos.database.tables.Products
import com.soldavel.mppos.database.tables.Returns
import com.soldavel.mppos.database.tables.StockItems
import com.soldavel.mppos.utils.ConnectionManager
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SalesTest {
    /**
     * Inserts a product and returns its generated id; the default threshold of 0 leaves low-stock
     * alerts out of most tests.
     */
    private fun product(name: String, threshold: Int = 0) = transaction {
        Products.insert { it[Products.name] = name; it[lowStockThreshold] = threshold }[Products.id]
    }

    /**
     * Adds one unsold unit with a cost of 100 and returns its id, which saleJson then uses as a
     * stockItemId.
     */
    private fun stock(productId: Int, serial: String) = transaction {
        StockItems.insert { it[StockItems.productId] = productId; it[serialNumber] = serial; it[costPrice] = 100f }[StockItems.id]
    }

    /**
     * Throws rather than returning false when no row has that id, because single() demands exactly
     * one.
     */
    private fun sold(stockItemId: Int) = transaction { StockItems.selectAll().where { StockItems.id eq stockItemId }.single()[StockItems.isSold] }

    /**
     * Builds an invoice body with one item of price 200 per stock id, so two ids give totalAmount
     * and finalAmount of 400 and no ids give an empty item list with totals of 0. The cheque, the
     * payments (CASH 100 plus CHEQUE 100), contact 7 and customer "Dana" are the same whatever the
     * item count.
     */
    private fun saleJson(productId: Int, vararg stockIds: Int) = """{"invoice":{"id":0,"invoiceNumber":"","dateTime":0,
        "totalAmount":${stockIds.size * 200},"discount":0,"finalAmount":${stockIds.size * 200},"paymentMethod":"CHEQUE","sellerId":1,
        "contactId":7,"customerName":"Dana"},"items":[${stockIds.joinToString(",") { """{"id":0,"invoiceId":0,"productId":$productId,
        "stockItemId":$it,"quantity":1,"unitPrice":200,"totalPrice":200}""" }}],"cheques":[{"id":0,"chequeNumber":"C1","bankId":1,
        "amount":100,"dueDate":0,"status":"PENDING","type":"INCOMING"}],"payments":[{"method":"CASH","amount":100},{"method":"CHEQUE","amount":100}]}"""

    /**
     * Looks a sale up by its invoice number, which the tests take to be the id plus 1000, so id 5
     * is searched as number=1005.
     */
    private suspend fun ApplicationTestBuilder.sale(admin: String, id: Int): SaleData = Json.decodeFromString(
        client.get("/invoices/search?number=${1000 + id}") { header(HttpHeaders.Authorization, admin) }.bodyAsText()
    )

    @Test
    fun quickSaleSellsNewStockAndRecordsDebtRest() = posTest { admin ->
        val productId = product("Quick phone")
        // The selling price is 300 and 250 is received, which leaves a 50 shortfall that the sale
        // is expected to record as debt.
        val request = """{"productId":$productId,"imei":"Q-1","imei2":"Q-2","supplierId":3,"costPrice":150,"customerId":null,
            "customerName":"Walk-in","sellingPrice":300,"amountReceived":250,"paymentMethod":"CARD"}"""
        val created = client.post("/quick-sale") { json(admin, request) }
        assertEquals(HttpStatusCode.Created, created.status)
        val data = sale(admin, created.bodyAsText().toInt())
        // The payment list holds the card amount received and then DEBT for the rest: 300 - 250 =
        // 50.
        assertEquals(listOf(InvoicePayment(PaymentMethod.CARD, 250f), InvoicePayment(PaymentMethod.DEBT, 50f)), data.payments)
        // The quick sale creates its own stock unit from the IMEI, and that unit is already sold.
        assertTrue(sold(data.items.single().stockItemId!!))

        // Offset 0 is taken to be the newest purchase, which is the one the quick sale recorded,
        // with imei2 kept as the second serial.
        val purchase = Json.decodeFromString<PurchaseData>(client.get("/purchases/browse?offset=0") { header(HttpHeaders.Authorization, admin) }.bodyAsText())
        assertEquals("Q-2", purchase.items.single().serialNumber2)

        // A user with only VIEW_REPORTS is refused the quick sale.
        val viewer = userWith("viewer", Permission.VIEW_REPORTS)
        assertEquals(HttpStatusCode.Forbidden, client.post("/quick-sale") { json(viewer, request) }.status)
    }

    @Test
    fun updateAndReturnMoveStockBetweenSoldAndUnsold() = posTest { admin ->
        val productId = product("Edit phone")
        // Three units of one product: a and b are sold first, and c later replaces b.
        val (a, b, c) = listOf(stock(productId, "E-A"), stock(productId, "E-B"), stock(productId, "E-C"))
        val id = client.post("/invoices") { json(admin, saleJson(productId, a, b)) }.bodyAsText().toInt()
        assertTrue(sold(a) && sold(b))
        val viewer = userWith("viewer", Permission.VIEW_REPORTS)
        assertEquals(HttpStatusCode.Forbidden, client.put("/invoices/$id") { json(viewer, saleJson(productId, a, c)) }.status)
        // A refused edit must leave the sold flags exactly as they were.
        assertTrue(sold(a) && sold(b) && !sold(c))

        // The edit swaps b for c, so b goes back to stock and c is marked sold.
        assertEquals(HttpStatusCode.OK, client.put("/invoices/$id") { json(admin, saleJson(productId, a, c)) }.status)
        assertTrue(sold(a) && !sold(b) && sold(c))
        val edited = sale(admin, id)
        assertTrue(edited.invoice.isEdited)
        // After the edit the cheque is tied to this invoice and carries contact 7 from saleJson.
        assertEquals(id, edited.cheques.single().invoiceId)
        assertEquals(7, edited.cheques.single().contactId)
        // One edit writes exactly one log row for the invoice.
        assertEquals(1L, transaction { InvoiceLogs.selectAll().where { InvoiceLogs.invoiceId eq id }.count() })
        // Editing an invoice id that does not exist ends in a server error, not 404.
        assertEquals(HttpStatusCode.InternalServerError, client.put("/invoices/999999") { json(admin, saleJson(productId)) }.status)

        // This item comes from a second invoice, so a return that lists it next to itemC mixes two
        // invoices.
        val itemC = edited.items.single { it.stockItemId == c }.id
        val other = client.post("/invoices") { json(admin, saleJson(productId, stock(productId, "E-D"))) }.bodyAsText().toInt()
        val foreign = transaction { InvoiceItems.selectAll().where { InvoiceItems.invoiceId eq other }.single()[InvoiceItems.id] }
        val returnsBefore = transaction { Returns.selectAll().count() }
        // The mixed return is refused as a whole: the status is 500, no Returns row is added and c
        // stays sold.
        val refused = client.post("/invoices/return") { json(admin, """{"invoiceId":$id,"itemIds":[$itemC,$foreign]}""") }
        assertEquals(HttpStatusCode.InternalServerError, refused.status)
        assertEquals(returnsBefore, transaction { Returns.selectAll().count() })
        assertTrue(sold(c))

        val returned = client.post("/invoices/return") { json(admin, """{"invoiceId":$id,"itemIds":[$itemC],"reason":"faulty"}""") }
        assertEquals(HttpStatusCode.Created, returned.status)
        assertTrue(!sold(c))
        // The refund equals the item's 200 unit price from saleJson.
        assertEquals(200f, transaction { Returns.selectAll().where { Returns.invoiceItemId eq itemC }.single()[Returns.amount] })
    }

    @Test
    fun browseSearchRecentAndPrint() = posTest { admin ->
        val productId = product("Search phone")
        val id = client.post("/invoices") { json(admin, saleJson(productId, stock(productId, "S-IMEI"))) }.bodyAsText().toInt()
        suspend fun get(path: String) = client.get(path) { header(HttpHeaders.Authorization, admin) }
        // The sale is found by invoice number, by serial, and by a customer prefix, since "Dan"
        // matches "Dana".
        for (query in listOf("number=${1000 + id}", "imei=S-IMEI", "customer=Dan")) {
            assertEquals(id, Json.decodeFromString<SaleData>(get("/invoices/search?$query").bodyAsText()).invoice.id, query)
        }
        // A search with no criteria gives 404, and so does one that matches nothing.
        assertEquals(HttpStatusCode.NotFound, get("/invoices/search").status)
        assertEquals(HttpStatusCode.NotFound, get("/invoices/search?imei=none").status)
        assertEquals(id, Json.decodeFromString<SaleData>(get("/invoices/browse?offset=0").bodyAsText()).invoice.id)
        // An offset past the last invoice gives 404 rather than an empty body.
        assertEquals(HttpStatusCode.NotFound, get("/invoices/browse?offset=100000").status)
        // The recent list starts with the newest invoice.
        assertEquals(id, Json.decodeFromString<List<Invoice>>(get("/invoices/recent").bodyAsText()).first().id)

        val pdf = get("/invoices/print/$id")
        assertEquals(HttpStatusCode.OK, pdf.status)
        // The first four bytes are the PDF file signature.
        assertEquals("%PDF", pdf.bodyAsBytes().copyOf(4).decodeToString())
        assertEquals(HttpStatusCode.NotFound, get("/invoices/print/999999").status)
    }

    @Test
    fun lowStockSendsNotification() = posTest { admin ->
        val productId = product("Scarce phone", threshold = 1)
        val first = stock(productId, "L-1")
        stock(productId, "L-2")
        createClient { install(WebSockets) }.webSocket("/ws") {
            // Waits until the server has registered this socket, so the sale is not posted before
            // anyone can be notified.
            while (ConnectionManager.sessions.isEmpty()) delay(10)
            client.post("/invoices") { json(admin, saleJson(productId, first)) }
            var message: SocketMessage
            // Skips other socket messages until a NOTIFICATION arrives; a frame that is not text
            // would fail the cast.
            do {
                message = Json.decodeFromString((incoming.receive() as Frame.Text).readText())
            } while (message.type != SocketMessageType.NOTIFICATION)
            assertEquals("Scarce phone: 1 left in stock", message.payload)
        }
    }
}
