// Stand-in for Capacitor's plugin annotation.
package com.getcapacitor.annotation

annotation class CapacitorPlugin(val name: String)
