/*
 * Builds PDFs in memory with the com.lowagie PDF API and returns their bytes: an invoice, a
 * dashboard summary and a transaction list. Each public method hands a body lambda to pdf. pdf
 * attaches a writer, opens the document, writes the store header, runs the body, adds the store
 * notes and closes the document. Tables come from table, which sets a bold header row and then
 * fills cells left to right.
 */
package com.soldavel.mppos.utils

import com.lowagie.text.Document
import com.lowagie.text.Font
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.ProductDefinition
import com.soldavel.mppos.SaleData
import com.soldavel.mppos.StoreInfo
import com.soldavel.mppos.formatDateTime
import java.io.ByteArrayOutputStream

object PdfGenerator {
    /**
     * products and serials are lookups keyed by product id and stock item id; a missing product
     * prints as #id, and a missing serial prints as an empty cell.
     */
    fun generateInvoicePdf(
        saleData: SaleData,
        products: Map<Int, ProductDefinition>,
        serials: Map<Int, String>,
        storeInfo: StoreInfo
    ): ByteArray = pdf(storeInfo) {
        val inv = saleData.invoice
        add(Paragraph("Invoice ${inv.invoiceNumber}", Font(Font.HELVETICA, 14f, Font.BOLD)))
        add(Paragraph("Date: ${formatDateTime(inv.dateTime)}"))
        add(Paragraph("Customer: ${inv.customerName ?: "-"}"))
        // A paragraph holding one space serves as a blank line.
        add(Paragraph(" "))
        add(table(listOf("Product", "Serial", "Qty", "Unit price", "Total"), saleData.items.map { item ->
            listOf(
                products[item.productId]?.name ?: "#${item.productId}",
                item.stockItemId?.let { serials[it] } ?: "",
                "${item.quantity}", "${item.unitPrice}", "${item.totalPrice}"
            )
        }))
        add(Paragraph("Total: ${inv.totalAmount}"))
        add(Paragraph("Discount: ${inv.discount}"))
        add(Paragraph("Final amount: ${inv.finalAmount}", Font(Font.HELVETICA, 12f, Font.BOLD)))
        // One line per payment, so a sale split into cash and DEBT shows both parts.
        saleData.payments.forEach { add(Paragraph("Paid ${it.method.name}: ${it.amount}")) }
        saleData.cheques.forEach {
            add(Paragraph("Cheque ${it.chequeNumber}: ${it.amount}, due ${formatDateTime(it.dueDate)}, ${it.status.name}"))
        }
    }

    /** The period's metrics and sales breakdown, as on the Excel sheet. */
    fun generateDashboardPdf(report: DashboardReport, period: String, storeInfo: StoreInfo): ByteArray = pdf(storeInfo) {
        add(Paragraph("Financial Summary ($period)", Font(Font.HELVETICA, 14f, Font.BOLD)))
        add(Paragraph(" "))
        // Net profit is worked out here as gross profit minus expenses: a profit of 500 with
        // expenses of 120 prints 380.
        add(table(listOf("Metric", "Value"), listOf(
            listOf("Total Sales", "${report.totalSales} $"),
            listOf("Total Expenses", "${report.totalExpenses} $"),
            listOf("Gross Profit", "${report.totalProfit} $"),
            listOf("Net Profit", "${report.totalProfit - report.totalExpenses} $"),
            listOf("Invoice Count", "${report.invoiceCount}")
        )))
        add(Paragraph("Sales Breakdown", Font(Font.HELVETICA, 12f, Font.BOLD)))
        add(table(listOf("Method", "Amount"), listOf(
            listOf("Cash", "${report.cashSales} $"),
            listOf("Card", "${report.cardSales} $"),
            listOf("Electronic", "${report.electronicSales} $"),
            listOf("Cheque", "${report.chequeSales} $"),
            listOf("Debt", "${report.debtSales} $")
        )))
    }

    /** One row per transaction, with the Excel sheet's columns. */
    fun generateTransactionsPdf(transactions: List<FinancialTransaction>, storeInfo: StoreInfo): ByteArray = pdf(storeInfo) {
        add(Paragraph("Transactions", Font(Font.HELVETICA, 14f, Font.BOLD)))
        add(Paragraph(" "))
        // Missing values print as N/A for the method, System for the user and General for the
        // recipient.
        add(table(listOf("Type", "Description", "Amount", "Method", "User", "Date", "Recipient"), transactions.map { tx ->
            listOf(
                tx.type.name, tx.description, "${tx.amount}", tx.paymentMethod?.name ?: "N/A", tx.userName ?: "System",
                formatDateTime(tx.dateTime), tx.contactName ?: "General"
            )
        }))
    }

    /** One A4 document: the store's name and contacts on top, then what body adds. */
    private fun pdf(storeInfo: StoreInfo, body: Document.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        val document = Document()
        // The writer must be attached before open so that everything added goes into out.
        PdfWriter.getInstance(document, out)
        document.open()
        document.add(Paragraph(storeInfo.name, Font(Font.HELVETICA, 18f, Font.BOLD)))
        // Only the contact details that are set get a line.
        listOfNotNull(storeInfo.address, storeInfo.phone, storeInfo.email).forEach { document.add(Paragraph(it)) }
        document.add(Paragraph(" "))
        document.body()
        storeInfo.notes?.let { document.add(Paragraph(it)) }
        // close finishes the PDF; the bytes are read from out only after it.
        document.close()
        return out.toByteArray()
    }

    private fun table(header: List<String>, rows: List<List<String>>): PdfPTable {
        val table = PdfPTable(header.size)
        table.widthPercentage = 100f
        header.forEach { table.addCell(Paragraph(it, Font(Font.HELVETICA, 10f, Font.BOLD))) }
        // Rows are flattened into one stream of cells, so each row needs exactly header.size cells
        // or the later cells shift into other columns.
        rows.flatten().forEach { table.addCell(Paragraph(it, Font(Font.HELVETICA, 10f))) }
        return table
    }
}
