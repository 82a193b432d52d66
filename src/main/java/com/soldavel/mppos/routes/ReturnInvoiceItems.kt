package com.soldavel.mppos.routes

import com.soldavel.mppos.ReturnInvoiceRequest
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.Returns
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/** Returns the named items of one invoice: a Returns row each, its stock item unsold again. */
internal class ReturnInvoiceItems(
    private val req: ReturnInvoiceRequest,
    private val returnedBy: Int
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Filtering by invoice as well keeps items of other invoices out. Duplicate ids match a
        // single row, which the distinct count below accepts.
        val items = InvoiceItems.selectAll()
            .where { (InvoiceItems.id inList req.itemIds) and (InvoiceItems.invoiceId eq req.invoiceId) }.toList()
        // Checked before anything is written, so a foreign item fails the whole return.
        require(items.size == req.itemIds.distinct().size) { "Some items are not on invoice ${req.invoiceId}" }
        // Each Returns row refunds the line's full total price.
        items.forEach { item ->
            Returns.insert {
                it[invoiceId] = req.invoiceId
                it[invoiceItemId] = item[InvoiceItems.id]
                it[amount] = item[InvoiceItems.totalPrice]
                it[userId] = returnedBy
                it[dateTime] = System.currentTimeMillis()
                it[reason] = req.reason
            }
        }
        // Lines without a stock item are skipped; the rest go back to unsold, so they count as in
        // stock again.
        setSold(items.mapNotNull { it[InvoiceItems.stockItemId] }, false)
    }
}
