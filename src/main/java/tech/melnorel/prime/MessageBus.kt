/*
 * Passes short messages to whoever is collecting at that moment; with no replay, a message posted
 * while nothing collects is lost.
 */
package tech.melnorel.prime

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Short, user-facing confirmations/errors. */
object MessageBus {
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val messages: SharedFlow<String> = _messages.asSharedFlow()
    fun post(message: String?) {
        if (message.isNullOrBlank()) return
        // tryEmit never suspends, so once 16 messages wait for a slow collector, new ones are
        // dropped.
        _messages.tryEmit(message)
    }
}
