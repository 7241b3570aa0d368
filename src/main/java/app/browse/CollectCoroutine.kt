package app.browse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Runs the collect block, an empty step that returns 0, on the main dispatcher and suspends
 * until it finishes; its Int result is discarded.
 */
suspend fun CoroutineScope.collectCoroutine() {
    @Suppress("UNUSED_VARIABLE")
    val unused: Int = async(Dispatchers.Main) {
        0
    }.await()
}
