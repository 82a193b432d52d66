/*
 * Exposed definitions of the store's tables; DatabaseFactory.init creates them and the route
 * classes read them. Rows refer to each other through plain integer columns, so a missing target
 * shows up as a failed lookup, such as a null name in FetchTransactions' maps. Money is held as
 * Float.
 */
package com.soldavel.mppos.database.tables

import org.jetbrains.exposed.v1.core.Table

// Every table has an auto-increment Int id; enums are stored by name, times as epoch millis.

object StoreSettings : Table() {
    val id = integer("id").autoIncrement()
    /**
     * Name is the only non-null column, matching StoreInfo, where only the name is required.
     */
    val name = varchar("name", 255)
    val phone = varchar("phone", 255).nullable()
    val address = text("address").nullable()
    val email = varchar("email", 255).nullable()
    val logoUrl = text("logo_url").nullable()
    val notes = text("notes").nullable()
    override val primaryKey = PrimaryKey(id)
}

object Users : Table() {
    val id = integer("id").autoIncrement()
    /**
     * The unique index stops a second user from having the same username, so login's singleOrNull
     * finds at most one row.
     */
    val username = varchar("username", 100).uniqueIndex()
    /**
     * 64 characters holds a SHA-256 digest in hex: 32 bytes, 2 characters each.
     */
    val passwordHash = varchar("password_hash", 64)
    val permissions = text("permissions") // comma-separated Permission names
    override val primaryKey = PrimaryKey(id)
}

object Contacts : Table() {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    val phone = varchar("phone", 50).nullable()
    val openingBalance = float("opening_balance").default(0f)
    override val primaryKey = PrimaryKey(id)
}

object Products : Table() {
    val id = integer("id").autoIncrement()
    val name = varchar("name", 255)
    /**
     * The empty default means no barcodes; FindSaleProducts drops blank pieces, so it reads as an
     * empty list.
     */
    val barcodes = text("barcodes").default("") // comma-joined
    val brand = varchar("brand", 255).nullable()
    val model = varchar("model", 255).nullable()
    val categoryId = integer("category_id").nullable()
    val isSerialized = bool("is_serialized").default(true)
    val isActive = bool("is_active").default(true)
    val lowStockThreshold = integer("low_stock_threshold").default(0)
    override val primaryKey = PrimaryKey(id)
}

object Purchases : Table() {
    val id = integer("id").autoIncrement()
    /**
     * Holds a Contacts id; FetchTransactions resolves it to the supplier's name.
     */
    val supplierId = integer("supplier_id")
    val dateTime = long("date_time")
    val totalAmount = float("total_amount")
    val userId = integer("user_id")
    override val primaryKey = PrimaryKey(id)
}

object StockItems : Table() {
    val id = integer("id").autoIncrement()
    val productId = integer("product_id")
    val purchaseId = integer("purchase_id").nullable()
    val serialNumber = varchar("serial_number", 100)
    /**
     * When set, FindSaleSerials joins it after serialNumber with " / ".
     */
    val serialNumber2 = varchar("serial_number2", 100).nullable()
    val costPrice = float("cost_price")
    /**
     * Read back with ItemCondition.valueOf, so text that is not an ItemCondition name throws
     * there.
     */
    val condition = varchar("condition", 20).default("NEW")
    val isSold = bool("is_sold").default(false)
    override val primaryKey = PrimaryKey(id)
}

object Invoices : Table() {
    val id = integer("id").autoIncrement()
    val invoiceNumber = varchar("invoice_number", 50)
    val dateTime = long("date_time")
    val totalAmount = float("total_amount")
    val discount = float("discount")
    val finalAmount = float("final_amount")
    /**
     * Read back with PaymentMethod.valueOf in FetchTransactions; the per-method split lives in
     * InvoicePayments.
     */
    val paymentMethod = varchar("payment_method", 20)
    /**
     * Holds a Users id; the dashboard and transaction reports filter on it when a user is given.
     */
    val sellerId = integer("seller_id")
    val contactId = integer("contact_id").nullable()
    /**
     * FetchTransactions shows this name before the contact's name.
     */
    val customerName = varchar("customer_name", 255).nullable()
    val isEdited = bool("is_edited").default(false)
    override val primaryKey = PrimaryKey(id)
}

object InvoiceItems : Table() {
    val id = integer("id").autoIncrement()
    val invoiceId = integer("invoice_id")
    val productId = integer("product_id")
    /**
     * Null for a line with no serialized unit; the dashboard skips such lines, so they add no
     * cost.
     */
    val stockItemId = integer("stock_item_id").nullable()
    val quantity = integer("quantity")
    val unitPrice = float("unit_price")
    val totalPrice = float("total_price")
    override val primaryKey = PrimaryKey(id)
}

/**
 * One row per payment part, so an invoice can have several rows; the dashboard sums them by
 * method.
 */
object InvoicePayments : Table() {
    val id = integer("id").autoIncrement()
    val invoiceId = integer("invoice_id")
    val method = varchar("method", 20)
    val amount = float("amount")
    override val primaryKey = PrimaryKey(id)
}

object Cheques : Table() {
    val id = integer("id").autoIncrement()
    val chequeNumber = varchar("cheque_number", 100)
    val bankId = integer("bank_id")
    val amount = float("amount")
    val dueDate = long("due_date")
    val status = varchar("status", 20)
    val type = varchar("type", 20)
    val contactId = integer("contact_id").nullable()
    val invoiceId = integer("invoice_id").nullable()
    val notes = text("notes").nullable()
    override val primaryKey = PrimaryKey(id)
}

object InvoiceLogs : Table() {
    val id = integer("id").autoIncrement()
    val invoiceId = integer("invoice_id")
    val userId = integer("user_id")
    val changeDescription = text("change_description")
    val dateTime = long("date_time")
    override val primaryKey = PrimaryKey(id)
}

object Returns : Table() {
    val id = integer("id").autoIncrement()
    val invoiceId = integer("invoice_id")
    /**
     * Holds an InvoiceItems id; the dashboard follows it to the returned unit's cost.
     */
    val invoiceItemId = integer("invoice_item_id")
    /**
     * Subtracted from the period's sales total on the dashboard.
     */
    val amount = float("amount")
    val userId = integer("user_id")
    val dateTime = long("date_time")
    val reason = text("reason").nullable()
    override val primaryKey = PrimaryKey(id)
}

object Expenses : Table() {
    val id = integer("id").autoIncrement()
    val amount = float("amount")
    val categoryId = integer("category_id")
    val dateTime = long("date_time")
    val description = text("description")
    /**
     * Read back with PaymentMethod.valueOf in FetchTransactions.
     */
    val paymentMethod = varchar("payment_method", 20)
    val userId = integer("user_id")
    val contactId = integer("contact_id").nullable()
    override val primaryKey = PrimaryKey(id)
}
