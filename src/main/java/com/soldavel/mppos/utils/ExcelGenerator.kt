/*
 * Builds .xlsx spreadsheets in memory with Apache POI for three reports: a dashboard summary, a
 * transaction list and a contact's account statement. Each method creates its own workbook with
 * one sheet and fills rows top to bottom, using either a running row index or an offset from the
 * list position. It then writes the workbook to a byte array and closes it. No state is shared
 * between calls.
 */
package com.soldavel.mppos.utils

import com.soldavel.mppos.Contact
import com.soldavel.mppos.DashboardReport
import com.soldavel.mppos.FinancialTransaction
import com.soldavel.mppos.formatDateTime
import java.io.ByteArrayOutputStream
import org.apache.poi.xssf.usermodel.XSSFWorkbook

object ExcelGenerator {
    /**
     * Puts the title at row 0 and leaves row 1 blank. The header is at row 2 and the five metrics
     * at rows 3 to 7, followed by the breakdown title at row 10 and five payment rows at 11 to 15.
     * Amounts here are stored as text with a trailing dollar sign, not as numeric cells.
     */
    fun generateDashboardExcel(report: DashboardReport, period: String): ByteArray {
        val workbook = XSSFWorkbook()
        val sheet = workbook.createSheet("Dashboard Report")

        var rowIdx = 0
        val summaryRow = sheet.createRow(rowIdx++)
        summaryRow.createCell(0).setCellValue("EasyMP POS - Financial Summary")
        rowIdx++

        val header = sheet.createRow(rowIdx)
        header.createCell(0).setCellValue("Metric")
        header.createCell(1).setCellValue("Value")
        rowIdx++

        val metrics = listOf(
            "Total Sales" to "${report.totalSales} $",
            "Total Expenses" to "${report.totalExpenses} $",
            "Gross Profit" to "${report.totalProfit} $",
            "Net Profit" to "${report.totalProfit - report.totalExpenses} $",
            "Invoice Count" to "${report.invoiceCount}"
        )

        // Each pair becomes one row; Net Profit is totalProfit minus totalExpenses, so a profit of
        // 500 and expenses of 120 show as "380 $".
        metrics.forEach { (label, value) ->
            val row = sheet.createRow(rowIdx++)
            row.createCell(0).setCellValue(label)
            row.createCell(1).setCellValue(value)
        }

        // Skipping two rows leaves rows 8 and 9 empty between the metrics and the breakdown title.
        rowIdx += 2
        sheet.createRow(rowIdx++).createCell(0).setCellValue("Sales Breakdown")
        val breakdown = listOf(
            "Cash" to report.cashSales,
            "Card" to report.cardSales,
            "Electronic" to report.electronicSales,
            "Cheque" to report.chequeSales,
            "Debt" to report.debtSales
        )
        breakdown.forEach { (label, value) ->
            val row = sheet.createRow(rowIdx++)
            row.createCell(0).setCellValue(label)
            row.createCell(1).setCellValue("$value $")
        }

        val outputStream = ByteArrayOutputStream()
        workbook.write(outputStream)
        workbook.close()
        return outputStream.toByteArray()
    }

    fun generateTransactionsExcel(transactions: List<FinancialTransaction>): ByteArray {
        val workbook = XSSFWorkbook()
        val sheet = workbook.createSheet("Transactions")

        val header = sheet.createRow(0)
        listOf("Type", "Description", "Amount", "Method", "User", "Date", "Recipient").forEachIndexed { idx, col ->
            header.createCell(idx).setCellValue(col)
        }

        // Transaction i goes to row i + 1 under the header, so an empty list yields a sheet with
        // only the header. Null fields fall back to N/A, System and General, and the amount is
        // written as a numeric cell.
        transactions.forEachIndexed { idx, tx ->
            val row = sheet.createRow(idx + 1)
            row.createCell(0).setCellValue(tx.type.name)
            row.createCell(1).setCellValue(tx.description)
            row.createCell(2).setCellValue(tx.amount.toDouble())
            row.createCell(3).setCellValue(tx.paymentMethod?.name ?: "N/A")
            row.createCell(4).setCellValue(tx.userName ?: "System")
            row.createCell(5).setCellValue(formatDateTime(tx.dateTime))
            row.createCell(6).setCellValue(tx.contactName ?: "General")
        }

        // Only the description and date columns are resized to fit their content.
        sheet.autoSizeColumn(1)
        sheet.autoSizeColumn(5)

        val outputStream = ByteArrayOutputStream()
        workbook.write(outputStream)
        workbook.close()
        return outputStream.toByteArray()
    }

    fun generateContactStatementExcel(contact: Contact, transactions: List<FinancialTransaction>): ByteArray {
        val workbook = XSSFWorkbook()
        val sheet = workbook.createSheet("Account Statement")

        var rowIdx = 0
        // The name and opening balance sit as text in rows 0 and 1. The header follows at row 2,
        // and transactions start at row 3 in list order.
        sheet.createRow(rowIdx++).createCell(0).setCellValue("Account Statement: ${contact.name}")
        sheet.createRow(rowIdx++).createCell(0).setCellValue("Opening Balance: ${contact.openingBalance} $")

        val header = sheet.createRow(rowIdx++)
        listOf("Date", "Description", "Type", "Amount").forEachIndexed { idx, h ->
            header.createCell(idx).setCellValue(h)
        }

        transactions.forEach { tx ->
            val row = sheet.createRow(rowIdx++)
            row.createCell(0).setCellValue(formatDateTime(tx.dateTime))
            row.createCell(1).setCellValue(tx.description)
            row.createCell(2).setCellValue(tx.type.name)
            row.createCell(3).setCellValue(tx.amount.toDouble())
        }

        // Only the date and description columns are resized; type and amount keep the default
        // width.
        sheet.autoSizeColumn(0)
        sheet.autoSizeColumn(1)

        val outputStream = ByteArrayOutputStream()
        workbook.write(outputStream)
        workbook.close()
        return outputStream.toByteArray()
    }
}
