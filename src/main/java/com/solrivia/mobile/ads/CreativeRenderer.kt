package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.Scene

/**
 * Renders [scenes] via [render]; on failure with a [fallbackScene] configured, logs the failed
 * creative via [CreativeLog.badCreative] and re-renders [listOf]([fallbackScene]). If the
 * fallback renders successfully, logs it via [CreativeLog.fallbackShown]. If the fallback is
 * also unsuccessful, the failure is not logged — terminal, no retry chain, observable via
 * [isSuccess] on the returned result.
 */
internal suspend fun <T> renderWithFallback(
  adService: AdService,
  scenes: List<Scene>?,
  fallbackScene: Scene?,
  isSuccess: (T) -> Boolean,
  errorOf: (T) -> String?,
  render: suspend (List<Scene>?) -> T,
): T {
  val result = render(scenes)
  // A success, or a failure with no fallback, returns the first result without logging anything.
  if (isSuccess(result) || fallbackScene == null) return result

  // The error logged comes from the first attempt, before the fallback is rendered.
  CreativeLog.badCreative(adService, errorOf(result))
  val fallbackResult = render(listOf(fallbackScene))
  if (isSuccess(fallbackResult)) {
    CreativeLog.fallbackShown(adService)
  }
  return fallbackResult
}
