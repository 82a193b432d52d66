package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * One serialized unit in stock; serialNumber is the IMEI, serialNumber2 the second one if any.
 */
@Serializable
data class StockItem(
    val id: Int,
    val productId: Int,
    val purchaseId: Int? = null,
    val serialNumber: String,
    val serialNumber2: String? = null,
    val costPrice: Float,
    val condition: ItemCondition = ItemCondition.NEW,
    val isSold: Boolean = false
)
