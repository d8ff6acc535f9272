/*
 * Draws a row of rounded bars whose heights pulse on staggered timers while audio plays and sit at
 * a quarter height otherwise.
 */
package com.example.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.TextMuted

/** Decorative sound bars: they bounce while [isPlaying], and rest low otherwise. */
@Composable
fun AudioEqualizerBars(isPlaying: Boolean, barCount: Int, maxHeight: Dp, barWidth: Dp, spacing: Dp) {
    // One infinite transition drives all bars. Its animations keep running even when not playing,
    // and only the height ignores them then.
    val transition = rememberInfiniteTransition(label = "eq")
    Row(
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.height(maxHeight)
    ) {
        // Bar i cycles every 300 + i·70 ms, so bar 0 takes 300 ms and bar 3 takes 510 ms. The
        // different periods keep the bars out of step.
        repeat(barCount) { i ->
            val level by transition.animateFloat(
                initialValue = 0.25f, targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(300 + i * 70), RepeatMode.Reverse),
                label = "bar$i"
            )
            // The empty Row serves as a filled box. A corner radius of half the width rounds the
            // ends fully.
            Row(
                Modifier
                    .width(barWidth)
                    .height(maxHeight * (if (isPlaying) level else 0.25f))
                    .background(if (isPlaying) CyanAccent else TextMuted, RoundedCornerShape(barWidth / 2))
            ) {}
        }
    }
}
