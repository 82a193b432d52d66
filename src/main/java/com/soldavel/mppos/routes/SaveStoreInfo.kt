/*
 * Saves the store details into StoreSettings as a single-row upsert: the first row the query
 * returns is updated, or a row is inserted when the table is empty. One fill lambda serves both
 * statements, so the insert and the update always set the same six columns.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.database.tables.StoreSettings
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

internal class SaveStoreInfo(
    private val info: StoreInfo
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The first settings row is the store's; it is created by the first update.
        val fill: StoreSettings.(UpdateBuilder<*>) -> Unit = {
            it[name] = info.name
            it[phone] = info.phone
            it[address] = info.address
            it[email] = info.email
            it[logoUrl] = info.logoUrl
            it[notes] = info.notes
        }
        val firstId = StoreSettings.selectAll().limit(1).firstOrNull()?.get(StoreSettings.id)
        if (firstId == null) StoreSettings.insert(fill) else StoreSettings.update({ StoreSettings.id eq firstId }, body = fill)
    }
}
