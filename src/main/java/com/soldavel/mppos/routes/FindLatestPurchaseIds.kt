/*
 * Pages purchase ids by descending id, so a higher id counts as newer; limit 20 with offset 40
 * gives the third page of twenty. It runs in the caller's transaction.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.database.tables.Purchases
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.jdbc.select

/** Purchase ids, newest first. */
internal class FindLatestPurchaseIds(private val limit: Int, private val offset: Int) : suspend () -> List<Int> {
    override suspend fun invoke(): List<Int> =
        Purchases.select(Purchases.id).orderBy(Purchases.id, SortOrder.DESC).limit(limit).offset(offset.toLong())
            .map { it[Purchases.id] }
}
