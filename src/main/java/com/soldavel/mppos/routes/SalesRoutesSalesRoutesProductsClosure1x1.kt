package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesProductsClosure1x1(private val saleData: SaleData) : suspend () -> Map<Int, ProductDefinition> {
    override suspend fun invoke(): Map<Int, ProductDefinition> = TODO("sales")
}
