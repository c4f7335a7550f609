package com.solrivia.mobile.scratch

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solrivia.mobile.*
import com.solrivia.mobile.ads.*
import com.solrivia.stubs.adserver.AdServer
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineScratchTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private fun <T> await(block: suspend () -> T): T {
        val d = GlobalScope.async(Dispatchers.Main) { block() }
        repeat(3000) { if (d.isCompleted) return d.getCompleted(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        error("timeout")
    }

    private fun pause(ms: Long) { repeat((ms/10).toInt()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }

    @Test
    fun e2e() {
        val server = AdServer().start()
        val t0 = System.currentTimeMillis()
        println("init: " + await { SolriviaMobile.initialize(context, InitParams(server.address)) } + " in " + (System.currentTimeMillis() - t0))
        println("token: " + await { SolriviaMobile.getBidToken(BidTokenParams("banner", 320, 50, "p1")) })
        SolriviaMobile.sendEvent("hello", mapOf("a" to 1))
        val flag = arrayOfNulls<String>(2)
        SolriviaMobile.getFlag("pluginName") { flag[0] = it }
        pause(300)
        println("flag: ${flag[0]}")
        val internal = SolriviaMobileInternal.instance!!
        val f = javaClass.classLoader
        val engField = SolriviaMobileInternal::class.java.getDeclaredField("javaScriptEngine").apply { isAccessible = true }
        val engine = engField.get(internal) as com.solrivia.mobile.js.JavaScriptEngine
        val svc = AdService(internal, engine)
        println("load: " + await { svc.load(AdService.LoadParams(adSize = AdSize(320, 50), placementName = "p", bidFloor = 0.1)) })
        println("nofill: " + await { svc.load(AdService.LoadParams(adSize = AdSize(320, 50), placementName = "p", bidFloor = 3.0)) })
        pause(1000)
        println("bids: " + server.bids)
        println("events: " + server.events)
        SolriviaMobile.onDestroy()
        println("bad init: " + await { SolriviaMobile.initialize(context, InitParams("bad")) })
        SolriviaMobile.onDestroy()
        server.stop()
    }
}
