/*
 * Passes the id to fetchFullInvoiceData and returns its nullable SaleData result.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.SaleData

internal class FindSaleData(private val id: Int) : suspend () -> SaleData? {
    override suspend fun invoke(): SaleData? = fetchFullInvoiceData(id)
}
