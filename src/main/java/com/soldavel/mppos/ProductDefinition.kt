package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Serialized with kotlinx.serialization, so every property with a default may be absent from
 * incoming data and takes that default; id and name must always be present.
 */
@Serializable
data class ProductDefinition(
    val id: Int,
    val name: String,                  // e.g., "Signature Latte"
    val barcodes: List<String> = emptyList(),              // لیست بارکدهای محصول
    val brand: String? = null,         // e.g., "Coffee Co"
    val model: String? = null,         // e.g., "v2"

    // Inventory Tracking
    val categoryId: Int? = null,  // لینک به کلاس Category
    val isSerialized: Boolean = true,  // آیا این محصول هر عدد سریال خاص دارد؟
    val isActive: Boolean = true,      // وضعیت محصول

    // Threshold for Stock Alerts (Inventory Planning)
    val lowStockThreshold: Int = 0
)
