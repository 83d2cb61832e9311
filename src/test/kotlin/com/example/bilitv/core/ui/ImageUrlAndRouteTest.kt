/*
 * Checks three pure helpers used by the UI: image URL normalisation, video card route resolution
 * and danmaku keyword blocking.
 */
package com.example.bilitv.core.ui

import com.example.bilitv.core.model.DanmakuKeywordRules
import com.example.bilitv.core.model.ImageQuality
import com.example.bilitv.core.model.VideoCardOpenMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImageUrlAndRouteTest {
    @Test
    fun coverUrlsAreResizedUnlessOriginalIsAsked() {
        val url = "//i0.hdslb.com/bfs/archive/a.jpg@100w.webp?x=1"
        // A protocol-relative URL gets https, and its resize suffix is replaced by one for the
        // asked width: 300 gives 320w, 0e and 80q.
        assertEquals("https://i0.hdslb.com/bfs/archive/a.jpg@320w_0e_80q.webp?x=1", normalizeImageUrl(url, ImageQuality.AUTO, 300))
        // ORIGINAL drops the whole @ suffix, format included, and keeps the query.
        assertEquals("https://i0.hdslb.com/bfs/archive/a.jpg?x=1", normalizeImageUrl(url, ImageQuality.ORIGINAL, 300))
        // Other hosts are only upgraded to https.
        assertEquals("https://example.com/a.jpg", normalizeImageUrl("http://example.com/a.jpg", ImageQuality.AUTO, 300))
    }

    @Test
    fun cardRoutesFollowTheOpenModeUnlessDetailIsForced() {
        // DIRECT_PLAY turns a detail route into a player route, with 0 appended for a plain BV id;
        // a pgc route keeps its query.
        assertEquals("player/BV1xx/0", resolveVideoCardRoute("detail/BV1xx", VideoCardOpenMode.DIRECT_PLAY))
        assertEquals("player/pgc/7?epId=3", resolveVideoCardRoute("detail/pgc/7?epId=3", VideoCardOpenMode.DIRECT_PLAY))
        // forceVideoDetailRoute marks the route so that direct play leaves it alone, and the
        // result is the bare detail route.
        assertEquals("detail/BV1xx", resolveVideoCardRoute("detail/BV1xx".forceVideoDetailRoute(), VideoCardOpenMode.DIRECT_PLAY))
        assertEquals("detail/BV1xx", resolveVideoCardRoute("detail/BV1xx", VideoCardOpenMode.DETAIL))
    }

    @Test
    fun danmakuKeywordRulesBlockExactAndContainedWords() {
        // Exact words match after trimming, but extra characters stop an exact match.
        assertTrue(DanmakuKeywordRules.isBlocked(" 前方高能 ", exactWords = listOf("前方高能"), containsWords = emptyList()))
        assertFalse(DanmakuKeywordRules.isBlocked("前方高能!!", exactWords = listOf("前方高能"), containsWords = emptyList()))
        // Contained words match regardless of case.
        assertTrue(DanmakuKeywordRules.isBlocked("Big SPOILER here", exactWords = emptyList(), containsWords = listOf("spoiler")))
    }
}
