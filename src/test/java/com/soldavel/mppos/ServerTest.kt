/*
 * Checks login, the store-info settings and WebSocket broadcasting against the running module
 * through posTest. A last test needs no server: it connects Exposed to an in-memory H2 database
 * with the Redshift dialect forced and only renders upsert SQL, never running it.
 */
package com.soldavel.mppos

import com.soldavel.mppos.utils.ConnectionManager
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.UpsertStatement
import org.jetbrains.exposed.v1.core.vendors.RedshiftDialect
import org.jetbrains.exposed.v1.exceptions.UnsupportedByDialectException
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.eq
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ServerTest {
    @Test
    fun loginGivesTokenAndRefusesWrongPassword() = posTest { admin ->
        assertTrue(admin.length > 20)
        val wrong = client.post("/login") {
            contentType(ContentType.Application.Json)
            setBody("""{"username":"admin","password":"nope"}""")
        }
        assertEquals(HttpStatusCode.Unauthorized, wrong.status)
        // A request with no Authorization header is refused with 401.
        assertEquals(HttpStatusCode.Unauthorized, client.get("/system/backups").status)
    }

    @Test
    fun storeInfoRoundTripAndPermission() = posTest { admin ->
        val info = """{"name":"Shop","phone":"1","address":"Main 2","email":"s@x.io","logoUrl":"l.png","notes":"Thanks"}"""
        assertEquals(HttpStatusCode.OK, client.put("/system/store-info") { json(admin, info) }.status)
        val back = client.get("/system/store-info") { header(HttpHeaders.Authorization, admin) }.bodyAsText()
        // Decoding both sides compares the fields, so key order and spacing in the returned JSON
        // do not matter.
        assertEquals(Json.decodeFromString<StoreInfo>(info), Json.decodeFromString<StoreInfo>(back))

        val seller = userWith("seller", Permission.CREATE_SALE)
        // CREATE_SALE alone does not allow editing store info.
        assertEquals(HttpStatusCode.Forbidden, client.put("/system/store-info") { json(seller, info) }.status)
    }

    @Test
    fun webSocketClientReceivesBroadcast() = posTest {
        createClient { install(WebSockets) }.webSocket("/ws") {
            // Polls until the server holds the session, or the broadcast could go to no one.
            while (ConnectionManager.sessions.isEmpty()) delay(10)
            ConnectionManager.broadcast("REFRESH_DASHBOARD")
            val message = Json.decodeFromString<SocketMessage>((incoming.receive() as Frame.Text).readText())
            // A plain string given to broadcast reaches clients as a COMMAND message carrying that
            // string.
            assertEquals(SocketMessage(SocketMessageType.COMMAND, "REFRESH_DASHBOARD"), message)
        }
    }

    /**
     * Table used only to render SQL; it is never created, because the statements are only
     * prepared.
     */
    object Items : Table("items") {
        val id = integer("id")
        val name = varchar("name", 50)
        override val primaryKey = PrimaryKey(id)
    }

    @Test
    fun redshiftUpsertIsMergeAndWhereIsRefused() {
        // The forced dialect makes Exposed write Redshift SQL even though the connection is H2.
        val db = Database.connect("jdbc:h2:mem:redshift", databaseConfig = DatabaseConfig { explicitDialect = RedshiftDialect() })
        transaction(db) {
            val upsert = UpsertStatement<Long>(Items, Items.id, onUpdateExclude = null, where = null).apply {
                this[Items.id] = 1
                this[Items.name] = "a"
            }
            // With prepared set to true, values become ? placeholders, and the upsert is rendered
            // as a MERGE with a cast source row keyed on ID.
            assertTrue(upsert.prepareSQL(this, true).startsWith("MERGE INTO ITEMS USING (SELECT CAST(? AS INT) AS ID"))
            val filtered = UpsertStatement<Long>(Items, Items.id, onUpdateExclude = null, where = Items.name eq "b").apply {
                this[Items.id] = 1
                this[Items.name] = "a"
            }
            // An upsert with a where condition is rejected by this dialect while the SQL is being
            // built.
            assertFailsWith<UnsupportedByDialectException> { filtered.prepareSQL(this, true) }
        }
    }
}
