package com.solrivia.admtest

interface AdmTestService {
    /**
     * Suspending call whose outcome, success or failure, comes back as an AdmResult.
     */
    suspend fun fetchAdm(request: AdmRequest): AdmResult
}
