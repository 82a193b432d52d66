package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesClosure8x1(private val req: ReturnInvoiceRequest, private val userId: Int) : suspend () -> Unit {
    override suspend fun invoke(): Unit = TODO("sales")
}
