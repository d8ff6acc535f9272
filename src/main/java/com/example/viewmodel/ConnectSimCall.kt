/*
 * Streams the room's events into the collector that updates the view model's sim call state.
 */
package com.example.viewmodel

import io.livekit.android.room.Room

/**
 * Never returns normally, so cancel the calling coroutine to stop collecting.
 */
suspend fun connectSimCall(room: Room, model: AppViewModel): Nothing = room
    .events
    .events
    .collect(SimCallEventCollector(model))
