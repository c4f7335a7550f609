package com.solrivia.mobile.ads

import com.solrivia.mobile.solriviaNowMs

/** Reports, through the [AdService] log, creatives that failed to render and fallbacks shown instead. */
internal object CreativeLog {
    suspend fun badCreative(adService: AdService, reason: String?) {
        adService.sendLog("bad-creative", null, reason, solriviaNowMs())
    }

    suspend fun fallbackShown(adService: AdService) {
        adService.sendLog("fallback-shown", null, null, solriviaNowMs())
    }
}
