/*
 * Reads one purchase row and every stock item whose purchaseId is that id, and returns them
 * together as PurchaseData. It runs in the caller's transaction.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ItemCondition
import com.soldavel.mppos.Purchase
import com.soldavel.mppos.PurchaseData
import com.soldavel.mppos.StockItem
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.StockItems
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

/** A purchase with its stock items; the id comes from the browse query, so the purchase exists. */
internal class LoadBrowsedPurchase(private val id: Int) : suspend () -> PurchaseData {
    override suspend fun invoke(): PurchaseData {
        // single throws when no row matches, so the id must exist.
        val row = Purchases.selectAll().where { Purchases.id eq id }.single()
        // A purchase with no stock items gives an empty list.
        val items = StockItems.selectAll().where { StockItems.purchaseId eq id }.map {
            // ItemCondition.valueOf throws on a condition string that is not an ItemCondition
            // name.
            StockItem(
                it[StockItems.id], it[StockItems.productId], it[StockItems.purchaseId], it[StockItems.serialNumber],
                it[StockItems.serialNumber2], it[StockItems.costPrice], ItemCondition.valueOf(it[StockItems.condition]),
                it[StockItems.isSold]
            )
        }
        val purchase = Purchase(
            id, row[Purchases.supplierId], row[Purchases.dateTime], row[Purchases.totalAmount], row[Purchases.userId]
        )
        return PurchaseData(purchase, items)
    }
}
