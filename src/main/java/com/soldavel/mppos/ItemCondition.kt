package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * Condition of a stock item; stored by name.
 */
@Serializable
enum class ItemCondition { NEW, USED }
