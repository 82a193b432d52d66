package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class SalesRoutesSalesRoutesClosure3x1(private val items: List<InvoiceItem>) : suspend () -> Unit {
    override suspend fun invoke(): Unit = TODO("sales")
}
