package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.RECEPTIONIST_PRESETS
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// Part of the business details dialog: the industry type selector row and the
// dropdown items it opens.

private fun isOtherSelected(typeIsOther: MutableState<Boolean>): Boolean = typeIsOther.value

private fun setOtherSelected(typeIsOther: MutableState<Boolean>, value: Boolean) {
    typeIsOther.value = value
}

private fun isTypeMenuOpen(typeMenuOpen: MutableState<Boolean>): Boolean = typeMenuOpen.value

private fun setTypeMenuOpen(typeMenuOpen: MutableState<Boolean>, value: Boolean) {
    typeMenuOpen.value = value
}

private fun openTypeMenu(typeMenuOpen: MutableState<Boolean>) {
    setTypeMenuOpen(typeMenuOpen, true)
}

private fun dismissTypeMenu(typeMenuOpen: MutableState<Boolean>) {
    setTypeMenuOpen(typeMenuOpen, false)
}

@Composable
private fun ColumnScope.TypeSelectorRow(
    typeIsOther: MutableState<Boolean>,
    type: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Other takes priority over the stored value, so the label reads Other even while a custom
        // name is kept; a blank value shows the placeholder.
        Text(
            if (isOtherSelected(typeIsOther)) {
                "✏️ Other"
            } else if (typeValue(type).isNotBlank()) {
                typeValue(type)
            } else {
                "Choose your industry"
            },
            color = if (isOtherSelected(typeIsOther) || typeValue(type).isNotBlank()) {
                // The primary colour marks any made choice, matching the first two label branches;
                // only the placeholder uses the secondary colour.
                textPrimary
            } else {
                textSecondary
            },
            fontSize = 14.sp,
        )
        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = "Choose your industry",
            tint = textSecondary,
        )
    }
}

@Composable
private fun ColumnScope.TypeMenuItems(
    type: MutableState<String>,
    typeIsOther: MutableState<Boolean>,
    typeMenuOpen: MutableState<Boolean>,
) {
    // One item per preset, tagged by preset id; picking one closes the menu, leaves Other mode and
    // stores the industry name as the type.
    RECEPTIONIST_PRESETS.forEach { preset ->
        DropdownMenuItem(
            text = {
                Text(
                    "${preset.emoji} ${preset.industry}",
                    color = textPrimary,
                    fontSize = 13.sp,
                )
            },
            onClick = {
                setTypeMenuOpen(typeMenuOpen, false)
                setOtherSelected(typeIsOther, false)
                setTypeValue(type, preset.industry)
            },
            modifier = Modifier.testTag("biz_type_option_${preset.id}"),
        )
    }
    // The Other item always comes after every preset.
    DropdownMenuItem(
        text = {
            Text(
                "❓ Other — I'll type it",
                color = textPrimary,
                fontSize = 13.sp,
            )
        },
        onClick = {
            setTypeMenuOpen(typeMenuOpen, false)
            // Clear a preset value when switching to a custom type.
            if (RECEPTIONIST_PRESETS.any { it.industry == typeValue(type) }) {
                // Only a value equal to a preset's industry is cleared, so the custom field starts
                // empty after a preset but keeps text typed earlier when Other is chosen again.
                setTypeValue(type, "")
            }
            setOtherSelected(typeIsOther, true)
        },
        modifier = Modifier.testTag("biz_type_other"),
    )
}
