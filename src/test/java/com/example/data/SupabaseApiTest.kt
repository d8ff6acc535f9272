package com.example.data

import com.example.model.CallCategory
import com.example.model.TranscriptMessage
import com.example.stubs.backend.Backend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// SupabaseApi against the backend stand-in (stubs/backend), seeded with one account.
@RunWith(RobolectricTestRunner::class)
class SupabaseApiTest {
    private val seed = """
        {"accounts": [{"email": "owner@test.example", "password": "right-password",
          "row": {"id": "row_9", "client_id": "test-biz", "business_name": "Test Biz", "agent_name": "Courtney",
                  "time_zone": "UTC (Coordinated Universal Time)"},
          "calls": [{"id": "call_9", "started_at": "2025-03-04T15:30:00Z", "duration_s": 75, "caller_name": "Dana Whitfield",
                     "caller_number": "+1 416 555 0187", "summary": "Booked a visit.", "category": "booked", "handled": false,
                     "transcript": [{"sender": "Courtney", "text": "How can I help?", "at": 0},
                                    {"sender": "Caller", "text": "My heater leaks.", "at": 65}]}]}]}
    """

    @Before
    fun startBackend() = Backend.start(seed)

    @After
    fun stopBackend() = Backend.stop()

    private fun signIn() = SupabaseApi.signInWithEmail("owner@test.example", "right-password").getOrThrow()

    @Test
    fun signInWithTheRightPasswordGivesASession() {
        val session = signIn()
        assertEquals("owner@test.example", session.email)
        assertTrue(session.accessToken.isNotBlank() && session.refreshToken.isNotBlank())
    }

    @Test
    fun signInWithAWrongPasswordFailsWithTheServersMessage() {
        val result = SupabaseApi.signInWithEmail("owner@test.example", "wrong-password")
        assertEquals("Invalid login credentials", result.exceptionOrNull()?.message)
    }

    @Test
    fun refreshSwapsTheTokens() {
        val session = signIn()
        val renewed = SupabaseApi.refresh(session.refreshToken).getOrThrow()
        assertNotEquals(session.accessToken, renewed.accessToken)
        assertTrue(SupabaseApi.fetchClient(renewed.accessToken).isSuccess)
        assertTrue(SupabaseApi.refresh(session.refreshToken).isFailure)
    }

    @Test
    fun fetchedCallIsMappedWithItsTranscript() {
        val call = SupabaseApi.fetchCalls(signIn().accessToken).getOrThrow().single()
        assertEquals("DW", call.initials)
        assertEquals(CallCategory.BOOKED, call.category)
        assertEquals(75, call.durationSeconds)
        assertEquals("2025-03-04T15:30:00Z", call.startedIso)
        assertEquals(
            listOf(TranscriptMessage("Courtney", "How can I help?", "0:00"), TranscriptMessage("Caller", "My heater leaks.", "1:05")),
            call.transcript,
        )
    }

    @Test
    fun patchChangesTheClientRow() {
        val token = signIn().accessToken
        assertEquals(1, SupabaseApi.updateClient(token, JSONObject().put("agent_name", "Jordan"), "row_9").getOrThrow())
        assertEquals("Jordan", SupabaseApi.fetchClient(token).getOrThrow().getString("agent_name"))
    }

    @Test
    fun httpErrorBecomesAFailedResult() {
        val result = SupabaseApi.fetchCalls("not-a-token")
        assertEquals("JWT expired", result.exceptionOrNull()?.message)
    }
}
