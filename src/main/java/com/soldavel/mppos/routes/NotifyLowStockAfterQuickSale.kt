/*
 * Runs the low-stock check for the one product a quick sale sold.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.QuickSaleRequest

internal class NotifyLowStockAfterQuickSale(private val request: QuickSaleRequest) : suspend () -> Unit {
    override suspend fun invoke() = notifyIfLowStock(request.productId)
}
