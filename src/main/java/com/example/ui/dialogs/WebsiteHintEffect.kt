package com.example.ui.dialogs

import androidx.compose.runtime.MutableState

/**
 * A blank or whitespace-only hint leaves hintOwner holding its previous value.
 */
suspend fun websiteHintEffect(
    websiteHint: String,
    website: MutableState<String>,
    hintOwner: MutableState<String>
) {
    // Record the current website value as the owner of a non-blank hint
    if (websiteHint.isNotBlank()) {
        hintOwner.value = website.value
    }
}
