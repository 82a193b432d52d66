package com.soldavel.mppos

import kotlinx.serialization.Serializable

/**
 * COMMAND carries a refresh or reload word; NOTIFICATION an alert for people.
 */
@Serializable
enum class SocketMessageType { COMMAND, NOTIFICATION }
