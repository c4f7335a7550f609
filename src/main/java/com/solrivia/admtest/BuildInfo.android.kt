package com.solrivia.admtest

// true in debug builds, false in release builds.
private val isDebugBuild: Boolean = BuildConfig.DEBUG

/**
 * Android actual; returns the flag read once from BuildConfig.DEBUG.
 */
fun isDebugBuild(): Boolean = isDebugBuild
