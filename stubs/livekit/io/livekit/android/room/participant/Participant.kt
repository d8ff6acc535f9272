// Stand-in for the LiveKit Android SDK's participants (the SDK is not served here).
package io.livekit.android.room.participant

open class Participant(val identity: String)

class LocalParticipant : Participant("local") {
    var isMicrophoneEnabled = true
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        // Only flips the flag, unlike the LiveKit SDK, which also publishes or mutes the
        // microphone track.
        isMicrophoneEnabled = enabled
    }
}

class RemoteParticipant(identity: String) : Participant(identity)
