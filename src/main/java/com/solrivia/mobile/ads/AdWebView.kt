package com.solrivia.mobile.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView

/** The web view of one creative. */
class AdWebView(context: Context) : WebView(context) {

    /** Set once the user has touched the page: only then is a navigation taken for a click. */
    var isClicked: Boolean = false

    private var isReleased = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) isClicked = true
        return super.onTouchEvent(event)
    }

    /** Detaches, stops and destroys the web view; later calls do nothing. */
    fun release() {
        if (isReleased) return
        isReleased = true
        (parent as? ViewGroup)?.removeView(this)
        stopLoading()
        destroy()
    }
}
