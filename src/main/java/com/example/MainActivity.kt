/*
 * Starts the app and hands one AppViewModel to the whole Compose tree. The light or dark theme
 * follows the view model's UI state.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import com.example.ui.AppContent
import com.example.ui.theme.AppTheme
import com.example.viewmodel.AppViewModel

class MainActivity : ComponentActivity() {
    // A factory for this activity's own Application (the shared default keeps the first one it saw).
    private val viewModel: AppViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // collectAsState recomposes on every uiState emission, so flipping isDarkMode
            // re-themes everything under AppTheme without restarting the activity.
            val uiState by viewModel.uiState.collectAsState()
            AppTheme(darkTheme = uiState.isDarkMode) {
                AppContent(viewModel)
            }
        }
    }
}
