package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesPurchasesClosure7x1(private val limit: Int, private val offset: Int) : suspend () -> List<Int> {
    override suspend fun invoke(): List<Int> = TODO("sales")
}
