package com.soldavel.mppos.routes

import com.soldavel.mppos.SaleData

internal class SalesRoutesSalesRoutesSaleDataClosure1x1(private val id: Int) : suspend () -> SaleData? {
    override suspend fun invoke(): SaleData? = fetchFullInvoiceData(id)
}
