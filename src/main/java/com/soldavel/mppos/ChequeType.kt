package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Direction of a cheque; stored by name.
 */
@Serializable
enum class ChequeType { INCOMING, OUTGOING }
