package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesInvIdClosure3x1(private val data: SaleData, private val cheques: List<Cheque>, private val items: List<InvoiceItem>, private val inv: Invoice) : suspend () -> Int {
    override suspend fun invoke(): Int = TODO("sales")
}
