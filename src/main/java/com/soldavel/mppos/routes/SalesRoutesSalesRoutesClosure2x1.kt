package com.soldavel.mppos.routes

import com.soldavel.mppos.QuickSaleRequest

internal class SalesRoutesSalesRoutesClosure2x1(private val request: QuickSaleRequest) : suspend () -> Unit {
    override suspend fun invoke() = notifyIfLowStock(request.productId)
}
