/*
 * Shows a nearly full-screen dialog for choosing whether calls are forwarded only when missed or
 * always, and shows the dial code for that choice. The chosen mode lives in local Compose state
 * seeded from settings, and every recomposition rebuilds the code from settings.forwardToNumber
 * and that mode through gsmForwardCode. A blank code switches the code card into a notice and
 * removes the dial button, while a non-blank code can be handed to the phone's dialer. Nothing
 * leaves the dialog until the save button passes the mode and the unchanged carrier to onSave.
 */
package com.example.ui.dialogs

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.BorderStroke
import com.example.model.CallForwardingSettings
import com.example.model.gsmForwardCode
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.EmeraldGlow
import com.example.ui.theme.InputBackground
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Reads three fields of settings: forwardMode seeds the selection, forwardToNumber feeds the code,
 * and carrier is passed through to onSave untouched. onDismiss is wired both to the dialog's
 * dismiss request and to the close icon.
 */
@Composable
fun CallForwardingDialog(
    settings: CallForwardingSettings,
    onSave: (forwardMode: String, carrier: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on settings.forwardMode, so a new saved mode from the caller discards the local pick
    // and reseeds it, while taps survive ordinary recomposition. A saved value matching neither
    // mode title leaves no card highlighted and gets the missed-calls description below.
    var forwardMode by remember(settings.forwardMode) { mutableStateOf(settings.forwardMode) }
    // Captured during composition because the dial button's onClick lambda runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current

    // Forwarding code for the current number and mode; blank when there is no number to forward to.
    val gsmCode = gsmForwardCode(settings.forwardToNumber, forwardMode)
    // This one flag drives three places: the code card's heading, which body that card shows, and
    // whether the dial button item is emitted at all.
    val hasNumberToForwardTo = gsmCode.isNotBlank()

    // With default DialogProperties, a back press or a tap outside the card also calls onDismiss,
    // and any unsaved mode change is lost. Turning off the platform default width lets the 95%
    // width below take effect instead of the platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The cap is derived from the screen height: on an 800dp-tall screen it is 800 × 0.92 =
        // 736dp, and content taller than that scrolls inside the LazyColumn.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.92f)
                .clip(RoundedCornerShape(20.dp))
                .background(ObsidianBackground)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("call_forwarding_dialog"),
            colors = CardDefaults.cardColors(containerColor = ObsidianBackground)
        ) {
            // Each item block is one section, spaced 16dp apart; the dial button section exists
            // only when there is a code.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {

                // Header title
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = "Call forwarding",
                                color = TextPrimary,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "Let it catch what you miss — or every call.",
                                color = TextSecondary,
                                fontSize = 13.sp
                            )
                        }
                        // Closes without calling onSave, so a mode tapped but not saved is
                        // dropped.
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("close_call_forwarding_btn")
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close",
                                tint = TextSecondary,
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }
                }

                // Mode selection list
                item {
                    // The mode titles double as stored values, so editing a title string changes
                    // what is saved and what the selection and description checks below compare
                    // against.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            text = "WHICH CALLS TO SEND",
                            color = SapphireAura,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )

                        // The mode title is also the value passed to onSave.
                        val modes = listOf(
                            "Only the ones I miss" to
                                "You answer first. When you are busy, declined, or away, it picks up after a few rings.",
                            "Every call" to
                                "It answers straight away. Use this after hours or when you want all calls handled."
                        )

                        // Selection is an exact string match between the local forwardMode and the
                        // title, so only one card can be highlighted at a time.
                        modes.forEach { (title, desc) ->
                            val isSelected = forwardMode == title
                            val selectedBorderColor = if (isSelected) CyanAccent else ObsidianCardBorder
                            // A selected card is tinted with the glow colour at 12% alpha;
                            // unselected cards use the plain surface colour.
                            val bgColor = if (isSelected) CyanGlow.copy(alpha = 0.12f) else ObsidianSurface

                            // Tapping a card only updates local state, which recomposes this
                            // dialog, reselects the card and recomputes gsmCode for the new mode;
                            // nothing is persisted until the save button.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(ObsidianSurface)
                                    .border(1.dp, selectedBorderColor, RoundedCornerShape(12.dp))
                                    .clickable { forwardMode = title },
                                colors = CardDefaults.cardColors(containerColor = bgColor)
                            ) {
                                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        text = title,
                                        color = if (isSelected) CyanAccent else TextPrimary,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = desc,
                                        color = TextSecondary,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }

                // The forwarding code for the chosen mode, or a notice when there is no number yet.
                item {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(InputBackground)
                            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(14.dp)),
                        colors = CardDefaults.cardColors(containerColor = InputBackground)
                    ) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The heading switches with hasNumberToForwardTo, so it always matches
                            // the body branch chosen below.
                            Text(
                                text = if (hasNumberToForwardTo) "QUICK DIAL GSM CODE" else "NO NUMBER TO FORWARD TO YET",
                                color = SapphireAura,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The code text and its two notes appear only when gsmForwardCode
                            // returned a non-blank string.
                            if (hasNumberToForwardTo) {
                                Text(
                                    text = gsmCode,
                                    modifier = Modifier.testTag("forwarding_gsm_code"),
                                    color = EmeraldGlow,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.sp
                                )
                                // Only the exact title "Every call" gets the all-calls
                                // description; any other mode value, including an unrecognised
                                // saved one, gets the missed-calls text.
                                Text(
                                    text = if (forwardMode == "Every call")
                                        "Dial this from your cell phone once and every call goes straight to your receptionist — good for after hours or vacations."
                                    else
                                        "Dial this from your cell phone once to activate conditional forwarding automatically on Rogers, Bell, Telus, AT&T or T-Mobile.",
                                    color = TextSecondary,
                                    fontSize = 12.sp
                                )
                                // This turn-off line is fixed text that lists both cancel codes
                                // whichever mode is selected.
                                Text(
                                    text = "Turn off any time: dial ##21# (every call) or ##004# (missed calls).",
                                    color = TextMuted,
                                    fontSize = 11.sp
                                )
                            } else {
                                // Shown whenever the code is blank, so the user gets no code to
                                // copy until a forwarding number exists.
                                Text(
                                    text = "Your receptionist line hasn't been assigned a number yet, so there is nothing to forward your calls to. The code to dial appears here the moment your number is live — don't forward to any other number in the meantime.",
                                    modifier = Modifier.testTag("forwarding_no_number"),
                                    color = TextSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }

                // Opens the dialer with the forwarding code; failures are ignored.
                if (hasNumberToForwardTo) {
                    // Because this item is emitted conditionally, the button and its test tag are
                    // absent from the tree when there is no number, not just disabled.
                    item {
                        Button(
                            onClick = {
                                try {
                                    // The code for the chosen mode, e.g. "*004*15550100000#"; its
                                    // '*' and '#' are encoded so the dialer gets the whole code.
                                    val dialerUri = Uri.parse("tel:${Uri.encode(gsmCode)}")
                                    // ACTION_DIAL only pre-fills the dialer and leaves placing the
                                    // call to the user, so the app needs no call permission. It
                                    // also means the forwarding only changes once the user dials.
                                    context.startActivity(Intent(Intent.ACTION_DIAL, dialerUri))
                                } catch (e: Throwable) {}
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .testTag("test_dial_btn"),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = ObsidianCard, contentColor = TextPrimary),
                            border = BorderStroke(1.dp, ObsidianBorderGlow)
                        ) {
                            Icon(imageVector = Icons.Default.Call, contentDescription = "Dial", tint = CyanAccent, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(text = "Dial forwarding code", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = CyanAccent)
                        }
                    }
                }

                // Save changes button
                item {
                    // Sends the current local mode and settings.carrier as given; this dialog does
                    // not call onDismiss afterwards, so whether it closes after saving is left to
                    // the caller.
                    Button(
                        onClick = {
                            onSave(
                                forwardMode,
                                settings.carrier
                            )
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp).testTag("save_forwarding_btn"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CyanGlow, contentColor = androidx.compose.ui.graphics.Color.White)
                    ) {
                        Text(text = "Save forwarding preferences", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = androidx.compose.ui.graphics.Color.White)
                    }
                }
            }
        }
    }
}
