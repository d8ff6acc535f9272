/*
 * Applies patch to the client row rowId with the token current at invocation, making the same call
 * as AppViewModelPersistRetryUpdate.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi
import org.json.JSONObject

internal class AppViewModelPersistUpdate(
    private val viewModel: AppViewModel,
    private val patch: JSONObject,
    private val rowId: String,
) {
    suspend operator fun invoke(): Result<Int> =
        SupabaseApi.updateClient(viewModel.accessToken, patch, rowId)
}
