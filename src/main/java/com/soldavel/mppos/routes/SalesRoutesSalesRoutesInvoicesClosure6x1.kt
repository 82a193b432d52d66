package com.soldavel.mppos.routes

import com.soldavel.mppos.Invoice

/** The newest invoices, at most twenty. */
internal class SalesRoutesSalesRoutesInvoicesClosure6x1 : suspend () -> List<Invoice> {
    override suspend fun invoke(): List<Invoice> =
        SalesRoutesSalesRoutesInvoicesClosure4x1(20, 0).invoke().map { fetchFullInvoiceData(it)!!.invoice }
}
