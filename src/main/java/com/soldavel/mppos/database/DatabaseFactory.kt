/*
 * Owns the connection to the H2 database named by POS_DB_URL and the transactions that run on it.
 * init registers the connection, creates missing tables and seeds an admin when no user exists.
 * dbQuery runs suspending work inside a transaction on the IO dispatcher. createBackup and
 * restoreDatabaseFromZip move the database to and from zip files. init must run before any of the
 * others, because they use the connection that Database.connect registers.
 */
package com.soldavel.mppos.database

import com.soldavel.mppos.Permission
import com.soldavel.mppos.database.tables.Cheques
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.Expenses
import com.soldavel.mppos.database.tables.InvoiceItems
import com.soldavel.mppos.database.tables.InvoiceLogs
import com.soldavel.mppos.database.tables.InvoicePayments
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Products
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.Returns
import com.soldavel.mppos.database.tables.StockItems
import com.soldavel.mppos.database.tables.StoreSettings
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.security.sha256Hex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.h2.tools.Restore
import org.jetbrains.exposed.v1.core.VarCharColumnType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.suspendTransaction
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.io.File
import java.sql.DriverManager

object DatabaseFactory {
    /**
     * The default is a relative path, resolved against the server's working directory.
     */
    val dbUrl: String = System.getenv("POS_DB_URL") ?: "jdbc:h2:./data/pos"

    /** The database file's base path (no .mv.db), from a file URL such as jdbc:h2:./data/pos;OPTION=x. */
    val dbFile: File get() = File(dbUrl.removePrefix("jdbc:h2:").substringBefore(';').removePrefix("file:"))

    fun init() {
        Database.connect(dbUrl, driver = "org.h2.Driver")
        transaction {
            // SchemaUtils.create only adds tables that do not exist yet, so a restart keeps
            // existing data.
            SchemaUtils.create(
                StoreSettings, Users, Contacts, Products, Purchases, StockItems, Invoices,
                InvoiceItems, InvoicePayments, Cheques, InvoiceLogs, Returns, Expenses
            )
            // Seeding happens only while Users is empty, so POS_ADMIN_PASSWORD counts only on the
            // first start; changing it later leaves the stored hash as it is.
            if (Users.selectAll().empty()) {
                Users.insert {
                    it[username] = "admin"
                    it[passwordHash] = sha256Hex(System.getenv("POS_ADMIN_PASSWORD") ?: "admin")
                    // Stores every Permission name comma-joined, the form that login splits back
                    // into a list.
                    it[permissions] = Permission.entries.joinToString(",") { p -> p.name }
                }
            }
        }
    }

    /**
     * Dispatchers.IO keeps blocking JDBC work off the request threads; all queries in block share
     * one transaction and are rolled back together if it throws.
     */
    suspend fun <T> dbQuery(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { suspendTransaction { block() } }

    /** H2's own BACKUP of the live database into the zip file zipName. */
    fun createBackup(zipName: String) {
        transaction {
            // The file name is passed as a bound parameter rather than being spliced into the SQL
            // text.
            exec("BACKUP TO ?", listOf(VarCharColumnType() to zipName))
        }
    }

    /**
     * Closes the live database, unpacks the zip over its files with H2's Restore tool; the next
     * transaction opens the restored database.
     */
    fun restoreDatabaseFromZip(zip: File) {
        // SHUTDOWN closes the open database so Restore can overwrite its files.
        DriverManager.getConnection(dbUrl).use { it.createStatement().execute("SHUTDOWN") }
        val file = dbFile.absoluteFile
        // Restore gets the directory and base name from dbFile, e.g. ./data/pos gives directory
        // ./data and database name pos.
        Restore.execute(zip.absolutePath, file.parent, file.name)
    }
}
