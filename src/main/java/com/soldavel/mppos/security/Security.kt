/*
 * JWT helpers: tokens signed with HMAC-SHA256 carry a user id and permission names, which the
 * checks read back from the authenticated principal.
 */
package com.soldavel.mppos.security

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.soldavel.mppos.Permission
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import java.security.MessageDigest

val jwtAlgorithm: Algorithm = Algorithm.HMAC256(System.getenv("POS_JWT_SECRET") ?: "mppos-development-secret")

/**
 * Lowercase hex of the SHA-256 of the text's UTF-8 bytes: 64 characters, two per byte.
 */
fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

fun createToken(userId: Int, permissions: List<String>): String =
    JWT.create().withClaim("userId", userId).withClaim("permissions", permissions).sign(jwtAlgorithm)

/** True when the signed-in user's token carries the permission; false with no token. */
fun checkPermission(call: ApplicationCall, permission: Permission): Boolean =
    call.principal<JWTPrincipal>()?.payload?.getClaim("permissions")?.asList(String::class.java)
        ?.contains(permission.name) == true

/**
 * JvmName stops this extension from clashing on the JVM with the top-level function, which has the
 * same parameter list.
 */
@JvmName("checkCallPermission")
fun ApplicationCall.checkPermission(permission: Permission): Boolean = checkPermission(this, permission)
