/*
 * Shared writing steps for sales: insertInvoice creates the invoice row, insertInvoiceLines adds
 * its items, cheques and payments, setSold switches stock items between sold and unsold, and
 * notifyIfLowStock warns connected clients. Callers run insertInvoice first, since every line
 * needs the invoice id it returns.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.Invoice
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.SocketMessage
import com.soldavel.mppos.SocketMessageType
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Products
import com.soldavel.mppos.database.tables.StockItems
import com.soldavel.mppos.utils.ConnectionManager
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

// Helpers of the sales closures; each expects to run inside an open database transaction.

/** Unique, increasing and readable: 1000 + the invoice's id. */
internal fun generatedInvoiceNumber(invoiceId: Int): String = (1000 + invoiceId).toString()

/**
 * Sets every column except the id, so insertInvoice and UpdateInvoice write the same fields;
 * paymentMethod is stored by its enum name.
 */
internal fun fillInvoice(row: UpdateBuilder<*>, inv: Invoice) {
    row[Invoices.invoiceNumber] = inv.invoiceNumber
    row[Invoices.dateTime] = inv.dateTime
    row[Invoices.totalAmount] = inv.totalAmount
    row[Invoices.discount] = inv.discount
    row[Invoices.finalAmount] = inv.finalAmount
    row[Invoices.paymentMethod] = inv.paymentMethod.name
    row[Invoices.sellerId] = inv.sellerId
    row[Invoices.contactId] = inv.contactId
    row[Invoices.customerName] = inv.customerName
    row[Invoices.isEdited] = inv.isEdited
}

/** Inserts a new invoice stamped with the server's time; a blank number gets the generated one. */
internal fun insertInvoice(inv: Invoice): Int {
    val id = Invoices.insert { fillInvoice(it, inv.copy(dateTime = System.currentTimeMillis())) }[Invoices.id]
    // The number needs the id, which exists only after the insert, so a second update writes it:
    // id 5 becomes 1005.
    if (inv.invoiceNumber.isBlank()) {
        Invoices.update({ Invoices.id eq id }) { it[invoiceNumber] = generatedInvoiceNumber(id) }
    }
    return id
}

/** Writes the items (their stock items marked sold), cheques and payments of an invoice. */
internal fun insertInvoiceLines(invoiceId: Int, data: SaleData) {
    data.items.forEach { item ->
        InvoiceItems.insert {
            it[InvoiceItems.invoiceId] = invoiceId
            it[productId] = item.productId
            it[stockItemId] = item.stockItemId
            it[quantity] = item.quantity
            it[unitPrice] = item.unitPrice
            it[totalPrice] = item.totalPrice
        }
    }
    // Items with a null stockItemId are skipped; the rest are marked sold in one update.
    setSold(data.items.mapNotNull { it.stockItemId }, true)
    data.cheques.forEach { cheque ->
        Cheques.insert {
            it[chequeNumber] = cheque.chequeNumber
            it[bankId] = cheque.bankId
            it[amount] = cheque.amount
            it[dueDate] = cheque.dueDate
            it[status] = cheque.status.name
            it[type] = cheque.type.name
            // A cheque without its own contact takes the invoice's contact.
            it[contactId] = cheque.contactId ?: data.invoice.contactId
            it[Cheques.invoiceId] = invoiceId
            it[notes] = cheque.notes
        }
    }
    data.payments.forEach { payment ->
        InvoicePayments.insert {
            it[InvoicePayments.invoiceId] = invoiceId
            it[method] = payment.method.name
            it[amount] = payment.amount
        }
    }
}

/**
 * One UPDATE covers all the ids; an empty list sends no statement.
 */
internal fun setSold(stockItemIds: List<Int>, sold: Boolean) {
    if (stockItemIds.isNotEmpty()) StockItems.update({ StockItems.id inList stockItemIds }) { it[isSold] = sold }
}

/** Sends a NOTIFICATION when a product with a threshold has that many unsold stock items or fewer. */
internal suspend fun notifyIfLowStock(productId: Int) {
    // An unknown product id ends the check with no notification.
    val product = Products.selectAll().where { Products.id eq productId }.singleOrNull() ?: return
    val threshold = product[Products.lowStockThreshold]
    // A threshold of zero or less turns the warning off.
    if (threshold <= 0) return
    val left = StockItems.selectAll().where { (StockItems.productId eq productId) and (StockItems.isSold eq false) }.count()
    // Example: a threshold of 3 warns when 3 or fewer unsold items remain, not with 4. The warning
    // is sent again on every call that finds the stock this low.
    if (left <= threshold) {
        val name = product[Products.name]
        // Goes to every open WebSocket session through ConnectionManager.
        ConnectionManager.broadcast(
            SocketMessage(SocketMessageType.NOTIFICATION, payload = "$name: $left left in stock", title = "Low stock: $name")
        )
    }
}
