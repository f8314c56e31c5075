/*
 * The app's launcher activity: it shows ChronographScreen in the app theme, with the one
 * ChronographViewModel that lives as long as the activity's view-model store.
 */
package com.telledor.chronograph

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telledor.chronograph.ui.ChronographScreen
import com.telledor.chronograph.ui.ChronographViewModel
import com.telledor.chronograph.ui.theme.ChronographTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ChronographTheme {
                ChronographScreen(viewModel = viewModel<ChronographViewModel>())
            }
        }
    }
}
