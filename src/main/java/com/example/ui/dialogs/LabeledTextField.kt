package com.example.ui.dialogs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.example.model.SiteReadFindings

// The fields and sections BusinessDetailsItemNamesDialog.kt draws. No job uses them; the sections
// draw nothing.
@Composable
fun LabeledTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun siteReadButtonLabel() {
    Text("Read website")
}

fun detailsDeliverySection(
    name: MutableState<String>,
    onSeedFromWebsite: (String) -> Unit,
    seedWarning: String,
    lastSeedSummary: String
): ((RowScope) -> Unit)? = null

@Composable
fun siteReadSummaryContent(lastSeedSummary: String, findingsReadback: String?) {
}

@Composable
fun findingsRow(lastSeedFindings: SiteReadFindings?, onRedoScrape: () -> Unit) {
}

@Composable
fun seedReadoutNoteContent(aiKeyStatus: String) {
}

@Composable
fun rechatSubheading(title: String, subtitle: String, content: @Composable ColumnScope.(RowScope) -> Unit) {
}

@Composable
fun businessTypeChips(lazyItem: LazyItemScope, type: MutableState<String>) {
}

@Composable
fun businessVocabRow(lazyItem: LazyItemScope, type: MutableState<String>, name: MutableState<String>) {
}
