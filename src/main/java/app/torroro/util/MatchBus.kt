/*
 * Passes matched notes to collectors through a shared flow.
 */
package app.torroro.util

import app.torroro.data.NoteEntity
import kotlinx.coroutines.flow.MutableSharedFlow

/** Buss för matchade klotter. */
object MatchBus {
    val match = MutableSharedFlow<NoteEntity>(extraBufferCapacity = 1)
    /**
     * tryEmit never suspends and its result is ignored.
     */
    fun emit(n: NoteEntity) { match.tryEmit(n) }
}
