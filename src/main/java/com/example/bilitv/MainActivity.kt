/*
 * Single Hilt-enabled activity whose Compose content is MainScaffold wrapped in BLBLZDTheme, so
 * the scaffold and everything it draws render inside that theme.
 */
package com.example.bilitv

import android.os.Bundle
import androidx.activity.compose.setContent
import com.example.bilitv.ui.MainScaffold
import com.example.bilitv.ui.theme.BLBLZDTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BLBLZDTheme {
                MainScaffold()
            }
        }
    }
}
