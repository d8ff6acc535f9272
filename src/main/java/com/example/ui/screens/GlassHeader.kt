package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/** A screen's title block: an emoji, the title and one line under it. */
@Composable
fun GlassHeader(emoji: String, title: String, subtitle: String) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text("$emoji  $title", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
