/*
 * Supplies pieces of the business details dialog: a header with a close action, a lazy-list item
 * for choosing the business type, and an input for the owner's own phone. None of them keeps the
 * edited value itself. The type item reads and writes a MutableState owned by the caller. It keeps
 * only two local flags, one for the open menu and one for custom free-text mode. The phone block
 * is stateless: it takes a value and a change callback, and PhoneItem wires that pair to a
 * MutableState so a caller can drop it in as one piece.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.model.BusinessDetails
import com.example.model.RECEPTIONIST_PRESETS
import com.example.ui.theme.AmberCore
import com.example.ui.theme.AmberLight
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.InputBackground
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextTertiary
import com.example.ui.theme.TextSecondary

// Header item of the business details dialog: the title, its subtitle and the close button.
@Composable
fun BusinessDetailsHeaderItem(
    onDismiss: () -> Unit
) {
    // SpaceBetween keeps the titles at the start and the close button at the far end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title and subtitle stack in one Column, so the Row places them as a single block at
        // the start.
        Column {
            Text("Business details", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("What it knows about you. It reads this on every call.", color = textSecondary, fontSize = 13.sp)
        }
        // The test tag is how this button is found by its string, so renaming it breaks those
        // lookups. Closing is left to onDismiss; this header holds no visibility state.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.testTag("close_business_details_btn")
        ) {
            // The icon has no visible label, so contentDescription is what accessibility services
            // announce.
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Close Dialog",
                tint = textSecondary
            )
        }
    }
}

// Business type section of the business details dialog, drawn as one lazy list item.
private fun LazyListScope.businessTypeItem(details: BusinessDetails, typeState: MutableState<String>) {
        // Reads and writes go through the caller's state, so the chosen type outlives this item's
        // composition.
        var type by typeState
        // BIZ TYPE
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The REQUIRED badge is only a label; nothing in this item stops a blank type from
                // staying selected.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("TYPE OF BUSINESS", color = SapphireAura, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    // The badge is clipped before its background is drawn, so the tint follows the
                    // 4dp rounded corners.
                    Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(AmberCore.copy(alpha = 0.2f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                        Text("REQUIRED", color = AmberLight, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // A non-blank type that matches no preset industry opens the custom input
                val customBizExpanded = remember(details.businessType) {
                    // This is keyed on details.businessType, not on type. Typing in the custom
                    // field never recomputes the flag, so the field stays open while the text
                    // matches nothing. If the lazy item leaves composition, this state is rebuilt
                    // from details.businessType and a custom choice may be lost.
                    mutableStateOf(details.businessType.isNotBlank() && RECEPTIONIST_PRESETS.none { it.industry == details.businessType })
                }
                // This starts closed and is not keyed, so the menu only opens from a tap on the
                // card.
                val businessTypeDropdownExpanded = remember { mutableStateOf(false) }

                // The menu anchors to this Box, so it opens under the full-width card.
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The card only sets the open flag and never clears it; closing happens
                    // through onDismissRequest or a menu choice.
                    Card(
                        modifier = Modifier.fillMaxWidth().border(1.dp, ObsidianCardBorder, RoundedCornerShape(10.dp)).clickable { businessTypeDropdownExpanded.value = true }.testTag("biz_type_dropdown"),
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(containerColor = InputBackground)
                    ) {
                        // SpaceBetween pins the label at the start and the arrow at the end of the
                        // full-width row.
                        Row(modifier = Modifier.fillMaxWidth().padding(10.dp, 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            // Example: with custom mode off, a type set from a preset shows that
                            // preset's industry name, and a blank type shows the placeholder. The
                            // colour check below follows the same branches, so only the
                            // placeholder is drawn in TextTertiary.
                            Text(
                                text = when {
                                    // Custom mode shows a fixed label here, because the typed
                                    // value is shown in the field below instead.
                                    customBizExpanded.value -> "Custom / Other..."
                                    type.isNotBlank() -> type
                                    else -> "Select business type..."
                                },
                                fontSize = 13.sp,
                                color = if (customBizExpanded.value || type.isNotBlank()) TextPrimary else TextTertiary
                            )
                            // The arrow has no content description, so accessibility services
                            // treat it as decoration.
                            Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null, tint = TextTertiary)
                        }
                    }
                    // Presets are listed in RECEPTIONIST_PRESETS order with the custom entry last,
                    // and every choice closes the menu. An outside tap only closes the menu and
                    // leaves type and custom mode as they were.
                    DropdownMenu(
                        expanded = businessTypeDropdownExpanded.value,
                        onDismissRequest = { businessTypeDropdownExpanded.value = false },
                        modifier = Modifier.background(ObsidianSurface)
                    ) {
                        // Picking a preset leaves custom mode, so the free-text field is hidden
                        // after a preset is chosen.
                        RECEPTIONIST_PRESETS.forEach { preset ->
                            DropdownMenuItem(
                                text = { Text(preset.industry, color = TextPrimary) },
                                onClick = {
                                    type = preset.industry
                                    customBizExpanded.value = false
                                    businessTypeDropdownExpanded.value = false
                                }
                            )
                        }
                        // Choosing custom leaves type unchanged, so the field opens holding the
                        // current value, for example the last preset name.
                        DropdownMenuItem(
                            text = { Text("Custom / Other...", color = TextPrimary) },
                            onClick = {
                                customBizExpanded.value = true
                                businessTypeDropdownExpanded.value = false
                            }
                        )
                    }
                }
                // Edits here write straight into type. There is no trimming, so a blank value
                // falls back to the placeholder label once custom mode ends.
                if (customBizExpanded.value) {
                    // Custom mode is seeded from details.businessType, so on first show this field
                    // is already open when the stored type matches no preset. It then holds
                    // whatever the caller's typeState contains at that moment. singleLine keeps
                    // Enter from adding a line break to the type.
                    OutlinedTextField(
                        value = type,
                        onValueChange = { type = it },
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(InputBackground).testTag("biz_type_input"),
                        placeholder = { Text("Enter your business type") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary, focusedBorderColor = CyanAccent, unfocusedBorderColor = ObsidianCardBorder
                        )
                    )
                }
            }
        }
}

// Input for the owner's personal phone number, kept apart from the customer-facing one.
@Composable
private fun OwnNumberBlock(phone: String, onPhoneChanged: (String) -> Unit) {
    // Puts 6dp between the label, the field and the helper text.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Unlike the type section, this label has no REQUIRED badge, and nothing here requires the
        // field to be filled.
        Text(
            "YOUR OWN PHONE",
            color = SapphireAura, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 1.sp
        )
        // The field shows only what the caller passes in, and every edit, including an empty one,
        // goes up unchecked through onPhoneChanged. Typing has no visible effect unless the caller
        // feeds the new text back. The clip comes before the background so the fill follows the
        // rounded corners.
        OutlinedTextField(
            value = phone,
            onValueChange = onPhoneChanged,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(InputBackground)
                .testTag("biz_phone_input"),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = CyanAccent,
                unfocusedBorderColor = ObsidianCardBorder
            )
        )
        // This helper text tells the owner this number is not the customer-facing one.
        Text(
            "Not the number customers ring — yours. Saved with your business profile so ALG can reach you.",
            color = TextSecondary, fontSize = 12.sp
        )
    }
}

// The own-number block as an item of BusinessDetailsCard.
@Composable
fun PhoneItem(phone: MutableState<String>) = OwnNumberBlock(phone = phone.value, onPhoneChanged = { phone.value = it })
