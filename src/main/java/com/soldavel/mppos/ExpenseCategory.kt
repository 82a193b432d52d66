/*
 * Serializable expense category record pairing an integer id with a name.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class ExpenseCategory(
    val id: Int,
    val name: String,
)
