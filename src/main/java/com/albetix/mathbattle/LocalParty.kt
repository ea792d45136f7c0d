/*
 * Lets the web app host a local-network game session. startServer picks a site-local IPv4 address
 * and builds a LocalGameServer that reads bundled web assets and forwards its events to JS
 * listeners, tagged with its token. Every other call works on the current server and rejects when
 * there is none. All entry points synchronize on the plugin, and servers are only discarded
 * through stop(). Moving to the background stops the session and emits onDisconnected.
 */
package com.albetix.mathbattle

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

@CapacitorPlugin(name = "LocalParty")
class LocalParty : Plugin() {
    /**
     * Null while no session exists; the event callback compares against it to tell whether its own
     * server is still current.
     */
    @Volatile private var server: LocalGameServer? = null
    private var foreground = true

    @PluginMethod
    @Synchronized
    fun startServer(call: PluginCall) {
        try {
            // check throws while in the background, which is rejected as NETWORK. Interfaces are
            // ranked so that, for example, "ap0" (0) beats "wlan0" (1), and the first site-local
            // IPv4 address in that order wins.
            check(foreground); stop()
            // Skip mobile-data and tunnel interfaces; prefer hotspot, then Wi-Fi, then anything else
            val host = Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && !it.name.matches(Regex("(?i).*(rmnet|ccmni|tun|pdp|dummy).*")) }
                .sortedBy { when { it.name.contains("ap") -> 0; it.name.contains("wlan") || it.name.contains("wifi") -> 1; else -> 2 } }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }?.hostAddress ?: error("NETWORK")
            val player = call.getObject("player") ?: throw IllegalArgumentException()
            // lateinit lets the listener refer to the server it was built for. Events from a
            // server that has since been replaced or stopped are dropped.
            lateinit var next: LocalGameServer
            next = LocalGameServer(
                host,
                player,
                { path -> context.assets.open("public/$path").use { it.readBytes() } },
                { name, data -> if (server === next) notifyListeners(name, JSObject(data.toString()).put("session", next.token)) }
            )
            // The host's reply is the join info plus a fixed id "host" and the current roster.
            server = next; call.resolve(JSObject(next.info().toString()).put("id", "host").put("players", next.roster()))
        } catch (_: Exception) { call.reject("NETWORK") }
    }

    @PluginMethod @Synchronized fun stopServer(call: PluginCall) { stop(); call.resolve() }
    @PluginMethod @Synchronized fun getJoinInfo(call: PluginCall) { val s = server ?: return call.reject("EXPIRED"); call.resolve(JSObject(s.info().toString())) }
    @PluginMethod @Synchronized fun broadcast(call: PluginCall) { try { val s = server ?: throw IllegalStateException(); s.broadcast(call.getObject("message") ?: throw IllegalArgumentException()); call.resolve() } catch (_: Exception) { call.reject("EXPIRED") } }
    /**
     * A missing playerId is passed as an empty string. A missing server or message rejects as
     * EXPIRED.
     */
    @PluginMethod @Synchronized fun sendTo(call: PluginCall) { try { val s = server ?: throw IllegalStateException(); s.sendTo(call.getString("playerId") ?: "", call.getObject("message") ?: throw IllegalArgumentException()); call.resolve() } catch (_: Exception) { call.reject("EXPIRED") } }
    /**
     * The == true check turns a null result into false.
     */
    @PluginMethod @Synchronized fun setLocked(call: PluginCall) { val s = server ?: return call.reject("EXPIRED"); call.resolve(JSObject().put("players", s.lockRoom(call.getBoolean("locked", false) == true))) }

    @PluginMethod @Synchronized fun copyLink(call: PluginCall) {
        val s = server ?: return call.reject("EXPIRED")
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Math Battle", s.info().getString("url"))); call.resolve()
    }

    @PluginMethod @Synchronized fun updateIdentity(call: PluginCall) {
        try { val s = server ?: throw IllegalStateException(); call.resolve(JSObject().put("players", s.updateIdentity(call.getString("playerId") ?: "", call.getObject("player") ?: throw IllegalArgumentException()))) }
        catch (_: Exception) { call.reject("IDENTITY") }
    }
    @PluginMethod @Synchronized fun shareLink(call: PluginCall) { val s = server ?: return call.reject("EXPIRED"); activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s.info().getString("url")), "Math Battle")); call.resolve() }

    /**
     * The field is cleared before close, so any events raised while closing fail the identity
     * check.
     */
    private fun stop() { val s = server; server = null; s?.close() }
    @Synchronized override fun handleOnStart() { foreground = true }
    /**
     * The token is read before stop() so JS learns which session ended. The event fires only if a
     * session was running.
     */
    @Synchronized override fun handleOnStop() { foreground = false; val session = server?.token; stop(); if (session != null) notifyListeners("onDisconnected", JSObject().put("session", session)) }
    @Synchronized override fun handleOnDestroy() = stop()
}
