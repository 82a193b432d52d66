/*
 * Starts a Netty server whose module sets up the database, JSON content negotiation, WebSockets
 * and JWT authentication, then serves login, a broadcast socket and the token-protected route
 * groups. Login looks up the user by username, compares the SHA-256 hex of the given password with
 * the stored hash, and answers with a token built from the user id and the permission names. Each
 * socket session stays in ConnectionManager.sessions only while its connection is open.
 * DatabaseFactory.init runs first, so the tables and the first admin exist before any request is
 * handled.
 */
package com.soldavel.mppos

import com.auth0.jwt.JWT
import com.soldavel.mppos.database.DatabaseFactory
import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.routes.reportRoutes
import com.soldavel.mppos.routes.salesRoutes
import com.soldavel.mppos.routes.systemRoutes
import com.soldavel.mppos.security.createToken
import com.soldavel.mppos.security.jwtAlgorithm
import com.soldavel.mppos.security.sha256Hex
import com.soldavel.mppos.utils.ConnectionManager
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.jwt.jwt
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.selectAll

fun main() {
    // The port comes from POS_PORT; when it is unset or not a number (e.g. "80a"), toIntOrNull
    // gives null and the server uses 8080.
    embeddedServer(Netty, port = System.getenv("POS_PORT")?.toIntOrNull() ?: 8080, module = Application::module)
        .start(wait = true)
}

fun Application.module() {
    DatabaseFactory.init()
    install(ContentNegotiation) { json() }
    install(WebSockets)
    install(Authentication) {
        jwt {
            verifier(JWT.require(jwtAlgorithm).build())
            // The verified payload is wrapped as a JWTPrincipal so the route handlers can read its
            // claims.
            validate { credential -> JWTPrincipal(credential.payload) }
        }
    }
    routing {
        post("/login") {
            val request = call.receive<LoginRequest>()
            val user = DatabaseFactory.dbQuery {
                Users.selectAll().where { Users.username eq request.username }.singleOrNull()
            }
            // An unknown user and a wrong password both give 401, so the reply does not tell which
            // check failed.
            if (user == null || user[Users.passwordHash] != sha256Hex(request.password)) {
                return@post call.respond(HttpStatusCode.Unauthorized)
            }
            // Blank pieces are dropped, so "A,,B," gives [A, B] and an empty column gives an empty
            // list.
            val permissions = user[Users.permissions].split(",").filter { it.isNotBlank() }
            call.respond(mapOf("token" to createToken(user[Users.id], permissions)))
        }
        webSocket("/ws") {
            ConnectionManager.sessions.add(this)
            try {
                // The loop only drains incoming frames and ends when the client closes; finally
                // removes the session even when the loop throws.
                for (frame in incoming) { /* clients only listen */ }
            } finally {
                ConnectionManager.sessions.remove(this)
            }
        }
        // Only these three groups need a valid token; /login and /ws stay open.
        authenticate {
            reportRoutes()
            salesRoutes()
            systemRoutes()
        }
    }
}
