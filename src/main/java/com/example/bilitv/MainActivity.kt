package com.example.bilitv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With @AndroidEntryPoint, Hilt can supply dependencies to this activity and the screens
        // it hosts.
        setContent {
            UnderwhelmingMusicTheme {
                UwmRootScreen()
            }
        }
    }
}
