package com.solrivia.mobile

/** Decides the test mode an ad request carries. */
interface TestModeHelper {
    /** The test mode to request with: the global SDK test mode when it is on, else [perAdTestMode]. */
    fun isTestMode(perAdTestMode: Boolean?): Boolean?
}

/** The SDK is in test mode globally when it is a debug build ([IS_DEBUG]). */
class AndroidTestModeHelper : TestModeHelper {
    override fun isTestMode(perAdTestMode: Boolean?): Boolean? = if (IS_DEBUG) true else perAdTestMode
}
