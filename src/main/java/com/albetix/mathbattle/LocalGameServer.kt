/*
 * Serves a party's web files over HTTP and takes guests over WebSocket on a port the system picks,
 * keeping a roster of player objects with the host first. Joins, leaves and guest messages go out
 * through the events callback tagged with the guest's id, while broadcast and sendTo push text
 * back to guests. Connection threads share the roster, the guest map and the lock flag under this
 * object's monitor.
 */
package com.albetix.mathbattle

import fi.iki.elonen.NanoWSD
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

/** A party's web files and guests, on one free port. */
class LocalGameServer(host: String, player: JSONObject, private val files: (String) -> ByteArray, private val events: (String, JSONObject) -> Unit) : NanoWSD(host, 0) {
    val token = UUID.randomUUID().toString()
    private val players = linkedMapOf("host" to player)
    private val guests = mutableMapOf<String, Guest>()
    private var locked = false

    init { start(0) }

    fun info() = JSONObject().put("url", "http://$hostname:$listeningPort/").put("session", token)
    /**
     * Each player is reparsed from its text, so adding id leaves the stored object untouched, and
     * insertion order puts the host first, e.g. [{"name":"Ann","id":"host"}].
     */
    @Synchronized fun roster() = JSONArray(players.map { (id, p) -> JSONObject("$p").put("id", id) })
    @Synchronized fun lockRoom(locked: Boolean) = run { this.locked = locked; roster() }
    @Synchronized fun updateIdentity(playerId: String, player: JSONObject) = run { check(playerId in players); players[playerId] = player; roster() }
    /**
     * Sends from a snapshot taken under the lock, so a guest closing mid-send cannot change the
     * map being iterated.
     */
    fun broadcast(message: JSONObject) = synchronized(this) { guests.values.toList() }.forEach { it.send("$message") }
    fun sendTo(playerId: String, message: JSONObject) { synchronized(this) { guests[playerId] }?.send("$message") }
    fun close() = stop()

    override fun serveHttp(session: IHTTPSession): Response = session.uri.trimStart('/').ifEmpty { "index.html" }.let { path ->
        try { newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), files(path).inputStream()) } catch (_: IOException) { newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found") }
    }
    override fun openWebSocket(handshake: IHTTPSession): WebSocket = Guest(handshake)

    private inner class Guest(handshake: IHTTPSession) : WebSocket(handshake) {
        val id = UUID.randomUUID().toString()
        fun tell(name: String, key: String, value: Any) = events(name, JSONObject().put("playerId", id).put(key, value))
        // A locked room closes new sockets with PolicyViolation before registering them, so no
        // join event fires, while guests already connected stay.
        override fun onOpen() = synchronized(this@LocalGameServer) { if (locked) close(WebSocketFrame.CloseCode.PolicyViolation, "locked", false) else { guests[id] = this; players[id] = JSONObject(); tell("onPlayerJoined", "players", roster()) } }
        // The result of the removal gates the event, so a locked-out or twice-closed socket
        // reports no leave.
        override fun onClose(code: WebSocketFrame.CloseCode?, reason: String?, remote: Boolean) = synchronized(this@LocalGameServer) { if (guests.remove(id) != null) { players.remove(id); tell("onPlayerLeft", "players", roster()) } }
        override fun onMessage(frame: WebSocketFrame) = tell("onMessage", "message", JSONObject(frame.textPayload))
        override fun onPong(pong: WebSocketFrame) {}; override fun onException(e: IOException) {}
    }
}
