/*
 * Builds one ledger of sales, returns, purchases and expenses for a time range, optionally for one
 * user. Users, contacts and invoice numbers are loaded into maps first, then the rows helper
 * applies the same date and user filter to each of the four tables. Each row becomes a
 * FinancialTransaction, and the four lists are merged and sorted newest first. An id that is
 * missing from a map gives a null name. It runs in the caller's transaction.
 */
package com.soldavel.mppos.routes

import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.FinancialTransactionType
import com.soldavel.mppos.PaymentMethod
import com.soldavel.mppos.database.tables.Contacts
import com.soldavel.mppos.database.tables.Expenses
import com.soldavel.mppos.database.tables.Invoices
import com.soldavel.mppos.database.tables.Purchases
import com.soldavel.mppos.database.tables.Returns
import com.soldavel.mppos.database.tables.Users
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.between
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.Query
import org.jetbrains.exposed.v1.jdbc.andWhere
import org.jetbrains.exposed.v1.jdbc.selectAll

/** Sales, returns, purchases and expenses between the two dates (inclusive), newest first. */
internal class FetchTransactions(
    private val startDate: Long,
    private val endDate: Long,
    private val filterUserId: Int?
) : suspend () -> List<FinancialTransaction> {
    override suspend fun invoke(): List<FinancialTransaction> {
        // These maps cover whole tables, not just the range, so every row resolves its names
        // without another query.
        val users = Users.selectAll().associate { it[Users.id] to it[Users.username] }
        val contacts = Contacts.selectAll().associate { it[Contacts.id] to it[Contacts.name] }
        val numbers = Invoices.selectAll().associate { it[Invoices.id] to it[Invoices.invoiceNumber] }
        // between includes both ends; the user column is the seller for invoices and the recording
        // user for the other tables.
        fun rows(table: Table, time: Column<Long>, user: Column<Int>): Query = table.selectAll()
            .where { time.between(startDate, endDate) }
            .apply { filterUserId?.let { id -> andWhere { user eq id } } }

        // Uses the invoice's own customerName when set, else the contact's name, else null; an
        // unknown stored method name makes PaymentMethod.valueOf throw.
        val sales = rows(Invoices, Invoices.dateTime, Invoices.sellerId).map {
            FinancialTransaction(
                FinancialTransactionType.SALE, it[Invoices.finalAmount], it[Invoices.dateTime],
                "Invoice ${it[Invoices.invoiceNumber]}", it[Invoices.id],
                it[Invoices.customerName] ?: contacts[it[Invoices.contactId]], users[it[Invoices.sellerId]],
                PaymentMethod.valueOf(it[Invoices.paymentMethod])
            )
        }
        // With invoice number 12 and reason "damaged" the text is "Return on invoice 12: damaged";
        // with no reason there is no suffix. Returns have no contact or method, so userName is
        // passed by name.
        val returns = rows(Returns, Returns.dateTime, Returns.userId).map {
            FinancialTransaction(
                FinancialTransactionType.RETURN, it[Returns.amount], it[Returns.dateTime],
                "Return on invoice ${numbers[it[Returns.invoiceId]]}" + (it[Returns.reason]?.let { reason -> ": $reason" } ?: ""),
                it[Returns.invoiceId], userName = users[it[Returns.userId]]
            )
        }
        // Purchases carry no payment method; the text uses the purchase id.
        val purchases = rows(Purchases, Purchases.dateTime, Purchases.userId).map {
            FinancialTransaction(
                FinancialTransactionType.PURCHASE, it[Purchases.totalAmount], it[Purchases.dateTime],
                "Purchase ${it[Purchases.id]}", it[Purchases.id], contacts[it[Purchases.supplierId]], users[it[Purchases.userId]]
            )
        }
        val expenses = rows(Expenses, Expenses.dateTime, Expenses.userId).map {
            FinancialTransaction(
                FinancialTransactionType.EXPENSE, it[Expenses.amount], it[Expenses.dateTime], it[Expenses.description],
                it[Expenses.id], contacts[it[Expenses.contactId]], users[it[Expenses.userId]],
                PaymentMethod.valueOf(it[Expenses.paymentMethod])
            )
        }
        // sortedByDescending is stable, so rows with the same time keep the order sales, returns,
        // purchases, expenses.
        return (sales + returns + purchases + expenses).sortedByDescending { it.dateTime }
    }
}
