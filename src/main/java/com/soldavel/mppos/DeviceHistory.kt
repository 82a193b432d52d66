/*
 * Combines a stock item with its product and warranty status, plus an optional supplier, invoice,
 * customer and replacement links, into one serializable record.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Every property type must be serializable too; when decoding, any missing nullable field takes
 * its null default.
 */
@Serializable
data class DeviceHistory(
    val stockItem: StockItem,
    val product: ProductDefinition,
    val supplier: Contact? = null,
    val invoice: Invoice? = null,
    val customer: Contact? = null,
    val warrantyStatus: String,
    val replacedFrom: StockItem? = null,
    val replacedTo: StockItem? = null
)
