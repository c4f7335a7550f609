package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.scene.Scene
import kotlinx.serialization.Serializable

/** A full-screen dialog that loads the scenes of one ad, shows them and switches between them. */
interface AdDialog {
    /** Loads every scene of [loadProps]; scene events are reported through [events] by scene index. */
    suspend fun load(loadProps: LoadProps, events: Events): LoadResult

    /** Shows what the last successful load holds. */
    fun show(props: ShowProps, events: ShowEvents)

    fun switchScene(scene: Int)

    fun dismiss()

    fun destroy()

    @Serializable
    data class LoadProps(val scenes: List<Scene>? = null)

    sealed interface LoadResult

    data object LoadSuccess : LoadResult

    data class LoadFailure(val error: String) : LoadResult

    /** Scene events: an element (button) click, a click inside the creative, a scene's load error. */
    class Events(
        val onClick: ((scene: Int, button: Int) -> Unit)?,
        val onWebViewClick: ((scene: Int, url: String?) -> Unit)?,
        val onError: ((scene: Int, error: String?) -> Unit)?,
    )

    @Serializable
    data class ShowProps(
        val preventSystemClose: Boolean = false,
        val backgroundColor: String? = null,
    )

    class ShowEvents(
        val onDismiss: (() -> Unit)?,
        val onVisible: (() -> Unit)?,
        val onFailedToDisplay: ((reason: String) -> Unit)?,
    )

    @Serializable
    data class SwitchSceneProps(val scene: Int)
}
