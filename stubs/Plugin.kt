// Stand-in for Capacitor's Android bridge: only what LocalParty calls.
package com.getcapacitor

import android.app.Activity
import android.content.Context

typealias JSObject = org.json.JSONObject
annotation class PluginMethod

class PluginCall(val data: JSObject) {
    var result: JSObject? = null; var error: String? = null
    fun getObject(name: String): JSObject? = data.optJSONObject(name)
    fun getString(name: String): String? = data.optString(name, null)
    fun getBoolean(name: String, default: Boolean?) = data.opt(name) as? Boolean ?: default
    fun resolve(data: JSObject = JSObject()) { result = data }
    fun reject(code: String) { error = code }
}

open class Plugin {
    lateinit var context: Context; lateinit var activity: Activity
    var listener: (String, JSObject) -> Unit = { _, _ -> }
    /**
     * This stub passes events to the listener lambda, while Capacitor sends them to JavaScript
     * listeners.
     */
    fun notifyListeners(name: String, data: JSObject) = listener(name, data)
    open fun handleOnStart() {}; open fun handleOnStop() {}; open fun handleOnDestroy() {}
}
