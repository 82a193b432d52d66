/*
 * Bundles one purchase with its stock items and optional cheques.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing cheques field becomes an empty list.
 */
@Serializable
data class PurchaseData(
    val purchase: Purchase,
    val items: List<StockItem>,
    val cheques: List<Cheque> = emptyList()
)
