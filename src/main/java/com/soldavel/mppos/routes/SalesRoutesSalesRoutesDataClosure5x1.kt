package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesDataClosure5x1(private val invoiceNum: String?, private val serialNum: String?, private val customerName: String?) : suspend () -> SaleData? {
    override suspend fun invoke(): SaleData? = TODO("sales")
}
