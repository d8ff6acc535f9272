package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

@Composable
fun CourtneyScreen(uiState: AppUiState, viewModel: AppViewModel) {
    TODO("#7")
}
