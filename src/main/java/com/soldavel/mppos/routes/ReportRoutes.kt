/*
 * Serves six GET report endpoints: the dashboard and the transaction list, each as JSON, PDF or
 * Excel. Every handler first checks the VIEW_REPORTS permission and stops with 403 if it fails. It
 * then reads query parameters and loads data through the private fetch helpers at the bottom,
 * which run inside DatabaseFactory.dbQuery. The JSON variants return the loaded object directly.
 * The PDF and Excel variants pass it to PdfGenerator or ExcelGenerator and send the bytes as an
 * attachment, and the PDF variants also load store settings.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.Permission
import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.StoreSettings
import com.soldavel.mppos.security.checkPermission
import com.soldavel.mppos.utils.ExcelGenerator
import com.soldavel.mppos.utils.PdfGenerator
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import org.jetbrains.exposed.v1.jdbc.selectAll

fun Route.reportRoutes() {
    get("/reports/dashboard") {
        // The status is set before the text body is sent, and return@get ends the handler so no
        // report data is loaded for a caller without the permission.
        if (!checkPermission(call, Permission.VIEW_REPORTS)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@get
        }
        // An absent period becomes "today", and any other string goes unchanged to
        // FetchDashboardReport. A non-numeric userId such as "abc" turns into null, the same as
        // leaving it out.
        val period = call.request.queryParameters["period"] ?: "today"
        val filterUserId = call.request.queryParameters["userId"]?.toIntOrNull()

        val report = fetchDashboardReport(period, filterUserId)
        call.respond(report)
    }

    get("/reports/dashboard/pdf") {
        if (!checkPermission(call, Permission.VIEW_REPORTS)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@get
        }
        val period = call.request.queryParameters["period"] ?: "today"
        val filterUserId = call.request.queryParameters["userId"]?.toIntOrNull()

        val report = fetchDashboardReport(period, filterUserId)

        // Only the PDF output takes store details; the Excel generator receives just the report
        // and the period.
        val storeInfo = fetchStoreInfo()

        val pdfBytes = PdfGenerator.generateDashboardPdf(report, period, storeInfo)

        // The raw period text is placed in the file name, so period=week downloads as
        // report_week.pdf.
        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"report_${period}.pdf\"")
        call.respondBytes(pdfBytes, ContentType.Application.Pdf)
    }

    get("/reports/dashboard/excel") {
        if (!checkPermission(call, Permission.VIEW_REPORTS)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@get
        }
        val period = call.request.queryParameters["period"] ?: "today"
        val filterUserId = call.request.queryParameters["userId"]?.toIntOrNull()

        val report = fetchDashboardReport(period, filterUserId)

        val excelBytes = ExcelGenerator.generateDashboardExcel(report, period)

        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"report_${period}.xlsx\"")
        // This is the standard MIME type for .xlsx workbooks, built by hand here.
        call.respondBytes(excelBytes, ContentType("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
    }

    get("/reports/transactions") {
        if (!checkPermission(call, Permission.VIEW_REPORTS)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@get
        }
        // Missing or unparseable bounds fall back to 0 and Long.MAX_VALUE, which leaves that side
        // of the range open. For example, startDate=1000 alone passes the range
        // 1000..Long.MAX_VALUE.
        val startDate = call.request.queryParameters["startDate"]?.toLongOrNull() ?: 0L
        val endDate = call.request.queryParameters["endDate"]?.toLongOrNull() ?: Long.MAX_VALUE
        val filterUserId = call.request.queryParameters["userId"]?.toIntOrNull()

        val transactions = fetchTransactions(startDate, endDate, filterUserId)
        call.respond(transactions)
    }

    get("/reports/transactions/pdf") {
        if (!checkPermission(call, Permission.VIEW_REPORTS)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@get
        }
        val startDate = call.request.queryParameters["startDate"]?.toLongOrNull() ?: 0L
        val endDate = call.request.queryParameters["endDate"]?.toLongOrNull() ?: Long.MAX_VALUE
        val filterUserId = call.request.queryParameters["userId"]?.toIntOrNull()

        val transactions = fetchTransactions(startDate, endDate, filterUserId)

        val storeInfo = fetchStoreInfo()

        val pdfBytes = PdfGenerator.generateTransactionsPdf(transactions, storeInfo)

        // The file name is fixed and does not show the date range or the user filter.
        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"transactions.pdf\"")
        call.respondBytes(pdfBytes, ContentType.Application.Pdf)
    }

    get("/reports/transactions/excel") {
        if (!checkPermission(call, Permission.VIEW_REPORTS)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("Permission Denied")
            return@get
        }
        val startDate = call.request.queryParameters["startDate"]?.toLongOrNull() ?: 0L
        val endDate = call.request.queryParameters["endDate"]?.toLongOrNull() ?: Long.MAX_VALUE
        val filterUserId = call.request.queryParameters["userId"]?.toIntOrNull()

        val transactions = fetchTransactions(startDate, endDate, filterUserId)

        val excelBytes = ExcelGenerator.generateTransactionsExcel(transactions)

        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"transactions.xlsx\"")
        call.respondBytes(excelBytes, ContentType("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
    }
}

/**
 * Returns the shop details printed on PDF headers, taken from the first StoreSettings row.
 */
private suspend fun fetchStoreInfo(): StoreInfo {
    return DatabaseFactory.dbQuery {
        // Every row is mapped and then only the first is kept. If the table is empty, a StoreInfo
        // with only a name is returned, so PDF generation does not fail for lack of settings.
        StoreSettings.selectAll().map {
            StoreInfo(
                it[StoreSettings.name],
                it[StoreSettings.phone],
                it[StoreSettings.address],
                it[StoreSettings.email],
                it[StoreSettings.logoUrl],
                it[StoreSettings.notes]
            )
        }.firstOrNull() ?: StoreInfo(name = "EasyMP POS")
    }
}

/**
 * Builds a FetchDashboardReport from the request values and runs it through
 * DatabaseFactory.dbQuery, which returns its DashboardReport.
 */
private suspend fun fetchDashboardReport(period: String, filterUserId: Int?): DashboardReport {
    return DatabaseFactory.dbQuery(FetchDashboardReport(period, filterUserId))
}

/**
 * Passes the already-defaulted bounds and the optional user id to FetchTransactions, and returns
 * the resulting list through DatabaseFactory.dbQuery.
 */
private suspend fun fetchTransactions(startDate: Long, endDate: Long, filterUserId: Int?): List<FinancialTransaction> {
    return DatabaseFactory.dbQuery(FetchTransactions(startDate, endDate, filterUserId))
}
