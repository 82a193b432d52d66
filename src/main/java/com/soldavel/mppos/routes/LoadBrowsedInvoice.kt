package com.soldavel.mppos.routes

import com.soldavel.mppos.SaleData

/** The id comes from the browse query in the same request, so its invoice exists. */
internal class LoadBrowsedInvoice(private val id: Int) : suspend () -> SaleData {
    /**
     * !! throws if the invoice disappeared between the browse query and this load.
     */
    override suspend fun invoke(): SaleData = fetchFullInvoiceData(id)!!
}
