/*
 * Passes the view model's current access token to the backend's call-handled update.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.toggleCallHandledResult(api: SupabaseApi, id: String, newHandled: Boolean): Result<Unit> =
        api.updateCallHandled(accessToken, id, newHandled)
