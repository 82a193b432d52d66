package com.soldavel.mppos.routes

import com.soldavel.mppos.SaleData
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.selectAll

/** The serial number(s) of the sale's stock items, by stock item id; two serials are joined by " / ". */
internal class FindSaleSerials(private val saleData: SaleData) : suspend () -> Map<Int, String> {
    override suspend fun invoke(): Map<Int, String> =
        StockItems.selectAll().where { StockItems.id inList saleData.items.mapNotNull { it.stockItemId } }.associate {
            // e.g. "A / B"; with no second serial only the first is shown.
            it[StockItems.id] to listOfNotNull(it[StockItems.serialNumber], it[StockItems.serialNumber2]).joinToString(" / ")
        }
}
