/*
 * Serves the HTTP endpoints for sales: invoice PDFs, quick sales, new and edited invoices,
 * returns, and browsing or searching invoices and purchases. Each handler reads path, query or
 * body values, runs a named query object through DatabaseFactory.dbQuery, then replies. Writes
 * that succeed send REFRESH_DASHBOARD and REFRESH_INVENTORY through ConnectionManager after the
 * write query returns. New sales then run a separate low-stock query. fetchFullInvoiceData builds
 * a SaleData from four tables inside a transaction the caller already holds, and fetchStoreInfo
 * reads the store settings with a fallback.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Cheque
import com.soldavel.mppos.ChequeStatus
import com.soldavel.mppos.ChequeType
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.Permission
import com.soldavel.mppos.QuickSaleRequest
import com.soldavel.mppos.ReturnInvoiceRequest
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.StoreSettings
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.utils.ConnectionManager
import com.soldavel.mppos.utils.PdfGenerator

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Handlers that write check a Permission first, reply 403 with plain text and return before the
 * body is read; handlers that only read check none.
 */
fun Route.salesRoutes() {
    // Print Invoice
    get("/invoices/print/{id}") {
        // A missing or non-numeric id, such as "abc", becomes null from toIntOrNull and gets 400.
        val id = call.parameters["id"]?.toIntOrNull() ?: return@get call.respond(HttpStatusCode.BadRequest)
        // A null result means the invoice was not found and gets 404. The products and serials
        // lookups each take the loaded saleData, so they run only after it exists.
        val saleData = DatabaseFactory.dbQuery(FindSaleData(id))
            ?: return@get call.respond(HttpStatusCode.NotFound)
        val productsData = DatabaseFactory.dbQuery(FindSaleProducts(saleData))
        val serialsMap = DatabaseFactory.dbQuery(FindSaleSerials(saleData))
        val storeInfo = fetchStoreInfo()
        val pdfBytes = PdfGenerator.generateInvoicePdf(saleData, productsData, serialsMap, storeInfo)
        // "inline" asks the client to show the PDF rather than save it; the filename is built from
        // the invoice number, so invoice number 17 gives invoice_17.pdf.
        call.response.header(
            "Content-Disposition",
            "inline; filename=\"invoice_${saleData.invoice.invoiceNumber}.pdf\""
        )
        call.respondBytes(pdfBytes, ContentType.Application.Pdf)
    }

    // Quick Sale
    post("/quick-sale") {
        if (!checkPermission(call, Permission.CREATE_SALE)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@post
        }
        try {
            val principal = call.principal<JWTPrincipal>()
            // With no principal or no userId claim, the sale is recorded with seller id 0.
            val sellerId = principal?.payload?.getClaim("userId")?.asInt() ?: 0
            val request = call.receive<QuickSaleRequest>()
            val finalId = DatabaseFactory.dbQuery(RecordQuickSale(request, sellerId))
            // The broadcasts are sent only after RecordQuickSale returns. If it throws, the catch
            // below replies 500 with the exception message and nothing is broadcast.
            ConnectionManager.broadcast("REFRESH_DASHBOARD")
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            // The low-stock check runs in its own dbQuery after the sale is stored and broadcast,
            // so an exception here reaches the catch after the sale already exists.
            DatabaseFactory.dbQuery(NotifyLowStockAfterQuickSale(request))
            call.response.status(HttpStatusCode.Created)
            call.respond(finalId.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Error processing quick sale")
        }
    }

    // Create Invoice
    post("/invoices") {
        if (!checkPermission(call, Permission.CREATE_SALE)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@post
        }
        try {
            // receive runs inside the try, so a body that cannot be turned into SaleData is
            // answered with 500 by the catch below.
            val data = call.receive<SaleData>()
            
            val id = DatabaseFactory.dbQuery(RecordInvoice(data))
            ConnectionManager.broadcast("REFRESH_DASHBOARD")
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            // Only the sold items are passed to the low-stock check.
            DatabaseFactory.dbQuery(NotifyLowStockAfterInvoice(data.items))
            call.response.status(HttpStatusCode.Created)
            call.respond(id.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Error")
        }
    }

    // Browse Latest
    get("/invoices/browse") {
        // The query asks for one id at the given offset, so the client pages one invoice per
        // request; offset defaults to 0 when absent or not a number.
        val offset = call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
        val invoices = DatabaseFactory.dbQuery(FindLatestInvoiceIds(1, offset))
        if (invoices.isEmpty()) {
            call.respond(HttpStatusCode.NotFound)
            return@get
        }
        // Only the first id is loaded, and an empty list is answered with 404 before this point.
        val data = DatabaseFactory.dbQuery(LoadBrowsedInvoice(invoices.first()))
        call.respond(data)
    }

    // Search
    get("/invoices/search") {
        val invoiceNum = call.request.queryParameters["number"]
        val serialNum = call.request.queryParameters["imei"]
        val customerName = call.request.queryParameters["customer"]

        // Each search parameter may be absent and is passed as null; a null result gets 404.
        val resultDto = DatabaseFactory.dbQuery(SearchInvoice(invoiceNum, serialNum, customerName))
        
        if (resultDto != null) {
            call.respond(resultDto)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }

    // Recent
    get("/invoices/recent") {
        val recent = DatabaseFactory.dbQuery(FindRecentInvoices())
        call.respond(recent)
    }

    // Purchases Browse
    get("/purchases/browse") {
        val offset = call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
        val purchases = DatabaseFactory.dbQuery(FindLatestPurchaseIds(1, offset))
        // Works like invoice browsing: one id at the offset, with 404 when none is found.
        if (purchases.isEmpty()) return@get call.respond(HttpStatusCode.NotFound)
        val data = DatabaseFactory.dbQuery(LoadBrowsedPurchase(purchases.first()))
        call.respond(data)
    }

    post("/invoices/return") {
        if (!checkPermission(call, Permission.PROCESS_RETURN)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@post
        }
        try {
            val principal = call.principal<JWTPrincipal>()
            // As with quick sales, a missing claim records the return under user id 0.
            val userId = principal?.payload?.getClaim("userId")?.asInt() ?: 0
            val req = call.receive<ReturnInvoiceRequest>()
            
            // The broadcasts run only if the return query completes without throwing.
            DatabaseFactory.dbQuery(ReturnInvoiceItems(req, userId))
            
            ConnectionManager.broadcast("REFRESH_DASHBOARD")
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            call.response.status(HttpStatusCode.Created)
            call.respond("Return processed successfully")
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Error processing return")
        }
    }

    // Update Invoice
    put("/invoices/{id}") {
        if (!checkPermission(call, Permission.CREATE_SALE)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@put
        }
        // The id, body and principal are read before the try, so a failure in receive propagates
        // out of this handler instead of producing the 500 reply below.
        val invoiceId = call.parameters["id"]?.toIntOrNull() ?: return@put call.respond(HttpStatusCode.BadRequest)
        val data = call.receive<SaleData>()
        val principal = call.principal<JWTPrincipal>()
        val userId = principal?.payload?.getClaim("userId")?.asInt() ?: 0
        try {
            // The editing user's id is passed along with the new sale data and the target invoice
            // id.
            DatabaseFactory.dbQuery(UpdateInvoice(data, invoiceId, userId))
            ConnectionManager.broadcast("REFRESH_DASHBOARD")
            ConnectionManager.broadcast("REFRESH_INVENTORY")
            call.response.status(HttpStatusCode.OK)
            call.respond("Invoice updated successfully")
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(e.message ?: "Error")
        }
    }
}

// Expects to run inside an open database transaction.
internal suspend fun fetchFullInvoiceData(id: Int): SaleData? {
    // Kotlin's singleOrNull gives null both when no row matches and when more than one matches,
    // and either case returns null from this function.
    val row = Invoices.selectAll().where { Invoices.id eq id }.singleOrNull() ?: return null
    
    val invoice = Invoice(
        id = row[Invoices.id],
        invoiceNumber = row[Invoices.invoiceNumber],
        dateTime = row[Invoices.dateTime],
        totalAmount = row[Invoices.totalAmount],
        discount = row[Invoices.discount],
        finalAmount = row[Invoices.finalAmount],
        paymentMethod = try { PaymentMethod.valueOf(row[Invoices.paymentMethod]) } catch(e: Exception) { PaymentMethod.CASH },
        sellerId = row[Invoices.sellerId],
        contactId = row[Invoices.contactId],
        customerName = row[Invoices.customerName],
        isEdited = row[Invoices.isEdited]
    )

    // InvoiceItem is built from positional arguments, so this column order must match its
    // constructor's parameter order.
    val items = InvoiceItems.selectAll().where { InvoiceItems.invoiceId eq id }.map { r ->
        InvoiceItem(
            r[InvoiceItems.id], r[InvoiceItems.invoiceId], r[InvoiceItems.productId],
            r[InvoiceItems.stockItemId], r[InvoiceItems.quantity], r[InvoiceItems.unitPrice], 
            r[InvoiceItems.totalPrice]
        )
    }

    // Each row is built inside a try and mapNotNull drops any row that throws, so one bad cheque
    // is left out instead of failing the whole invoice. Unknown status names fall back to PENDING
    // and unknown types to INCOMING.
    val cheques = Cheques.selectAll().where { Cheques.invoiceId eq id }.mapNotNull { r ->
        try {
            Cheque(
                id = r[Cheques.id],
                chequeNumber = r[Cheques.chequeNumber],
                bankId = r[Cheques.bankId],
                amount = r[Cheques.amount],
                dueDate = r[Cheques.dueDate],
                status = try { ChequeStatus.valueOf(r[Cheques.status]) } catch(_: Exception) { ChequeStatus.PENDING },
                type = try { ChequeType.valueOf(r[Cheques.type]) } catch(_: Exception) { ChequeType.INCOMING },
                contactId = r[Cheques.contactId],
                invoiceId = r[Cheques.invoiceId],
                notes = r[Cheques.notes]
            )
        } catch (e: Exception) {
            null
        }
    }

    // Payment rows get the same handling as cheques: a row that throws is skipped, and an unknown
    // method falls back to CASH.
    val payments = InvoicePayments.selectAll().where { InvoicePayments.invoiceId eq id }.mapNotNull { r ->
        try {
            InvoicePayment(
                try { PaymentMethod.valueOf(r[InvoicePayments.method]) } catch(_: Exception) { PaymentMethod.CASH },
                r[InvoicePayments.amount]
            )
        } catch (e: Exception) {
            null
        }
    }

    // An invoice without cheques or payments yields empty lists here, not null.
    return SaleData(invoice, items, cheques, payments)
}

/**
 * Unlike fetchFullInvoiceData, this opens its own dbQuery and uses only the first settings row.
 * When the table is empty it returns a StoreInfo built from a default name alone.
 */
private suspend fun fetchStoreInfo(): StoreInfo = DatabaseFactory.dbQuery {
    StoreSettings.selectAll().map { StoreInfo(it[StoreSettings.name], it[StoreSettings.phone], it[StoreSettings.address], it[StoreSettings.email], it[StoreSettings.logoUrl], it[StoreSettings.notes]) }.firstOrNull()
        ?: StoreInfo("EasyMP POS")
}
