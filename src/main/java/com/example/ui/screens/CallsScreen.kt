/*
 * Renders the call history screen: a header with a status line and three actions, a search field,
 * a row of category chips with counts, and a list of call cards filtered by both category and
 * search text. CallsScreen reads everything it shows from AppUiState and hands every user action
 * to AppViewModel, so the screen changes only when a new uiState arrives. Each call in the
 * filtered list is drawn by CallHistoryCard, which gets its playback, loading and lock flags and
 * its callbacks from CallsScreen. CategoryBadge draws the small label in each card's header.
 * Recording playback is tracked by call ids in the state, so only the card whose id matches shows
 * the spinner or the stop icon.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CheckCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.CallCategory
import com.example.model.CallRecord
import com.example.model.formatCallDuration
import com.example.ui.components.AudioEqualizerBars
import com.example.ui.theme.*
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

/**
 * Stateless screen: the search query, the selected category, the loading flags and the recording
 * ids all come from uiState, and every tap or keystroke calls a view model method instead of
 * changing local state.
 */
@Composable
fun CallsScreen(
    uiState: AppUiState,
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    val appColors = LocalAppColors.current

    // The filtered list is cached and rebuilt only when the full list, the category or the query
    // changes. Other state changes, such as the loading flags or the playing id, reuse the cached
    // result and do not filter again.
    val filteredCalls = remember(uiState.callsList, uiState.selectedCategory, uiState.searchQuery) {
        uiState.callsList.filter { call ->
            val matchesCat = when (uiState.selectedCategory) {
                // ALL keeps every call whatever its category. Every other branch keeps only calls
                // whose category equals the selected one.
                CallCategory.ALL -> true
                // This when is used as a value and has no else branch, so a new CallCategory value
                // needs its own branch here before the code compiles.
                CallCategory.BOOKED -> call.category == CallCategory.BOOKED
                CallCategory.LEADS -> call.category == CallCategory.LEADS
                CallCategory.MESSAGES -> call.category == CallCategory.MESSAGES
                CallCategory.SPAM -> call.category == CallCategory.SPAM
            }

            // An empty query matches every call. Otherwise the query must appear, ignoring case,
            // inside the caller name, the summary or the phone number. For example, "ann" matches
            // a caller named "Joanne", and "55" matches a number containing 55 even when the name
            // does not. The query is not trimmed, so " ann" with a leading space does not match
            // "Joanne".
            val matchesSearch = uiState.searchQuery.isEmpty() ||
                    call.callerName.contains(uiState.searchQuery, ignoreCase = true) ||
                    call.summary.contains(uiState.searchQuery, ignoreCase = true) ||
                    call.phoneNumber.contains(uiState.searchQuery, ignoreCase = true)

            // A call is kept only if both tests pass. For example, with LEADS selected and the
            // query "smith", only lead calls that mention smith somewhere in those three fields
            // remain.
            matchesCat && matchesSearch
        }
    }

    // One lazy list holds the header, the search field and the chip row as fixed items, followed
    // by either a single empty-state card or one card per filtered call. The 14dp spacing applies
    // between all of them.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(obsidianBackground)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // --- Header & Export ---
        item {
            // The title column gets weight 1f, so it takes whatever width the three controls
            // leave. Its texts then shorten with an ellipsis instead of pushing the controls off
            // the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Call History",
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The status line is checked in a fixed order: a load error wins over
                    // everything, then live calls, then the signed-out sample case. Only what
                    // remains shows "Loading your calls…". For example, a signed-in user with
                    // callsAreLive false and no error sees the loading text.
                    Text(
                        text = when {
                            uiState.callsLoadError != null -> "Couldn't load your calls"
                            // The count comes from userProfile.callsUsed, not from callsList. It
                            // can therefore differ from the number in the ALL chip.
                            uiState.callsAreLive -> "${uiState.userProfile.callsUsed} calls this cycle"
                            !uiState.isSignedIn -> "Sample calls — sign in to see your own"
                            else -> "Loading your calls…"
                        },
                        fontSize = 12.sp,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Starts a test call to the receptionist line
                IconButton(
                    onClick = { viewModel.startTestCall() },
                    modifier = Modifier.testTag("calls_test_call_btn")
                ) {
                    Icon(
                        Icons.Default.PhoneInTalk,
                        contentDescription = "Test call your receptionist line",
                        tint = appColors.primaryAccent,
                        modifier = Modifier.size(20.dp)
                    )
                }
                // Refresh asks the view model to load the live calls again. While isLoadingCalls
                // is true, the refresh icon is replaced by a small progress indicator inside the
                // same button.
                IconButton(
                    onClick = { viewModel.loadLiveCalls() },
                    modifier = Modifier.testTag("refresh_calls_btn")
                ) {
                    if (uiState.isLoadingCalls) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = appColors.primaryAccent
                        )
                    } else {
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = "Refresh calls",
                            tint = appColors.primaryAccent,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                // Export is delegated to the view model. Only the label below reflects the result.
                Button(
                    onClick = { viewModel.exportToCsv() },
                    modifier = Modifier.testTag("export_csv_btn"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = obsidianCard,
                        contentColor = textPrimary
                    ),
                    border = BorderStroke(1.dp, obsidianBorderGlow),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Icon(
                            Icons.Default.FileDownload,
                            contentDescription = "Export CSV",
                            tint = appColors.primaryAccent,
                            modifier = Modifier.size(16.dp)
                        )
                        // The label reads "Exported!" for as long as isExportCsvSuccess stays
                        // true. Nothing here sets it back to false.
                        Text(
                            text = if (uiState.isExportCsvSuccess) "Exported!" else "Export CSV",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }

        // --- Search Bar ---
        item {
            // The field is controlled: its text is uiState.searchQuery, and each edit goes through
            // setSearchQuery. Typed characters appear only once the state holding them comes back.
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = { viewModel.setSearchQuery(it) },
                placeholder = { Text("Search calls") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                trailingIcon = {
                    if (uiState.searchQuery.isNotEmpty()) {
                        // The clear button exists only while the query is non-empty. Setting the
                        // query to "" makes every call pass the search test again.
                        IconButton(onClick = { viewModel.setSearchQuery("") }) {
                            Icon(Icons.Default.Close, contentDescription = "Clear search")
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(inputBackground)
                    .testTag("calls_search_input"),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = cyanAccent,
                    unfocusedBorderColor = obsidianCardBorder
                )
            )
        }

        // --- Category Filters ---
        item {
            // The chip row scrolls horizontally, so all five chips stay reachable on narrow
            // screens.
            LazyRow(
                contentPadding = PaddingValues(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chip counts are taken from the full callsList, not from the filtered list, so
                // they do not change as the user types a search. For example, 10 calls of which 3
                // are booked and 2 are spam give "ALL (10)", "BOOKED (3)" and "SPAM (2)". These
                // counts are recounted on every recomposition of this item.
                val categories = listOf(
                    CallCategory.ALL to "ALL (${uiState.callsList.size})",
                    CallCategory.BOOKED to "BOOKED (${uiState.callsList.count { it.category == CallCategory.BOOKED }})",
                    CallCategory.LEADS to "LEADS (${uiState.callsList.count { it.category == CallCategory.LEADS }})",
                    CallCategory.MESSAGES to "MESSAGES (${uiState.callsList.count { it.category == CallCategory.MESSAGES }})",
                    CallCategory.SPAM to "SPAM (${uiState.callsList.count { it.category == CallCategory.SPAM }})"
                )

                // The chips are laid out by index over the fixed five-entry list, and each entry
                // is split into its category and its label.
                items(categories.size) { index ->
                    val (category, label) = categories[index]
                    // Exactly one chip is active: the one equal to selectedCategory. It gets the
                    // cyan tint, border and text colour.
                    val isActive = uiState.selectedCategory == category
                    
                    // The clip comes before the background and the border, so both follow the pill
                    // shape. The clickable comes before the padding, so taps on the padded area
                    // also select the category. The test tag is built from the category name, for
                    // example category_tab_SPAM.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (isActive) cyanAccentAlpha15 else obsidianCard)
                            .border(
                                1.dp,
                                if (isActive) cyanAccent else obsidianCardBorder,
                                RoundedCornerShape(20.dp)
                            )
                            .clickable { viewModel.setSelectedCategory(category) }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                            .testTag("category_tab_${category.name}"),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = label,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (isActive) cyanAccent else textSecondary
                        )
                    }
                }
            }
        }

        // --- Call Logs List ---
        if (filteredCalls.isEmpty()) {
            // This card replaces the list whenever no call passes the filters. That happens after
            // a failed load, when the list is empty, or when the category or search excludes
            // everything.
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 32.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = obsidianCard)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            Icons.Default.PhoneMissed,
                            contentDescription = "No calls",
                            tint = textMuted,
                            modifier = Modifier.size(48.dp)
                        )
                        // When a load error is set, the empty card's title and body use the error
                        // wording instead of the filter hint. This wording shows only when the
                        // filtered list is empty; the header status line reports the error either
                        // way.
                        Text(
                            text = if (uiState.callsLoadError != null) "Couldn't load your calls" else "No calls match your filter",
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The body inserts callsLoadError itself into the message, followed by the
                        // fixed advice to tap refresh.
                        Text(
                            text = if (uiState.callsLoadError != null) {
                                "${uiState.callsLoadError} — nothing is shown here rather than someone else's calls. Tap refresh above to try again."
                            } else {
                                "Try switching categories or clearing search keywords."
                            },
                            color = textSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
            }
        } else {
            // Items are keyed by call id, so each card stays tied to its call when filtering or
            // reloading moves it. Ids must be unique within filteredCalls, because LazyColumn
            // rejects duplicate keys.
            items(
                count = filteredCalls.size,
                key = { index -> filteredCalls[index].id }
            ) { index ->
                val call = filteredCalls[index]
                // Two separate ids drive the recording control. This one turns on the spinner, and
                // playingRecordingCallId switches play to stop. Only the card whose id matches
                // shows either state.
                val isLoadingAudio = uiState.recordingLoadingCallId == call.id
                // Tapping the card first sets the selected call and then sets the detail to open.
                // The handled toggle and playback pass only the call's id, together with its
                // recordingPath in the case of playback. Recordings are locked or unlocked per
                // user, not per call, through userProfile.recordingsLocked.
                CallHistoryCard(
                    call = call,
                    onClick = {
                        viewModel.setSelectedCall(call)
                        viewModel.setCallDetailOpen(true)
                    },
                    onToggleHandled = {
                        viewModel.toggleCallHandled(call.id)
                    },
                    isPlayingRecording = uiState.playingRecordingCallId == call.id,
                    isLoadingRecording = isLoadingAudio,
                    onPlayRecording = {
                        viewModel.playRecording(call.recordingPath, call.id)
                    },
                    recordingsLocked = uiState.userProfile.recordingsLocked
                )
            }
        }
    }
}

/**
 * Renders a single item in the call timeline feed list.
 */
@Composable
fun CallHistoryCard(
    call: CallRecord,
    onClick: () -> Unit,
    onToggleHandled: () -> Unit,
    modifier: Modifier = Modifier,
    isPlayingRecording: Boolean = false,
    isLoadingRecording: Boolean = false,
    onPlayRecording: () -> Unit = {},
    // True when the plan doesn't include recording playback: the duration row stays,
    // but the play control is replaced by a lock.
    recordingsLocked: Boolean = false,
) {
    // The accent colour comes from the theme's local composition, so the avatar initials, the play
    // controls and the transcript button follow the active theme.
    val appColors = LocalAppColors.current
    // Handled calls are drawn at 65% opacity but stay clickable. Booked calls get a
    // half-transparent sapphire border, and all other categories get the default glow border. The
    // clickable covers the whole card and runs the same onClick as the transcript button.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (call.isHandled) 0.65f else 1f)
            .border(
                width = 1.dp,
                color = if (call.category == CallCategory.BOOKED) {
                    sapphireAura.copy(alpha = 0.5f)
                } else {
                    obsidianBorderGlow
                },
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onClick)
            .testTag("call_item_${call.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = obsidianCard)
    ) {
        // The card stacks three parts with 12dp between them: the header row, the summary text,
        // and the playback and transcript row.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Header row: initials avatar, name, category badge and handled toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left side of the header: the initials avatar next to the caller name and the
                // phone number.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Initials Avatar circle
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(obsidianSurface)
                            .border(1.dp, obsidianBorderGlow, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar shows call.initials exactly as the record provides it.
                        // Nothing here derives or shortens it.
                        Text(
                            text = call.initials,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = appColors.primaryAccent
                        )
                    }

                    Column {
                        Text(
                            text = call.callerName,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            color = textPrimary
                        )
                        Text(
                            text = call.phoneNumber,
                            fontSize = 11.sp,
                            color = textMuted
                        )
                    }
                }

                // Right-hand header controls: category badge, timestamp and handled toggle
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The badge wording and colours come from CategoryBadge. A MESSAGES call shows
                    // the generic CALL label.
                    CategoryBadge(category = call.category)
                    
                    Text(
                        text = call.timestamp,
                        fontSize = 12.sp,
                        color = textSecondary,
                        fontWeight = FontWeight.Medium
                    )

                    // The toggle only calls onToggleHandled. The icon, the green or muted tint,
                    // and the spoken description all follow call.isHandled, so they change when
                    // the updated call arrives.
                    IconButton(
                        onClick = onToggleHandled,
                        modifier = Modifier
                            .size(28.dp)
                            .testTag("toggle_handled_${call.id}")
                    ) {
                        Icon(
                            imageVector = if (call.isHandled) Icons.Default.CheckCircle else Icons.Default.CheckCircleOutline,
                            contentDescription = if (call.isHandled) "Handled — tap to mark unhandled" else "Mark handled",
                            tint = if (call.isHandled) emeraldGreen else textMuted,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }

            // Main Call Summary Text
            Text(
                text = call.summary,
                fontSize = 13.sp,
                color = textPrimary,
                lineHeight = 18.sp
            )

            // Audio playback details & duration row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(obsidianSurface)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This group takes weight 1f, so the transcript button keeps its natural width and
                // the one-line text beside the bars shortens with an ellipsis.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.weight(1f)
                ) {
                    // There are three cases. With no recording, neither the lock nor the play
                    // control appears. With a recording and a locked plan, only the lock appears.
                    // With a recording and an unlocked plan, only the play control appears.
                    // Because the two conditions exclude each other, the lock and the play control
                    // never appear together.
                    if (call.recordingPath != null && recordingsLocked) {
                        // A recording exists, but playback isn't on the current plan.
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = "Playing recordings back is on Pro and above",
                            tint = textSecondary,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    if (call.recordingPath != null && !recordingsLocked) {
                        IconButton(
                            onClick = onPlayRecording,
                            modifier = Modifier
                                .size(28.dp)
                                .testTag("play_recording_btn")
                        ) {
                            // While the recording is loading, the spinner replaces the icon even
                            // if isPlayingRecording is also true. Otherwise the icon is stop while
                            // playing and play while idle, and the button's onPlayRecording is the
                            // same in both cases.
                            if (isLoadingRecording) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.dp),
                                    strokeWidth = 2.dp,
                                    color = appColors.primaryAccent
                                )
                            } else {
                                Icon(
                                    imageVector = if (isPlayingRecording) Icons.Default.Stop else Icons.Default.PlayArrow,
                                    contentDescription = if (isPlayingRecording) "Stop playback" else "Play recording",
                                    tint = appColors.primaryAccent,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                    // Decorative sound bars
                    AudioEqualizerBars(
                        isPlaying = isPlayingRecording,
                        barCount = 8,
                        maxHeight = 14.dp,
                        barWidth = 2.5.dp,
                        spacing = 2.dp
                    )
                    
                    // The text is chosen in order: no recording shows the formatted duration, a
                    // locked recording shows the plan message in place of the duration, and an
                    // unlocked recording shows the duration again. For example, a locked call with
                    // a recording never shows its length here.
                    Text(
                        text = when {
                            call.recordingPath == null -> "${formatCallDuration(call.durationSeconds)} call"
                            recordingsLocked -> "Recorded and on file — playback is on Pro and above"
                            else -> "${formatCallDuration(call.durationSeconds)} call"
                        },
                        fontSize = 11.sp,
                        color = textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // View transcript / details button; opens the same detail as tapping the card.
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier
                        .heightIn(min = 28.dp)
                        .testTag("view_transcript_btn"),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = appColors.primaryAccent
                    ),
                    border = BorderStroke(1.dp, appColors.primaryAccent.copy(alpha = 0.4f)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // The icon description and the label both switch on whether the transcript is
                    // non-empty. An empty transcript shows "Details" instead of "Transcript", but
                    // the button still opens the same detail.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Description,
                            contentDescription = if (call.transcript.isNotEmpty()) "View transcript" else "View details",
                            modifier = Modifier.size(14.dp)
                        )
                        Text(
                            text = if (call.transcript.isNotEmpty()) "Transcript" else "Details",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps a call category to a short label and a pair of background and text colours for the pill in
 * each card header.
 */
@Composable
fun CategoryBadge(category: CallCategory) {
    val appColors = LocalAppColors.current
    // BOOKED, LEADS and SPAM each get their own label and tinted background. Every other value,
    // including MESSAGES and ALL, falls to the else branch and shows "CALL" in neutral colours.
    // Note that LEADS is shown in the singular as "LEAD".
    val (label, bgColor, textColor) = when (category) {
        CallCategory.BOOKED -> Triple("BOOKED", sapphireAura.copy(alpha = 0.2f), appColors.primaryAccent)
        CallCategory.LEADS -> Triple("LEAD", emeraldGreen.copy(alpha = 0.2f), emeraldGlow)
        CallCategory.SPAM -> Triple("SPAM", roseBadge.copy(alpha = 0.2f), roseBadge)
        else -> Triple("CALL", obsidianCard, textSecondary)
    }

    // The clip comes before the background, so the tint fills only the rounded 6dp shape. The
    // padding inside it sets the pill's size around the 9sp label.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .padding(horizontal = 7.dp, vertical = 3.dp)
    ) {
        Text(
            text = label,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            color = textColor,
            letterSpacing = 0.5.sp
        )
    }
}
