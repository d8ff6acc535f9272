// Stand-in for the LiveKit Android SDK's room events (the SDK is not served here).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant

data class TranscriptionSegment(val id: String, val text: String, val final: Boolean)

sealed class RoomEvent(val room: Room) {
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
    class TranscriptionReceived(
        room: Room,
        val transcriptionSegments: List<TranscriptionSegment>,
        val participant: Participant?,
    ) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
}
