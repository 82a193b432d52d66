package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesClosure9x1(private val data: SaleData, private val invoiceId: Int, private val userId: Int) : suspend () -> Unit {
    override suspend fun invoke(): Unit = TODO("sales")
}
