package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * Adds the call recordings add-on to the signed-in account.
 */
suspend fun addRecordingsAddonResult(model: AppViewModel): Result<Unit> =
    SupabaseApi.addRecordingsAddon(model.accessToken)
