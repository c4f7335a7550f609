package com.solrivia.mobile.ads

/** The MRAID bridge a creative's page calls; sizes and positions are JSON in dp. */
interface MraidJsInterface {

    /** An MRAID state, [state] being the text the page knows it by. */
    enum class State(val state: String) {
        HIDDEN("hidden"),
    }

    fun getMaxSize(): String
    fun getScreenSize(): String
    fun getDefaultPosition(): String
    fun getCurrentPosition(): String
    fun onOrientationPropertiesChanged(properties: String?)
    fun getPlacementType(): String?
    fun close()
    fun resize()
    fun expand()
    fun expand(url: String?)
    fun open(url: String?)
    fun javaScriptCallback(handlerHash: String?, method: String?, value: String?)
    fun createCalendarEvent(parameters: String?)
    fun storePicture(url: String?)
    fun supports(feature: String?): Boolean
    fun playVideo(url: String?)

    @Deprecated("")
    fun shouldUseCustomClose(useCustomClose: String?)
    fun getLocation(): String
    fun getCurrentAppOrientation(): String
    fun unload()
}
