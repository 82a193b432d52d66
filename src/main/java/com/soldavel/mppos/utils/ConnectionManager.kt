package com.soldavel.mppos.utils

import com.soldavel.mppos.SocketMessage
import com.soldavel.mppos.SocketMessageType
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/** The open /ws sessions; every broadcast goes to all of them. */
object ConnectionManager {
    /**
     * A concurrent set lets sessions be added and removed while a broadcast iterates, without the
     * iteration throwing.
     */
    val sessions: MutableSet<WebSocketSession> = ConcurrentHashMap.newKeySet()

    /**
     * A plain string goes out as a COMMAND message.
     */
    suspend fun broadcast(message: String) = broadcast(SocketMessage(SocketMessageType.COMMAND, payload = message))

    /** A session that cannot be written to is dropped; the caller never sees its failure. */
    suspend fun broadcast(message: SocketMessage) {
        // Encoded once; every session gets the same text.
        val text = Json.encodeToString(message)
        sessions.forEach { session ->
            try {
                session.send(Frame.Text(text))
            } catch (e: Exception) {
                sessions.remove(session)
            }
        }
    }
}
