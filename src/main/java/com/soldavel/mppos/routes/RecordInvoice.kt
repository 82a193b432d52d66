package com.soldavel.mppos.routes

import com.soldavel.mppos.Cheque
import com.soldavel.mppos.Invoice
import com.soldavel.mppos.InvoiceItem
import com.soldavel.mppos.SaleData

/** Stores the invoice as sent, with its items, cheques and payments; returns the new id. */
internal class RecordInvoice(
    private val data: SaleData,
    private val cheques: List<Cheque>,
    private val items: List<InvoiceItem>,
    private val inv: Invoice
) : suspend () -> Int {
    override suspend fun invoke(): Int {
        val id = insertInvoice(inv)
        insertInvoiceLines(id, data.copy(invoice = inv, items = items, cheques = cheques))
        return id
    }
}
