package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

// Compact time field that opens a dropdown of the given options; an override is highlighted.
@Composable
private fun DayTimeChooser(
    time: String,
    isOverride: Boolean,
    options: List<String>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Menu visibility is local to each chooser; picking an option or dismissing the menu closes
    // it.
    var showMenu by remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // An override switches border, text colour and weight together, so all three follow
        // isOverride.
        val borderColor = if (isOverride) CyanAccent else ObsidianCardBorder
        val textColor = if (isOverride) CyanAccent else TextSecondary
        val fontWeight = if (isOverride) FontWeight.Bold else FontWeight.Normal

        // Clipping comes before background and clickable so the fill and the press ripple follow
        // the rounded corners, and the whole field opens the menu.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(ObsidianCard)
                .border(1.dp, borderColor, RoundedCornerShape(6.dp))
                .clickable { showMenu = true }
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // Kept to one line with an ellipsis so a long time string cannot make the field
            // taller.
            Text(
                text = time,
                color = textColor,
                fontSize = 11.sp,
                fontWeight = fontWeight,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // The menu is capped at 260.dp, so a long option list scrolls inside it. Highlighting uses
        // exact string equality, so a time missing from options highlights no item.
        DropdownMenu(
            expanded = showMenu,
            onDismissRequest = { showMenu = false },
            modifier = Modifier.heightIn(max = 260.dp).background(ObsidianCard)
        ) {
            // One item per option; the currently selected time is highlighted
            options.forEach { opt ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = opt,
                            color = if (opt == time) CyanAccent else TextPrimary,
                            fontSize = 11.sp,
                            fontWeight = if (opt == time) FontWeight.Bold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        showMenu = false
                        onPick(opt)
                    }
                )
            }
        }
    }
}
