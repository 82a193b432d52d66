package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * How an invoice or a part of it was paid; stored by name.
 */
@Serializable
enum class PaymentMethod { CASH, CARD, ELECTRONIC, CHEQUE, DEBT }
