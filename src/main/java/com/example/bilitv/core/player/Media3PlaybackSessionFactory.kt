/*
 * Injectable factory that builds a new PlaybackController on the application context for every
 * create call.
 */
package com.example.bilitv.core.player

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class Media3PlaybackSessionFactory @Inject constructor(
    @param:ApplicationContext private val context: Context
) : PlaybackSessionFactory {
    override fun create(): PlaybackSession = PlaybackController(context)
}
