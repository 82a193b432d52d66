package com.soldavel.mppos.routes

import com.soldavel.mppos.*

internal class ReportRoutesFetchDashboardReportClosure2(private val period: String, private val filterUserId: Int?) : suspend () -> DashboardReport {
    override suspend fun invoke(): DashboardReport = TODO("reports")
}
