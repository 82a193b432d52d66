/*
 * Finds one invoice id from a number, a serial or a customer name, then loads the whole sale with
 * fetchFullInvoiceData.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.SaleData
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inSubQuery
import org.jetbrains.exposed.v1.core.like
import org.jetbrains.exposed.v1.core.or
import org.jetbrains.exposed.v1.jdbc.select

/**
 * The first parameter given decides the search: exact invoice number, a serial on the invoice, or the
 * newest invoice whose customer name contains the text. Nothing given or nothing found gives null.
 */
internal class SearchInvoice(
    private val invoiceNum: String?,
    private val serialNum: String?,
    private val customerName: String?
) : suspend () -> SaleData? {
    override suspend fun invoke(): SaleData? {
        val id = when {
            // Exact match; there is no ordering, so when several invoices share a number, any one
            // of them may be taken.
            invoiceNum != null -> Invoices.select(Invoices.id).where { Invoices.invoiceNumber eq invoiceNum }
                .firstOrNull()?.get(Invoices.id)
            serialNum != null -> {
                // Matches either serial column of a stock item; if that item appears on several
                // invoices, the highest invoice id wins.
                val stock = StockItems.select(StockItems.id)
                    .where { (StockItems.serialNumber eq serialNum) or (StockItems.serialNumber2 eq serialNum) }
                InvoiceItems.select(InvoiceItems.invoiceId).where { InvoiceItems.stockItemId inSubQuery stock }
                    .orderBy(InvoiceItems.invoiceId, SortOrder.DESC).firstOrNull()?.get(InvoiceItems.invoiceId)
            }
            // The left join keeps invoices without a contact. The text is matched inside the typed
            // customer name or the contact's name, and a % or _ in it acts as a LIKE wildcard.
            customerName != null -> Invoices.join(Contacts, JoinType.LEFT, Invoices.contactId, Contacts.id)
                .select(Invoices.id)
                .where { (Invoices.customerName like "%$customerName%") or (Contacts.name like "%$customerName%") }
                .orderBy(Invoices.id, SortOrder.DESC).firstOrNull()?.get(Invoices.id)
            else -> null
        }
        // A null id skips the load and returns null.
        return id?.let { fetchFullInvoiceData(it) }
    }
}
