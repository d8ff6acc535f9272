/*
 * Resumes the plan through SupabaseApi, authorised by the view model's access token.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

    fun resumePlanRequest(model: AppViewModel): Result<Unit> =
                SupabaseApi.resumePlan(
                    token = model.accessToken
                )
