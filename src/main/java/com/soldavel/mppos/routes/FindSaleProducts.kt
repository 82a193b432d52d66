/*
 * Loads, in one inList query, the products used by a sale's items and maps each product id to a
 * ProductDefinition. A product used on several items appears once, and an id with no product row
 * has no entry. It runs in the caller's transaction.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.database.tables.Products
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.selectAll

/** The products of the sale's items, by id. */
internal class FindSaleProducts(private val saleData: SaleData) : suspend () -> Map<Int, ProductDefinition> {
    override suspend fun invoke(): Map<Int, ProductDefinition> =
        Products.selectAll().where { Products.id inList saleData.items.map { it.productId } }.associate {
            // Barcodes are split on commas with blank pieces dropped, so "123,,456" gives [123,
            // 456] and the default "" gives an empty list.
            it[Products.id] to ProductDefinition(
                id = it[Products.id],
                name = it[Products.name],
                barcodes = it[Products.barcodes].split(",").filter { code -> code.isNotBlank() },
                brand = it[Products.brand],
                model = it[Products.model],
                categoryId = it[Products.categoryId],
                isSerialized = it[Products.isSerialized],
                isActive = it[Products.isActive],
                lowStockThreshold = it[Products.lowStockThreshold]
            )
        }
}
