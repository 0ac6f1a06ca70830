/*
 * Stand-in for Anko's coroutine listeners (org.jetbrains.anko.sdk27.coroutines), which no registry
 * serves: each handler runs in a coroutine on the main thread.
 */
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun View.onClick(handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> GlobalScope.launch(Dispatchers.Main) { handler(v) } }
}

fun View.onLongClick(returnValue: Boolean = false, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnLongClickListener { v ->
        GlobalScope.launch(Dispatchers.Main) { handler(v) }
        returnValue
    }
}
