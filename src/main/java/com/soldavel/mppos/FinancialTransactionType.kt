package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Kind of a row in the transactions report.
 */
@Serializable
enum class FinancialTransactionType { SALE, RETURN, PURCHASE, EXPENSE }
