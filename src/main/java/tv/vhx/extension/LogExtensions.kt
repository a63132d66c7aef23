/*
 * Debug and info logging tagged by the receiver's class name after its last dot, such as
 * HomeActivity for tv.vhx.home.HomeActivity.
 */
package tv.vhx.extension

import android.util.Log

private val Any.logTag: String
    get() = javaClass.name.substringAfterLast('.')

fun Any.debugLog(message: String, throwable: Throwable? = null) {
    Log.d(logTag, message, throwable)
}

fun Any.infoLog(message: String) {
    Log.i(logTag, message)
}
