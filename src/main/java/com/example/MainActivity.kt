/*
 * Starts the app: takes the GaraponViewModel from this activity's ViewModel store, so a rotation
 * gets the same instance back rather than a new one, and hands it to GaraponApp inside the default
 * Material theme.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelProvider
import com.example.ui.GaraponApp
import com.example.viewmodel.GaraponViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity's default factory builds the AndroidViewModel with the application.
        val viewModel = ViewModelProvider(this)[GaraponViewModel::class.java]
        setContent {
            MaterialTheme {
                GaraponApp(viewModel)
            }
        }
    }
}
