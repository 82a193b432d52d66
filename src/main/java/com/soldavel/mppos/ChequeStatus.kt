package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * State of a cheque; stored by name.
 */
@Serializable
enum class ChequeStatus { PENDING, CLEARED, BOUNCED }
