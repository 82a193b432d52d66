package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesInvoicesClosure6x1() : suspend () -> List<Invoice> {
    override suspend fun invoke(): List<Invoice> = TODO("sales")
}
