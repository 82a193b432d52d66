package com.soldavel.mppos.routes

import com.soldavel.mppos.Invoice

/** The newest invoices, at most twenty. */
internal class FindRecentInvoices : suspend () -> List<Invoice> {
    /**
     * The ids were just read, so each is expected to load; !! throws if one is gone.
     */
    override suspend fun invoke(): List<Invoice> =
        FindLatestInvoiceIds(20, 0).invoke().map { fetchFullInvoiceData(it)!!.invoice }
}
