package com.solrivia.mobile.interstitialads

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.solrivia.mobile.ads.AdView

/**
 * Shows the loaded views of one ad full screen, one scene at a time. [start] hands the views over
 * in memory; they stay with the activity until it finishes.
 */
class InterstitialAdActivity : ComponentActivity() {

    class Props(
        val preventClose: Boolean,
        val background: Int?,
        val showEvents: AdDialog.ShowEvents,
    )

    private lateinit var container: FrameLayout
    private var views: List<AdView?> = emptyList()
    private var props: Props? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dismissed before it was created: nothing to show.
        val (views, props) = shown ?: run {
            finish()
            return
        }
        this.views = views
        this.props = props
        current = this
        container = FrameLayout(this).apply { props.background?.let(::setBackgroundColor) }
        setContentView(container)
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        // The scene's own close (its Close button or the creative's close) ends the ad.
        views.forEach { it?.onCloseClick = ::finish }
        // An enabled callback takes Back and does nothing with it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(props.preventClose) {
            override fun handleOnBackPressed() = Unit
        })
        showScene(scene)
        // A re-creation (rotation) shows the same ad again without reporting it twice.
        if (savedInstanceState == null) props.showEvents.onVisible?.invoke()
    }

    private fun showScene(index: Int) {
        val view = views.getOrNull(index) ?: return
        scene = index
        container.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onDestroy() {
        super.onDestroy()
        if (current === this) current = null
        val props = props ?: return
        // Released so a later show can attach the same views to a new activity.
        container.removeAllViews()
        if (isFinishing) {
            if (shown?.second === props) shown = null
            props.showEvents.onDismiss?.invoke()
        }
    }

    companion object {
        private var shown: Pair<List<AdView?>, Props>? = null
        private var scene = 0
        private var current: InterstitialAdActivity? = null

        /** Starts the activity on [views], one per scene (null for a scene that failed); the first is shown first. */
        fun start(context: Context, views: List<AdView?>, props: Props) {
            shown = views to props
            scene = 0
            context.startActivity(
                Intent(context, InterstitialAdActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        /** Shows the view at [scene]; an index without a view is ignored. */
        fun switchScene(scene: Int) {
            current?.showScene(scene)
        }

        fun dismiss() {
            current?.finish() ?: run { shown = null }
        }
    }
}
