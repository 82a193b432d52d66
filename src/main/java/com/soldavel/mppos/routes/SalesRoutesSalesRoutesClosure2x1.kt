package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesClosure2x1(private val request: QuickSaleRequest) : suspend () -> Unit {
    override suspend fun invoke(): Unit = TODO("sales")
}
