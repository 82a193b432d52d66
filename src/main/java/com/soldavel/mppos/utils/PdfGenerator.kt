package com.soldavel.mppos.utils

import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.StoreInfo

object PdfGenerator {
    fun generateInvoicePdf(
        saleData: SaleData,
        products: Map<Int, ProductDefinition>,
        serials: Map<Int, String>,
        storeInfo: StoreInfo
    ): ByteArray = TODO("printed invoice")

    fun generateDashboardPdf(report: DashboardReport, period: String, storeInfo: StoreInfo): ByteArray =
        TODO("dashboard PDF")

    fun generateTransactionsPdf(transactions: List<FinancialTransaction>, storeInfo: StoreInfo): ByteArray =
        TODO("transactions PDF")
}
