package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesSerialsClosure1x1(private val saleData: SaleData) : suspend () -> Map<Int, String> {
    override suspend fun invoke(): Map<Int, String> = TODO("sales")
}
