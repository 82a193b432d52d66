/*
 * Records a whole quick sale. It writes a purchase row at cost price for the supplier, then a
 * stock item for the device linked to that purchase. It then writes an invoice for one unit at the
 * selling price with no discount, through insertInvoice and insertInvoiceLines. The invoice lines
 * mark the new stock item sold, so it never shows as available stock. Each step uses the id
 * returned by the insert before it, so the order of the steps cannot change.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.InvoicePayment
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.QuickSaleRequest
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.jdbc.insert

/** Quick sale: the device is bought from the supplier and sold on one invoice; returns the invoice id. */
internal class RecordQuickSale(
    private val request: QuickSaleRequest,
    private val sellerId: Int
) : suspend () -> Int {
    override suspend fun invoke(): Int {
        val purchaseId = Purchases.insert {
            it[supplierId] = request.supplierId
            it[dateTime] = System.currentTimeMillis()
            it[totalAmount] = request.costPrice
            it[userId] = sellerId
        }[Purchases.id]
        val stockItemId = StockItems.insert {
            it[productId] = request.productId
            it[StockItems.purchaseId] = purchaseId
            it[serialNumber] = request.imei
            it[serialNumber2] = request.imei2
            it[costPrice] = request.costPrice
            it[condition] = request.condition.name
        }[StockItems.id]
        val invoice = Invoice(
            0, "", 0, request.sellingPrice, 0f, request.sellingPrice, request.paymentMethod, sellerId,
            request.customerId, request.customerName
        )
        val invoiceId = insertInvoice(invoice)
        // What is not received now is owed: the rest is recorded as a DEBT payment.
        val rest = request.sellingPrice - request.amountReceived
        val payments = listOf(InvoicePayment(request.paymentMethod, request.amountReceived)) +
            (if (rest > 0) listOf(InvoicePayment(PaymentMethod.DEBT, rest)) else emptyList())
        val item = InvoiceItem(0, invoiceId, request.productId, stockItemId, 1, request.sellingPrice, request.sellingPrice)
        insertInvoiceLines(invoiceId, SaleData(invoice, listOf(item), payments = payments))
        return invoiceId
    }
}
