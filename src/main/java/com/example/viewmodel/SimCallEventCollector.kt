package com.example.viewmodel

import com.example.model.SimCallPhase
import com.example.model.SimCallState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Applies room events to the simulated call's state; events arriving while simCall is null leave
 * the state unchanged.
 */
class SimCallEventCollector(private val model: AppViewModel) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.ActiveSpeakersChanged -> model._uiState.update { s ->
                val sc = s.simCall ?: return@update s
                // Any active speaker other than the local user counts as the agent.
                val agentActive = value.speakers.any { it !is LocalParticipant }
                // Recomputed on every speaker change, so isAgentSpeaking clears once the agent
                // stops.
                s.copy(simCall = sc.copy(isAgentSpeaking = agentActive))
            }
            is RoomEvent.TranscriptionReceived -> model._uiState.update { s ->
                val sc = s.simCall ?: return@update s
                // Segments from anyone but the local user are marked remote.
                val remote = value.participant !is LocalParticipant
                // Triples are (segment id, text, final flag), the shape mergeTranscript takes.
                val incoming = value.transcriptionSegments.map {
                    Triple(it.id, it.text, it.final)
                }
                // Builds a copy rather than mutating, because update may rerun this lambda after a
                // concurrent change.
                s.copy(simCall = sc.copy(transcript = AppViewModel.mergeTranscript(sc.transcript, incoming, remote)))
            }
            is RoomEvent.Disconnected -> {
                // The room dropped while the call was still connected: mark
                // the call as ended.
                if (model._uiState.value.simCall?.phase == SimCallPhase.CONNECTED) {
                    model.markSimCallEnded()
                }
            }
            else -> Unit
        }
    }
}
