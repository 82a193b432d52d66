package com.soldavel.mppos

import com.soldavel.mppos.database.tables.Users
import com.soldavel.mppos.security.sha256Hex
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import java.io.File
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** Each run starts on an empty database: the first test in the JVM removes the last run's files (target/test-run). */
private val emptyDatabase by lazy { File("data").deleteRecursively() }

/** Runs the real module() and hands the test the admin's bearer header value. */
fun posTest(block: suspend ApplicationTestBuilder.(admin: String) -> Unit) = testApplication {
    // Touch the lazy delete before module() opens the database; it runs once per JVM, so later
    // tests share data.
    emptyDatabase
    application { module() }
    startApplication()
    // Relies on module() providing admin/admin on an empty database.
    block(login("admin", "admin"))
}

suspend fun ApplicationTestBuilder.login(username: String, password: String): String {
    val body = client.post("/login") {
        contentType(ContentType.Application.Json)
        setBody("""{"username":"$username","password":"$password"}""")
    }.bodyAsText()
    // The result goes straight into an Authorization header; a login that returns no token throws
    // here.
    return "Bearer " + Json.parseToJsonElement(body).jsonObject["token"]!!.jsonPrimitive.content
}

/** POST /system/backup; the name of the .safe file it made. */
suspend fun ApplicationTestBuilder.backup(admin: String): String {
    val body = client.post("/system/backup") { header(HttpHeaders.Authorization, admin) }.bodyAsText()
    return Json.parseToJsonElement(body).jsonObject["fileName"]!!.jsonPrimitive.content
}

/** A user holding only the given permissions, signed in; password "pw". */
suspend fun ApplicationTestBuilder.userWith(name: String, vararg permissions: Permission): String {
    transaction {
        // Insert only if absent, so a second call for the same name keeps the first permissions.
        if (Users.selectAll().where { Users.username eq name }.empty()) Users.insert {
            it[username] = name
            // Stored as the SHA-256 hex of the password, which login must accept for "pw".
            it[passwordHash] = sha256Hex("pw")
            it[Users.permissions] = permissions.joinToString(",") { p -> p.name }
        }
    }
    return login(name, "pw")
}

fun io.ktor.client.request.HttpRequestBuilder.json(auth: String, body: String) {
    header(HttpHeaders.Authorization, auth)
    contentType(ContentType.Application.Json)
    setBody(body)
}
