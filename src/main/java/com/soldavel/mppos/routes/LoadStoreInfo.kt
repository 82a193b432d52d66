/*
 * Reads at most one store settings row and maps its six columns into a StoreInfo; if the table is
 * empty it returns a StoreInfo holding only the default name.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.database.tables.StoreSettings
import org.jetbrains.exposed.v1.jdbc.selectAll

internal class LoadStoreInfo : suspend () -> StoreInfo {
    override suspend fun invoke(): StoreInfo {
        return StoreSettings.selectAll().limit(1).map {
            StoreInfo(it[StoreSettings.name], it[StoreSettings.phone], it[StoreSettings.address], it[StoreSettings.email], it[StoreSettings.logoUrl], it[StoreSettings.notes])
        }.firstOrNull() ?: StoreInfo("EasyMP POS")
    }
}
