/*
 * Pages invoice ids by descending id, so a higher id counts as newer; limit 20 with offset 40
 * gives the third page of twenty. It runs in the caller's transaction.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.database.tables.Invoices
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.jdbc.select

/** Invoice ids, newest first. */
internal class FindLatestInvoiceIds(private val limit: Int, private val offset: Int) : suspend () -> List<Int> {
    override suspend fun invoke(): List<Int> =
        Invoices.select(Invoices.id).orderBy(Invoices.id, SortOrder.DESC).limit(limit).offset(offset.toLong())
            .map { it[Invoices.id] }
}
