package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class ReportRoutesFetchTransactionsClosure2(private val startDate: Long, private val endDate: Long, private val filterUserId: Int?) : suspend () -> List<FinancialTransaction> {
    override suspend fun invoke(): List<FinancialTransaction> = TODO("reports")
}
