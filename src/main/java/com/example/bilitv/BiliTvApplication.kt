/*
 * Configures process-wide services when the app starts: a debug-only StrictMode network check,
 * focus memory, a background buvid3 request and Coil's global image loader. Hilt injects
 * httpClient and preferencesStore during super.onCreate(), so every later step may use them.
 * Images load through their own OkHttp client, a memory cache and a disk cache whose size comes
 * from the stored limit and free space.
 */
package com.example.bilitv

import android.content.pm.ApplicationInfo
import android.os.StrictMode
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.example.bilitv.core.datastore.imageCacheQuotaBytes
import com.example.bilitv.core.datastore.UserPreferencesStore
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.ui.FocusMemoryStore
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

@HiltAndroidApp
class BiliTvApplication : Hilt_BiliTvApplication() {

    @Inject lateinit var httpClient: BiliHttpClient
    @Inject lateinit var preferencesStore: UserPreferencesStore

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and later launches,
     * and work runs on Dispatchers.Default, off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()

        // In debuggable builds any network call on the main thread crashes the app, which is why
        // the buvid3 request below is launched on appScope.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .penaltyDeath()
                    .build()
            )
        }

        FocusMemoryStore.initialize(this)
        appScope.launch { httpClient.ensureBuvid3() }

        // Image requests go out with a browser user agent and the site referer, upgraded to HTTPS.
        val imageOkHttp = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val original = chain.request()
                val originalUrl = original.url.toString()
                val builder = original.newBuilder()
                    .header("User-Agent", IMAGE_USER_AGENT)
                    .header("Referer", "https://www.bilibili.com")
                if (originalUrl.startsWith("http://")) {
                    builder.url(originalUrl.replaceFirst("http://", "https://"))
                }
                chain.proceed(builder.build())
            }
            .build()

        // Blocks startup until the first preferences value arrives, and if reading fails, 0 is
        // passed as the configured limit.
        val configuredLimitMb = runCatching {
            runBlocking(Dispatchers.IO) { preferencesStore.preferences.first().imageCacheLimitMb }
        }.getOrDefault(0)
        val cacheDir = cacheDir
        val imageCacheDir = File(cacheDir, "image_cache")
        val diskCacheBytes = imageCacheQuotaBytes(
            configuredLimitMb = configuredLimitMb,
            usableBytes = cacheDir.usableSpace,
        )

        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .okHttpClient(imageOkHttp)
                .memoryCache {
                    // The memory cache may hold up to a quarter of the memory available to the
                    // app.
                    MemoryCache.Builder(this)
                        .maxSizePercent(0.25)
                        .build()
                }
                .apply {
                    // A null quota disables disk caching, and otherwise images are stored in
                    // image_cache under cacheDir, capped at the quota.
                    if (diskCacheBytes == null) {
                        diskCachePolicy(CachePolicy.DISABLED)
                    } else {
                        diskCache {
                            DiskCache.Builder()
                                .directory(imageCacheDir)
                                .maxSizeBytes(diskCacheBytes)
                                .build()
                        }
                    }
                }
                .crossfade(150)
                .build(),
        )
    }

    private companion object {
        const val IMAGE_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14; TV) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36"
    }
}
