/*
 * Sends a JSON patch for the client row rowId, using the view model's token as it is when invoked.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi
import org.json.JSONObject

internal class AppViewModelPersistRetryUpdate(
    private val viewModel: AppViewModel,
    private val patch: JSONObject,
    private val rowId: String,
) {
    suspend operator fun invoke(): Result<Int> =
        SupabaseApi.updateClient(viewModel.accessToken, patch, rowId)
}
