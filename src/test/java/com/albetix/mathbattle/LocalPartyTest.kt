/*
 * Robolectric tests drive LocalParty through PluginCall objects invoked by reflection, queue every
 * listener event with its name added, and connect real java.net.http WebSocket clients to the
 * served URL. Each test starts from the fresh party built in the fields, and the helpers wait at
 * most five seconds for an event or message.
 */
package com.albetix.mathbattle

import android.app.*
import android.content.*
import com.getcapacitor.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import java.io.*
import java.net.*
import java.net.http.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class LocalPartyTest {
    val events = LinkedBlockingQueue<JSObject>()
    val party = LocalParty().apply { activity = Robolectric.setupActivity(Activity::class.java); context = activity; listener = { n, d -> events.add(d.put("name", n)) } }
    // Looks up the plugin method by name and returns the call, so the tests read result or error
    // right after it. Only methods that settle before returning can pass.
    fun call(method: String, data: String = "{}") = PluginCall(JSObject(data)).also { party.javaClass.getMethod(method, PluginCall::class.java).invoke(party, it) }
    fun start() = call("startServer", "{player:{name:Ann}}").result!!
    fun event(name: String) = events.poll(5, TimeUnit.SECONDS)!!.also { assertEquals(name, it["name"]) }
    fun join(url: Any) = Guest(url) to event("onPlayerJoined")["playerId"]
    // Any IOException counts: a stopped server refuses the connection, and the 404 for a missing
    // file makes HttpURLConnection throw FileNotFoundException, as with "${url}x" below.
    fun gone(url: Any) = assertThrows(IOException::class.java) { URL("$url").readText() }

    class Guest(url: Any) : WebSocket.Listener {
        val got = LinkedBlockingQueue<String>()
        val ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI("ws" + "$url".drop(4)), this).join()
        fun next() = got.poll(5, TimeUnit.SECONDS)
        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean) = super.onText(ws, data, last).also { got.add("$data") }
    }

    @Test fun hostsOnTheHotspotAndSharesTheLink() {
        val host = start(); val url = host["url"]; call("copyLink"); call("shareLink")
        assertEquals("""ap0 [{"name":"Ann","id":"host"}] <h1>Party</h1> $url ${host["session"]} $url ${Intent.ACTION_SEND} $url""",
            "${NetworkInterface.getByInetAddress(InetAddress.getByName(URI("$url").host)).name} ${host["players"]} ${URL("$url").readText()} ${call("getJoinInfo").result!!.run { "${get("url")} ${get("session")}" }} " +
            "${party.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text} " +
            Shadows.shadowOf(party.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.run { "$action ${getStringExtra(Intent.EXTRA_TEXT)}" })
        gone("${url}x")
    }

    @Test fun guestsJoinTalkAndLeave() {
        // While the room is locked, the socket opens but no join event arrives within a second.
        val url = start()["url"]; call("setLocked", "{locked:true}"); Guest(url); assertNull(events.poll(1, TimeUnit.SECONDS))
        call("setLocked", "{}"); val (a, id) = join(url); val (b, bid) = join(url)
        a.ws.sendText("{\"move\":1}", true); assertEquals("""{"move":1}""", "${event("onMessage")["message"]}")
        call("sendTo", "{playerId:'$id',message:{one:1}}"); call("sendTo", "{message:{}}"); call("broadcast", "{message:{all:1}}")
        // sendTo with no playerId and broadcast with no message reach nobody, so a sees only its
        // direct message and then the broadcast.
        assertEquals("""{"one":1} {"all":1} {"all":1} EXPIRED""", "${a.next()} ${a.next()} ${b.next()} ${call("broadcast").error}")
        call("updateIdentity", "{playerId:'$bid',player:{name:Cy}}"); assertEquals("IDENTITY", call("updateIdentity", "{playerId:x,player:{}}").error)
        // Closing a reports a's id, and the roster keeps b under the identity set just before.
        a.ws.sendClose(1000, "").join(); assertEquals("""$id [{"name":"Ann","id":"host"},{"name":"Cy","id":"$bid"}]""", event("onPlayerLeft").run { "${get("playerId")} ${get("players")}" })
    }

    @Test fun stoppedAndReplacedServersGoQuiet() {
        val old = start()["url"]; join(old); val next = start()["url"]; gone(old); join(next); call("stopServer"); gone(next)
        val session = start()["session"]; party.handleOnStop(); assertEquals(session, event("onDisconnected")["session"])
        // After handleOnStop, starting is expected to fail with NETWORK until handleOnStart, and
        // after handleOnDestroy the join info is gone.
        assertEquals("NETWORK", call("startServer", "{player:{}}").error); party.handleOnStart(); start(); party.handleOnDestroy(); assertEquals("EXPIRED", call("getJoinInfo").error)
    }
}
