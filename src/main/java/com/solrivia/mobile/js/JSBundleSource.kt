/*
 * Fetches a JavaScript bundle over HTTP, using a remote info.json to decide whether and where to
 * download it, and caches the bundle and its info on disk. load either always downloads (dev mode)
 * or picks the first source that applies: the app-specific bundle, then an SDK support bundle
 * behind the minimum-SDK check, then the minimum-OS check, then the default production bundle when
 * info.version compares as 1 against currentVersion. A companion-wide loaded flag is shared by
 * every instance and short-circuits later load calls. Cache writes and reads are dispatched on one
 * scope, by default a shared one with parallelism 1. Errors other than cancellation are logged
 * through LogService and become a Failure or null.
 */
package com.solrivia.mobile.js

import com.solrivia.ktx.compareVersions
import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.OS_VERSION
import com.solrivia.mobile.PLATFORM
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinBundleLoadError
import com.solrivia.mobile.logger.kotlinSdkEvent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.io.buffered
import kotlinx.io.writeString
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.serialization.Serializable

/**
 * Defaults tie dev mode to BuildKonfig.JS_ENV and use the system file system and the shared
 * companion scope; tests can inject each of them and the HTTP client.
 */
class JSBundleSource(
    private val cacheDir: String,
    private val appDataService: AppDataServiceBase,
    private val logService: LogService,
    private val devMode: Boolean = BuildKonfig.JS_ENV == "dev",
    internal val httpClient: HttpClient = HttpClient {
        /**
         * The socket, request and connect timeouts are each 5000 ms, so a stalled info or bundle
         * request throws, and load turns that into a Failure.
         */
        install(HttpTimeout) {
            socketTimeoutMillis = 5000
            requestTimeoutMillis = 5000
            connectTimeoutMillis = 5000
        }
    },
    private val fileSystem: FileSystem = SystemFileSystem,
    private val coroutineScope: CoroutineScope = Companion.coroutineScope
) {
    // Built once from appDataService and invoked on every log send.
    private val logContext = logContextFromAppData(appDataService)

    // Any network or decoding error thrown here propagates to load's catch block.
    private suspend fun getInfo(baseUrl: String): Info {
        val responseInfo = httpClient.get {
            url("$baseUrl/$INFO_NAME")
        }
        return defaultJson.decodeFromString(responseInfo.bodyAsText())
    }

    // Returns Success with the bundle text and its Info, NoUpdates, or Failure with a message; it
    // never throws except on cancellation.
    suspend fun load(currentVersion: String): Result {
        // loaded lives in the companion, so once any instance sets it, every later call returns
        // NoUpdates without touching the network.
        if (loaded) return Result.NoUpdates
        return try {
            // Dev mode skips every version, SDK and OS check and always downloads.
            if (devMode) {
                val info = getInfo(BuildKonfig.BUNDLE_URL_DEV)
                val url = info.devBundle ?: "${BuildKonfig.BUNDLE_URL_DEV}/$BUNDLE_NAME"
                return Result.Success(
                    httpClient.get {
                        url(url)
                    }.bodyAsText().also {
                        loaded = true
                    },
                    info
                )
            } else {
                val info = getInfo(BuildKonfig.BUNDLE_URL)
                val appData = appDataService.getAppData()
                // appData.bundle is the key into the current platform's app-bundle map.
                info.appBundle?.platformBundle?.get(appData.bundle)?.let {
                    val url = it.url
                    val version = it.version
                    // Example: if the entry has both url and version and compareVersions of that
                    // version against currentVersion returns 1, that URL is downloaded and the
                    // remaining checks are skipped; a null url or version, or any other result,
                    // falls through to the SDK check.
                    if (url != null && version != null && version.compareVersions(currentVersion) == 1) {
                        return Result.Success(
                            httpClient.get {
                                url(url)
                            }.bodyAsText().also {
                                loaded = true
                            },
                            info
                        )
                    }
                }

                // When the required SDK version compares as 1 against appData.sdkVersion, only a
                // support bundle keyed by that exact sdkVersion can be used.
                if (
                    info.minSdkVersion?.platformVersion?.compareVersions(appData.sdkVersion) == 1
                ) {
                    info.supportBundle?.platformBundle?.get(appData.sdkVersion)?.let {
                        val url = it.url
                        val version = it.version
                        if (url != null && version != null && version.compareVersions(currentVersion) == 1) {
                            return Result.Success(
                                httpClient.get {
                                    url(url)
                                }.bodyAsText().also {
                                    loaded = true
                                },
                                info
                            )
                        }
                    }
                    // Reached when no usable support bundle exists; loaded stays false, so a later
                    // call checks again.
                    return Result.Failure("New js bundle required SDK version ${info.minSdkVersion?.platformVersion} or higher")
                }

                // A null minimum OS version for this platform skips the OS gate entirely.
                info.minOsVersion?.platformVersion?.let { minOsVersion ->
                   if (minOsVersion.compareVersions(OS_VERSION) == 1) {
                        return Result.Failure("New js bundle required OS version ${info.minOsVersion?.platformVersion} or higher")
                    }
                }
                // A null info.version makes the comparison null rather than 1, so it leads to
                // NoUpdates.
                if(info.version?.compareVersions(currentVersion) == 1) {
                    val url = info.prodBundle ?: "${BuildKonfig.BUNDLE_URL}/$BUNDLE_NAME"
                    return Result.Success(
                        httpClient.get {
                            url(url)
                        }.bodyAsText().also {
                            loaded = true
                        },
                        info
                    )
                } else {
                    // A no-update result also sets the shared flag, suppressing further checks
                    // until resetForTests.
                    loaded = true
                    return Result.NoUpdates
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e.printStackTrace()
            logService.send(
                kotlinBundleLoadError(
                    "bundle-source-load-failed",
                    e.message,
                    logContext()
                )
            )
            Result.Failure(e.message ?: "unable to load js bundle")
        }
    }

    // Fire-and-forget: the write is launched on coroutineScope and this returns at once, so
    // callers cannot observe completion or failure.
    fun saveBundleToCache(
        bundle: String,
        info: Info
    ) {
        coroutineScope.launch {
            try {
                // Skips the write when the cached info has the same version, except in dev mode,
                // where the cache is always rewritten.
                if (readInfoFromCache()?.version == info.version && !devMode) {
                    return@launch
                }

                val cacheDirPath = Path(Path(cacheDir), CACHE_DIR)
                if (!fileSystem.exists(cacheDirPath)) {
                    fileSystem.createDirectories(cacheDirPath)
                }
                // The bundle is written before info.json, so if the bundle write fails, the old
                // info version stays and the next save is not skipped.
                val bundlePath = Path(cacheDirPath, BUNDLE_NAME)
                if (fileSystem.exists(bundlePath)) {
                    fileSystem.delete(bundlePath)
                }
                fileSystem.sink(bundlePath).buffered().use {
                    it.writeString(bundle)
                }

                val infoPath = Path(cacheDirPath, INFO_NAME)
                if (fileSystem.exists(infoPath)) {
                    fileSystem.delete(infoPath)
                }
                fileSystem.sink(infoPath).buffered().use {
                    it.writeString(defaultJson.encodeToString(info))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
                // Write failures are only logged; the cache may be left with a new bundle and old
                // info.
                logService.send(
                    kotlinSdkEvent(
                        "bundle-cache-write-failed",
                        e.message,
                        logContext(),
                        60001
                    )
                )
            }

        }
    }

    suspend fun getBundleFromCache(): String? {
        // Running on the same scope as saveBundleToCache means that, with the default scope, a
        // read is not executed in parallel with a write.
        return coroutineScope.async {
            try {
                val cacheFilePath = Path(Path(cacheDir, CACHE_DIR), BUNDLE_NAME)
                if (!fileSystem.exists(cacheFilePath)) {
                    // A missing file yields null without logging.
                    return@async null
                }
                return@async fileSystem.source(cacheFilePath).buffered().use {
                    it.readText()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logService.send(
                    kotlinSdkEvent(
                        "bundle-cache-read-failed",
                        e.message,
                        logContext(),
                        60001
                    )
                )
                // Read errors are logged and turned into null, which callers treat as no cached
                // bundle.
                return@async null
            }
        }.await()

    }

    suspend fun getInfoFromCache(): Info? {
        return coroutineScope.async {
            readInfoFromCache()
        }.await()
    }

    // Returns null for a missing file and for any read or decode failure; the latter is also
    // logged.
    private suspend fun readInfoFromCache(): Info? {
        val cacheFilePath = Path(Path(cacheDir, CACHE_DIR), INFO_NAME)
        return try {
            if (!fileSystem.exists(cacheFilePath)) {
                return null
            }
            defaultJson.decodeFromString(
                fileSystem.source(cacheFilePath).buffered().use {
                    it.readText()
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logService.send(
                kotlinSdkEvent(
                    "info-cache-read-failed",
                    e.message,
                    logContext(),
                    60001
                )
            )
            null
        }
    }

    // platformVersion is a delegated property without a backing field, so kotlinx.serialization
    // neither encodes nor decodes it.
    @Serializable
    data class MinSdk(
        val android: String? = null,
        val ios: String? = null
    ) {
        /**
         * Computed once per instance; on an unrecognized PLATFORM it is null, which disables the
         * SDK gate in load.
         */
        val platformVersion: String? by lazy {
            when (PLATFORM) {
                "android" -> android
                "ios" -> ios
                else -> null
            }
        }
    }

    @Serializable
    data class MinOs(
        val androidSdk: String? = null,
        val ios: String? = null
    ) {
        /**
         * The Android minimum comes from the androidSdk field and is compared against OS_VERSION
         * in load.
         */
        val platformVersion: String? by lazy {
            when (PLATFORM) {
                "android" -> androidSdk
                "ios" -> ios
                else -> null
            }
        }
    }

    @Serializable
    data class BundleInfo(
        val version: String? = null,
        val url: String? = null
    )

    // load reads appBundle keyed by appData.bundle and supportBundle keyed by appData.sdkVersion.
    @Serializable
    data class Bundle(
        val android: Map<String, BundleInfo>? = null,
        val ios: Map<String, BundleInfo>? = null
    ) {
        val platformBundle: Map<String, BundleInfo>? by lazy {
            when (PLATFORM) {
                "android" -> android
                "ios" -> ios
                else -> null
            }
        }
    }

    companion object {
        private const val BUNDLE_NAME = "bundle.js"
        private const val INFO_NAME = "info.json"
        /**
         * Cache files live at cacheDir/solrivia/bundle.js and cacheDir/solrivia/info.json.
         */
        private const val CACHE_DIR = "solrivia"

        // Shared by all instances: once a bundle has been loaded, further loads report no updates
        private var loaded: Boolean = false

        /**
         * SupervisorJob keeps one failed launch from cancelling the scope, and
         * limitedParallelism(1) runs at most one task at a time.
         */
        private val coroutineScope by lazy {
            CoroutineScope(
                Dispatchers.Default.limitedParallelism(1) +
                        CoroutineName("SolriviaJsBundleSource") +
                        SupervisorJob()
            )
        }

        /**
         * Clears the shared flag so tests can exercise load again.
         */
        internal fun resetForTests() {
            loaded = false
        }
    }

    // Mirrors info.json; every field defaults to null, so absent keys decode without error.
    @Serializable
    data class Info(
        val version: String? = null,
        val minSdkVersion: MinSdk? = null,
        val minOsVersion: MinOs? = null,
        val supportBundle: Bundle? = null,
        val prodBundle: String? = null,
        val devBundle: String? = null,
        val appBundle: Bundle? = null
    )

    sealed class Result {
        object NoUpdates: Result()
        data class Success(val bundle: String, val info: Info): Result()
        data class Failure(val error: String): Result()
    }

}
