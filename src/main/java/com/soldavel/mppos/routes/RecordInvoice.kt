package com.soldavel.mppos.routes

import com.soldavel.mppos.SaleData

/** Stores the invoice as sent, with its items, cheques and payments; returns the new id. */
internal class RecordInvoice(private val data: SaleData) : suspend () -> Int {
    override suspend fun invoke(): Int {
        // The invoice row comes first, because the lines need its generated id.
        val id = insertInvoice(data.invoice)
        insertInvoiceLines(id, data)
        return id
    }
}
