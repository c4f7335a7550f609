package com.solrivia.mobile.ads.scene

import com.solrivia.mobile.ads.mraid.MraidEnv
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One scene of an ad, as the bundle sends it; the class discriminator names its kind. */
@Serializable
sealed class Scene

/** A scene rendered in a web view: [html] loaded at [baseUrl], with its [buttons] over it. */
@Serializable
@SerialName("webView")
data class WebViewScene(
    val html: String,
    val baseUrl: String? = null,
    val env: MraidEnv? = null,
    val buttons: List<ButtonProps> = emptyList(),
    val clickBrowser: BidExtClickBrowser? = null,
    val aak: BidExtAak? = null,
    val skadn: BidExtSkadn? = null,
) : Scene()

/**
 * A native button shown over a scene [visibleDelayMs] after the scene is displayed. Its click is
 * reported by index; unless [disableDefaultBehavior], a CLOSE button then closes the scene and a
 * SWITCH_SCENE button switches to [scene].
 */
@Serializable
data class ButtonProps(
    val action: Action,
    val visibleDelayMs: Long = 0,
    val disableDefaultBehavior: Boolean = false,
    val scene: Int? = null,
) {
    enum class Action { CLOSE, SWITCH_SCENE }
}

/** Where a click opens: NATIVE is the system browser; absent means a Custom Tab first. */
@Serializable
enum class BidExtClickBrowser { NATIVE }

/** The bid's ad attribution data; passed through to the attribution kit as is. */
@Serializable
class BidExtAak

/** The bid's store kit data; passed through to the store kit as is. */
@Serializable
class BidExtSkadn
