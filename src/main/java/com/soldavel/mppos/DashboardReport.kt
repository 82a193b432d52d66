package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Totals of one period; the five sales fields split the invoices' payments by method.
 */
@Serializable
data class DashboardReport(
    val totalSales: Double,
    val totalExpenses: Double,
    val totalProfit: Double,
    val invoiceCount: Int,
    val cashSales: Double,
    val cardSales: Double,
    val electronicSales: Double,
    val chequeSales: Double,
    val debtSales: Double
)
