package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesFinalIdClosure2x1(private val request: QuickSaleRequest, private val sellerId: Int) : suspend () -> Int {
    override suspend fun invoke(): Int = TODO("sales")
}
