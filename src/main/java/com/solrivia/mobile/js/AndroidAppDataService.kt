/*
 * Builds the app data record from the running package's id and version name plus the key from the
 * init parameters, leaving id and version null when lookup throws.
 */
package com.solrivia.mobile.js

import android.content.Context
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.js.modules.AppData
import com.solrivia.mobile.js.modules.AppDataServiceBase

class AndroidAppDataService(
    private val context: Context,
    private val paramsHolder: InitParamsHolder
): AppDataServiceBase() {
    override fun getAppData(): AppData {
        var packageName: String? = null
        var applicationVersion: String? = null
        try {
            packageName = context.packageName
            applicationVersion = context.packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // adServer is an empty string when either params or its key is null, so it is never null.
        return AppData(
            applicationVersion = applicationVersion,
            applicationId = packageName,
            adServer = paramsHolder.params?.key.orEmpty()
        )
    }
}
