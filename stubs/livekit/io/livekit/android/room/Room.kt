// Stand-in for the LiveKit Android SDK's Room (the SDK is not served here): just the members the app
// calls. No media or network: the voice agent behind the room is not rebuilt; a test feeds the room
// its events with emit().
package io.livekit.android.room

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class Room {
    class Events {
        internal val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
        val events: SharedFlow<RoomEvent> get() = flow
    }

    val events = Events()
    val localParticipant = LocalParticipant()
    var url: String? = null
        private set
    var isConnected = false
        private set

    init {
        created += this
    }

    /**
     * Only checks both arguments and marks the room connected, unlike the LiveKit SDK, which
     * connects to the server and joins the room.
     */
    suspend fun connect(url: String, token: String) {
        require(url.isNotBlank() && token.isNotBlank()) { "Missing room URL or token" }
        this.url = url
        isConnected = true
    }

    fun disconnect() {
        if (!isConnected) return
        isConnected = false
        events.flow.tryEmit(RoomEvent.Disconnected(this))
    }

    // Feeds an event to the app, as the room's server would.
    fun emit(event: RoomEvent) {
        events.flow.tryEmit(event)
    }

    companion object {
        // Every room made in this process, newest last, so a test can reach the app's room.
        val created = mutableListOf<Room>()
    }
}
