/*
 * Serializable message holding a type, a string payload, and an optional title and sender that
 * default to null.
 */
package com.soldavel.mppos

import kotlinx.serialization.Serializable

@Serializable
data class SocketMessage(
    val type: SocketMessageType,
    val payload: String,
    val title: String? = null,
    val sender: String? = null
)
