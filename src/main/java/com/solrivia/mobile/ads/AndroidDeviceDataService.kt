/*
 * Builds a DeviceData snapshot from display metrics, build info, locale, WebView user agent,
 * carrier and network state, plus advertising and App Set identifiers from Google Play Services.
 * The two identifier lookups block, so getDeviceData runs each on Dispatchers.IO, one after the
 * other. A failure in either leaves that identifier null rather than failing the call. The
 * advertising ID is also stored in InitParamsHolder as a side effect. Carrier code and connection
 * type come from private helpers that return null when the data is missing.
 */
package com.solrivia.mobile.ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.solrivia.ktx.nullIfEmpty
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class AndroidDeviceDataService(private val context: Context, private val sdkPlugin: SdkPlugin) : DeviceDataService {

    override suspend fun getDeviceData(): DeviceData {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Get advertising ID and LAT flag (requires Google Play Services)
        var advertisingId: String? = null
        // Stays null rather than false when the lookup fails, so unknown can be told apart from
        // not limited.
        var lmtFlag: Boolean? = null
        withContext(Dispatchers.IO) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                advertisingId = adInfo.id
                lmtFlag = adInfo.isLimitAdTrackingEnabled
                // Reached only after a successful lookup. It receives whatever id the client
                // returned.
                InitParamsHolder.setIfa(advertisingId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Get App Set ID
        var appSetId: String? = null
        withContext(Dispatchers.IO) {
            try {
                val appSetClient = AppSet.getClient(context)
                // Tasks.await blocks until the task completes, which is why it runs on the IO
                // dispatcher. A failed task throws, and appSetId stays null.
                val appSetInfo = Tasks.await(appSetClient.getAppSetIdInfo())
                appSetId = appSetInfo.id
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // If the WebView user agent can't be read, a minimal string holding only the Android
        // release is used.
        val userAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE})"
        }

        val mccMnc = getMccMnc(telephonyManager)
        
        // Arguments are positional and must stay in DeviceData's constructor order; only
        // mediationSource is passed by name.
        return DeviceData(
            context.resources.displayMetrics.density,
            context.resources.displayMetrics.widthPixels,
            context.resources.displayMetrics.heightPixels,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.HARDWARE,
            "android",
            Build.VERSION.RELEASE,
            Locale.getDefault().language,
            userAgent,
            mccMnc?.nullIfEmpty(),
            telephonyManager.networkOperatorName,
            getConnectionType(),
            advertisingId,
            lmtFlag,
            appSetId,
            mediationSource = sdkPlugin.getMediationSource()
        )
    }

    /**
     * Returns the current configuration's size in density-independent pixels as (width, height),
     * whereas DeviceData carries pixel sizes.
     */
    override fun getScreenVirtualWidthAndHeight(): Pair<Int, Int> {
        val configuration = context.resources.configuration
        return Pair(configuration.screenWidthDp, configuration.screenHeightDp)
    }

    /**
     * networkOperator holds the three-digit MCC followed by the MNC, so "310260" becomes
     * "310-260". An empty string, or one of three characters or fewer, gives null.
     */
    private fun getMccMnc(telephonyManager: TelephonyManager): String? {
        val networkOperator: String = telephonyManager.networkOperator
        if (networkOperator.isNotEmpty()) {
            if (networkOperator.length > 3) {
                val mcc: String = networkOperator.substring(0, 3)
                val mnc: String = networkOperator.substring(3)
                return "$mcc-$mnc"
            }
        }
        return null
    }

    /**
     * Returns null without ACCESS_NETWORK_STATE or when no network is connected. Any connected
     * type outside the five mobile types is reported as Wi-Fi.
     */
    private fun getConnectionType(): Int? {
        val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val hasPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
        val activeNetworkInfo = if (hasPermission) connectivityManager.activeNetworkInfo else null
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
            val connectionType = activeNetworkInfo.type
            val isConnectionMobile = connectionType == ConnectivityManager.TYPE_MOBILE ||
                    connectionType == ConnectivityManager.TYPE_MOBILE_MMS ||
                    connectionType == ConnectivityManager.TYPE_MOBILE_SUPL ||
                    connectionType == ConnectivityManager.TYPE_MOBILE_DUN ||
                    connectionType == ConnectivityManager.TYPE_MOBILE_HIPRI

            return if (isConnectionMobile) CONNECTION_TYPE_CELL_UNKNOWN_G else CONNECTION_TYPE_WIFI // current connection type
        }
        return null
    }

    companion object {
        /**
         * getConnectionType produces only these two codes.
         */
        const val CONNECTION_TYPE_WIFI: Int = 2
        const val CONNECTION_TYPE_CELL_UNKNOWN_G: Int = 3
    }

}
