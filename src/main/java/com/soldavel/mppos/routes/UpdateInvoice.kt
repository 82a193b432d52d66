package com.soldavel.mppos.routes

import com.soldavel.mppos.SaleData
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoiceLogs
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/** Replaces an invoice's fields and lines with those sent, marks it edited and logs the change. */
internal class UpdateInvoice(
    private val data: SaleData,
    private val invoiceId: Int,
    private val editorId: Int
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Locals, so that the tables' own id and userId columns do not shadow them in the lambdas below.
        val id = invoiceId
        val editor = editorId
        // Loaded before the deletes, so the log can compare the old and new final amount and item
        // count.
        val old = fetchFullInvoiceData(id) ?: error("Invoice $id not found")
        // Stock items leave the invoice unsold; those sent are marked sold again by insertInvoiceLines.
        setSold(old.items.mapNotNull { it.stockItemId }, false)
        // Lines, payments and cheques are replaced, not merged; anything not sent is removed.
        InvoiceItems.deleteWhere { InvoiceItems.invoiceId eq id }
        InvoicePayments.deleteWhere { InvoicePayments.invoiceId eq id }
        Cheques.deleteWhere { Cheques.invoiceId eq id }
        // A blank number keeps the old one, so an edit never generates a new number.
        val number = data.invoice.invoiceNumber.ifBlank { old.invoice.invoiceNumber }
        val inv = data.invoice.copy(invoiceNumber = number, isEdited = true)
        // Unlike insertInvoice, this keeps the dateTime that was sent rather than stamping the
        // server's time.
        Invoices.update({ Invoices.id eq id }) { fillInvoice(it, inv) }
        insertInvoiceLines(id, data.copy(invoice = inv))
        InvoiceLogs.insert {
            it[InvoiceLogs.invoiceId] = id
            it[userId] = editor
            it[changeDescription] = "Invoice $number edited: final amount ${old.invoice.finalAmount} -> ${inv.finalAmount}, " +
                "items ${old.items.size} -> ${data.items.size}"
            it[dateTime] = System.currentTimeMillis()
        }
    }
}
