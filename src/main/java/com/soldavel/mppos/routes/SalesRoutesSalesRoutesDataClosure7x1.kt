package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesDataClosure7x1(private val id: Int) : suspend () -> PurchaseData {
    override suspend fun invoke(): PurchaseData = TODO("sales")
}
