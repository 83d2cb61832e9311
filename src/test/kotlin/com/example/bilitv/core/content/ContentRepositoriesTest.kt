/*
 * Exercises the content repositories with the constructor wiring the DI modules use: one database,
 * session gate, HTTP client, request factory and executor per test instance. Each instance also
 * gets a fresh StubServer, which @After stops after closing the database. Tests that need an
 * account call login first; it runs the web QR flow to Success, so the shared client carries the
 * login cookies. Each test then reads one repository and checks how it maps server data: home feed
 * caching per account, history and comment cursors, live line choice, search result kinds and
 * playback tracks.
 */
package com.example.bilitv.core.content

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.auth.impl.WebQrSessionRepository
import com.example.bilitv.core.content.impl.AccountRepositoryImpl
import com.example.bilitv.core.content.impl.CommentRepositoryImpl
import com.example.bilitv.core.content.impl.HomeRepositoryImpl
import com.example.bilitv.core.content.impl.LiveRepositoryImpl
import com.example.bilitv.core.content.impl.SearchRepositoryImpl
import com.example.bilitv.core.content.impl.VideoRepositoryImpl
import com.example.bilitv.core.database.ContentCacheEntity
import com.example.bilitv.core.database.di.DatabaseModule
import com.example.bilitv.core.model.CommentAvailability
import com.example.bilitv.core.model.ContentRef
import com.example.bilitv.core.model.HomeFeed
import com.example.bilitv.core.model.HomeSection
import com.example.bilitv.core.model.PlaybackRequest
import com.example.bilitv.core.model.QrLoginState
import com.example.bilitv.core.model.SearchRequest
import com.example.bilitv.core.model.SearchResult
import com.example.bilitv.core.model.VideoCard
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.wbi.WbiKeyProviderImpl
import com.example.bilitv.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The content repositories, wired as the DI modules wire them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentRepositoriesTest {
    private val stub = StubServer.start()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = DatabaseModule.provideDatabase(context)
    private val gate = AccountSessionGate()
    private val http = BiliHttpClient(context, gate)
    private val requests = EndpointRequestFactory(WbiKeyProviderImpl(http), http)
    private val executor = ApiExecutor(http, requests, gate)

    @After
    fun stop() {
        db.close()
        stub.stop()
    }

    /**
     * The key is confirmed before polling starts, so the poll may go straight to Success. first
     * stops at either end state, and check throws IllegalStateException unless that state was
     * Success.
     */
    private fun login() = runBlocking {
        val session = WebQrSessionRepository(context, http, requests, executor)
        val challenge = session.createWebQr()
        stub.confirmQr(challenge.key)
        check(session.pollWebQr(challenge.key).first { it is QrLoginState.Success || it is QrLoginState.Failed } == QrLoginState.Success)
    }

    @Test
    fun homeFeedMergesRecommendAndPopularAndCachesItPerAccount() = runBlocking {
        val dao = db.contentCacheDao()
        val cached = HomeFeed(listOf(HomeSection("recommend", "推荐", listOf(VideoCard("BV1cached0000", "cached", "", 1, 1, "up")))))
        // The row is stamped now with a lifetime of 15 * 60_000 = 900_000 ms, so it is still fresh
        // when refreshHome runs right after.
        dao.upsert(ContentCacheEntity("home:guest", Json.encodeToString(HomeFeed.serializer(), cached), System.currentTimeMillis(), 15 * 60_000L))

        // A fresh cache row of the guest is shown without a request.
        val home = HomeRepositoryImpl(http, requests, executor, dao)
        home.refreshHome()
        assertEquals(cached, home.observeHome().first())

        // Another account has no row yet: both sections come from the server and are cached under its key.
        login()
        home.refreshHome()
        val feed = home.observeHome().first()!!
        // The merged feed keeps recommend first and popular second.
        assertEquals(listOf("recommend", "popular"), feed.sections.map { it.id })
        assertTrue(feed.sections.all { section -> section.items.isNotEmpty() && section.items.all { it.bvid.startsWith("BV") } })
        // The row is keyed by the logged-in user id, so home:guest and home:20001 are kept side by
        // side.
        assertNotNull(dao.getByKey("home:20001"))
    }

    @Test
    fun historyPagesFollowTheCursorToTheEnd() = runBlocking {
        login()
        val account = AccountRepositoryImpl(http, requests, executor)
        val items = mutableListOf<VideoCard>()
        var key: String? = null
        // Starts with a null key for the first page and feeds each page's nextKey back in until it
        // comes back null.
        do {
            val page = account.getHistoryPage(key)
            items += page.items
            key = page.nextKey
        } while (key != null)

        // 36 cards across all pages, the first with aid 100033; only three carry a season id, and
        // they appear in page order.
        assertEquals(36, items.size)
        assertEquals(100033L, items.first().aid)
        assertEquals(listOf(3001L, 3003L, 3005L), items.mapNotNull { it.seasonId })
    }

    @Test
    fun commentsPageByCursorAndClosedSectionsReadAsDisabled() = runBlocking {
        val comments = CommentRepositoryImpl(requests, executor)
        // Video 100016 has its comment section closed, and the repository reports that as
        // DISABLED.
        assertEquals(CommentAvailability.DISABLED, comments.getComments(100016).availability)

        val first = comments.getComments(100001)
        assertTrue(first.items.first().isPinned)
        val second = comments.getComments(100001, cursor = first.nextCursor)
        assertNull(second.nextCursor)
        // Counting distinct ids over both pages checks that the cursor led to 24 different
        // comments in two requests.
        assertEquals(24, (first.items + second.items).map { it.id }.distinct().size)
    }

    @Test
    fun roomPlayInfoPrefersTheHlsLine() = runBlocking {
        val info = LiveRepositoryImpl(requests, executor).getRoomPlaybackInfo(21001, 10000)!!
        assertTrue(info.url, info.url.contains(".m3u8"))
        // The selected line is the first listed option, and an FLV line is still offered as an
        // alternative.
        assertEquals(info.lineOptions.first().id, info.currentLineId)
        assertTrue(info.lineOptions.any { it.url.contains(".flv") })
    }

    @Test
    fun searchMapsEachResultTypeToItsKind() = runBlocking {
        val search = SearchRepositoryImpl(requests, executor, db.searchHistoryDao())
        // The second argument picks the search type. live_room results map to LiveRoom, and
        // bili_user results map to Creator, whose liveRoomId points at the same room 21001. The
        // default type gives only Video results.
        val rooms = search.searchPage(SearchRequest("像素", "live_room")).items
        assertEquals(listOf(21001L), rooms.map { (it as SearchResult.LiveRoom).roomId })
        val users = search.searchPage(SearchRequest("像素", "bili_user")).items
        assertEquals(21001L, (users.single() as SearchResult.Creator).liveRoomId)
        val videos = search.searchPage(SearchRequest("像素城堡")).items
        assertTrue(videos.isNotEmpty() && videos.all { it is SearchResult.Video })
    }

    @Test
    fun playUrlGivesDashTracksOrTheDurlOfAnUploadWithoutDash() = runBlocking {
        val videos = VideoRepositoryImpl(http, requests, executor)
        val dash = videos.getPlayback(PlaybackRequest(ContentRef.Ugc("BV12N7xUzSUR"), cid = 500011, quality = 80))
        // Quality 80 is requested but 64 is selected, the highest of the three DASH video tracks
        // returned: 64, 32 and 16.
        assertEquals(64, dash.selectedQuality)
        assertEquals(listOf(64, 32, 16), dash.dash!!.video.map { it.id })
        assertTrue(dash.dash!!.audio.isNotEmpty() && dash.durl.isEmpty())

        // This upload has no DASH answer, so the result is a single durl segment of length
        // 293_000. Its URL names cid 500291 and quality 64, and backup URLs are present.
        val durl = videos.getPlayback(PlaybackRequest(ContentRef.Ugc("BV1CJG1EQLH1"), cid = 500291, quality = 80))
        assertNull(durl.dash)
        val segment = durl.durl.single()
        assertEquals(293_000L, segment.length)
        assertTrue(segment.url, segment.url.contains("/500291-1-64.mp4?") && segment.backupUrls.isNotEmpty())
    }
}
