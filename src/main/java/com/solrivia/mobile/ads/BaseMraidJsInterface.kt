/*
 * Bridges an Android WebView to the MRAID JavaScript API. Page script calls the
 * @JavascriptInterface methods, which answer with JSON strings or by running mraid callbacks back
 * in the page. Layout, attach/detach and scroll listeners set up in init turn geometry changes
 * into mraid.onSizeChange and mraid.onViewableChange calls. All outgoing script goes through
 * evaluateJavascript. Most action methods end with mraid.nativeCallComplete(), and unsupported
 * ones first report onError with "not_implemented". Host code reacts through the onOpen, onClose
 * and onOrientationPropertiesChange callbacks.
 */
package com.solrivia.mobile.ads

import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.mraid.OrientationProperties
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.ktx.pxToDp
import kotlinx.serialization.encodeToString

open class BaseMraidJsInterface(
  private val webView: WebView,
) : MraidJsInterface {

  companion object {
    private val TAG = BaseMraidJsInterface::class.java.simpleName
  }

  /**
   * Global visible rect recorded after each attach; while it is still null, getDefaultPosition
   * returns "{}".
   */
  private var defaultRect: Rect? = null

  /**
   * Fires on any scroll in the window; onViewableChange drops repeats, so only real visibility
   * flips reach the page.
   */
  private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
    onViewableChange(isFullyVisible(webView))
  }

  init {
    webView.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
      if ((right - left != oldRight - oldLeft) || (bottom - top != oldBottom - oldTop)) {
        val newWidth = right - left
        val newHeight = bottom - top
        // Sizes are passed in layout pixels, without the pxToDp conversion used by the getters.
        onSizeChange(newWidth, newHeight)
      }
      // Visibility is checked only while attached; the detach listener reports the not-viewable
      // case itself.
      if (v.isAttachedToWindow) {
        onViewableChange(isFullyVisible(webView))
      }
    }

    webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        // The window's observer holds the scroll listener only while the view is attached.
        webView.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        // Posting defers the measurement until the view has been laid out, so the rect reflects
        // its real position.
        webView.post {
          val rect = Rect()
          webView.getGlobalVisibleRect(rect)
          defaultRect = rect
        }
      }

      override fun onViewDetachedFromWindow(v: View) {
        webView.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        // Detaching forces not-viewable and the HIDDEN state, regardless of the previous values.
        onViewableChange(false)
        onStateChange(MraidJsInterface.State.HIDDEN)
      }

    })
  }

  var onOpen: ((url: String?) -> Unit)? = null
  var onClose: (() -> Unit)? = null
  var onOrientationPropertiesChange: ((orientationProperties: OrientationProperties) -> Unit)? = null

  /**
   * True only when the clipped on-screen rect equals the full view size. For example, a 300x250
   * view with only 300x100 showing returns false.
   */
  private fun isFullyVisible(view: View): Boolean {
    val rect = Rect()
    if (view.getGlobalVisibleRect(rect)) {
      return rect.height() == view.height && rect.width() == view.width
    }
    return false
  }

  @JavascriptInterface
  override fun getMaxSize(): String {
    val maxSize = mutableMapOf<String, Int>()
    try {
      val ctx = webView.context

      val maxWidth: Int
      val maxHeight: Int

      // Before the first layout, width and height are 0, so the display size stands in as the
      // maximum.
      if (webView.width <= 0 || webView.height <= 0) {
        maxWidth = ctx.resources.displayMetrics.widthPixels
        maxHeight = ctx.resources.displayMetrics.heightPixels
      } else {
        maxWidth = webView.width
        maxHeight = webView.height
      }

      with(maxSize) {
        this["width"] = pxToDp(maxWidth, ctx)
        this["height"] = pxToDp(maxHeight, ctx)
      }

      return defaultJson.encodeToString(maxSize)
    } catch (ex: Exception) {
      Log.e(TAG, "Failed getMaxSize() for MRAID: ${Log.getStackTraceString(ex)}")
      return "{}"
    }
  }

  @JavascriptInterface
  override fun getScreenSize(): String {
    val screenSize = mutableMapOf<String, Int>()
    try {
      val ctx = webView.context

      val screenWidth = ctx.resources.displayMetrics.widthPixels
      val screenHeight = ctx.resources.displayMetrics.heightPixels

      with(screenSize) {
        this["width"] = pxToDp(screenWidth, ctx)
        this["height"] = pxToDp(screenHeight, ctx)
      }

      return defaultJson.encodeToString(screenSize)
    } catch (ex: Exception) {
      Log.e(TAG, "Failed getScreenSize() for MRAID: ${Log.getStackTraceString(ex)}")
      return "{}"
    }
  }

  private fun getPosition(rect: Rect): String {
    val position = mutableMapOf<String, Int>()
    val ctx = webView.context
    with(position) {
      this["x"] = pxToDp(rect.left, ctx)
      this["y"] = pxToDp(rect.top, ctx)
      // Width and height are differences of the already-converted edges rather than converted
      // sizes.
      this["width"] = pxToDp(rect.right, ctx) - pxToDp(rect.left, ctx)
      this["height"] = pxToDp(rect.bottom, ctx) - pxToDp(rect.top, ctx)
    }
    return defaultJson.encodeToString(position)
  }

  @JavascriptInterface
  override fun getDefaultPosition(): String {
    return try {
      defaultRect?.let { rect -> getPosition(rect) } ?: "{}"
    } catch (ex: Exception) {
      Log.e(TAG, "Failed getDefaultPosition() for MRAID: ${Log.getStackTraceString(ex)}")
      "{}"
    }
  }

  @JavascriptInterface
  override fun getCurrentPosition(): String {
    val rect = Rect()
    // Visible rect only, so a partly clipped view reports its clipped size and offset.
    webView.getGlobalVisibleRect(rect)
    return try {
      getPosition(rect)
    } catch (ex: Exception) {
      Log.e(TAG, "Failed getCurrentPosition() for MRAID: ${Log.getStackTraceString(ex)}")
      "{}"
    }
  }

  @JavascriptInterface
  override fun onOrientationPropertiesChanged(properties: String?) {
    try {
      // A null argument skips the callback, but the page is still told the call completed.
      if (properties != null) {
        onOrientationPropertiesChange?.invoke(
          defaultJson.decodeFromString(
            OrientationProperties.serializer(),
            properties,
          )
        )
      }
    } catch (t: Throwable) {
      // Catching Throwable keeps a malformed JSON string from escaping into the JavaScript bridge.
      Log.e(TAG, "Failed onOrientationPropertiesChanged() for MRAID: ${Log.getStackTraceString(t)}")
    }
    notifyMraidEventHandler()
  }

  @JavascriptInterface
  override fun getPlacementType(): String? {
    // The error is queued to the page, and JavaScript receives null.
    onError("not_implemented", "getPlacementType")
    return null
  }

  @JavascriptInterface
  override fun close() {
    try {
      onClose?.invoke()
    } catch (t: Throwable) {
      Log.e(TAG, "Failed close() for MRAID: ${Log.getStackTraceString(t)}")
    }
    notifyMraidEventHandler()
  }

  @JavascriptInterface
  override fun resize() {
    onError("not_implemented", "resize")
    notifyMraidEventHandler()
  }

  @JavascriptInterface
  override fun expand() {
    expand(null)
  }

  @JavascriptInterface
  override fun expand(url: String?) {
    onError("not_implemented", "expand")
    notifyMraidEventHandler()
  }

  private fun notifyMraidEventHandler() {
    evaluateJavascript("mraid.nativeCallComplete();")
  }

  /**
   * JavascriptInterface methods run off the main thread, so the evaluation is posted to the
   * WebView's thread. The window.mraid guard skips scripts sent before the MRAID object exists.
   * The result callback is ignored.
   */
  private fun evaluateJavascript(script: String) {
    webView.post {
      val scriptToEvaluate = "javascript: if (window.mraid  ) { $script }"
      webView.evaluateJavascript(scriptToEvaluate) {
        // Do nothing.
      }
    }
  }

  @JavascriptInterface
  override fun open(url: String?) {
    try {
      onOpen?.invoke(url)
    } catch (t: Throwable) {
      Log.e(TAG, "Failed open() for MRAID: ${Log.getStackTraceString(t)}")
    }
    notifyMraidEventHandler()
  }

  @JavascriptInterface
  override fun javaScriptCallback(handlerHash: String?, method: String?, value: String?) {
    // Callback arguments are ignored.
    notifyMraidEventHandler()
  }

  @JavascriptInterface
  override fun createCalendarEvent(parameters: String?) {
    onError("not_implemented", "createCalendarEvent")
    notifyMraidEventHandler()
  }

  @JavascriptInterface
  override fun storePicture(url: String?) {
    onError("not_implemented", "storePicture")
    notifyMraidEventHandler()
  }

  @JavascriptInterface
  override fun supports(feature: String?): Boolean {
    // Reports every feature as unsupported, whatever is asked.
    return false
  }

  @JavascriptInterface
  override fun playVideo(url: String?) {
    onError("not_implemented", "playVideo")
    notifyMraidEventHandler()
  }

  @Deprecated("")
  @JavascriptInterface
  override fun shouldUseCustomClose(useCustomClose: String?) {
    onError("not_implemented", "shouldUseCustomClose")
    notifyMraidEventHandler()
  }

  @JavascriptInterface
  override fun getLocation(): String {
    onError("not_implemented", "getLocation")
    return "{}"
  }

  @JavascriptInterface
  override fun getCurrentAppOrientation(): String {
    onError("not_implemented", "getCurrentAppOrientation")
    return "{}"
  }

  @JavascriptInterface
  override fun unload() {
    onError("not_implemented", "unload")
    notifyMraidEventHandler()
  }

  fun onReady() {
    evaluateJavascript("mraid.onReady();")
  }

  fun onStateChange(state: MraidJsInterface.State) {
    // The state's string value is quoted as a JavaScript string literal.
    evaluateJavascript("mraid.onStateChange('${state.state}');")
  }

  /**
   * Stays null until the first report, so the first onViewableChange call always reaches the page.
   */
  private var isViewable: Boolean? = null

  fun onViewableChange(isViewable: Boolean) {
    if (isViewable != this.isViewable) {
      this.isViewable = isViewable
      evaluateJavascript("mraid.onViewableChange($isViewable);")
    }
  }

  fun onSizeChange(width: Int, height: Int) {
    evaluateJavascript("mraid.onSizeChange($width, $height);")
  }

  fun onError(message: String, action: String) {
    // Callers in this class pass fixed identifiers, which are embedded between single quotes as
    // given.
    evaluateJavascript("mraid.onError('$message', '$action');")
  }

}
