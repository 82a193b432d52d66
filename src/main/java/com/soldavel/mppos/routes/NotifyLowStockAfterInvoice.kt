/*
 * Runs the low-stock check once for each distinct product among an invoice's items.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.InvoiceItem

internal class NotifyLowStockAfterInvoice(private val items: List<InvoiceItem>) : suspend () -> Unit {
    override suspend fun invoke() = items.map { it.productId }.distinct().forEach { notifyIfLowStock(it) }
}
