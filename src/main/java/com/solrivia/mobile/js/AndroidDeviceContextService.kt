/*
 * Collects a one-shot snapshot of device state and wraps it in a DeviceContext for the caller.
 * Each reading comes from a separate system service, settings table, sticky broadcast or
 * file-system query. Readings that can throw are wrapped in runCatching and become null or a
 * default, so a single failing source does not abort the whole snapshot. Values are read fresh on
 * every call, and nothing is cached between calls.
 */
package com.solrivia.mobile.js

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.LocaleList
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import com.solrivia.mobile.js.modules.DeviceContext
import com.solrivia.mobile.js.modules.DeviceContextExt
import com.solrivia.mobile.js.modules.DeviceContextServiceBase
import java.io.File
import java.util.Locale

class AndroidDeviceContextService(
    private val context: Context
) : DeviceContextServiceBase() {
    companion object {
        private const val DEVICE_NAME = "device_name"
        private const val PERCENT_NORMALIZER = 100.0
        private const val MAX_BRIGHTNESS = 255.0
        private val ROOT_PATHS = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
        )
        private const val BYTE_IN_MEGABYTE = 1024.0 * 1024.0
        private const val MILLIS_IN_SECOND = 1000L
    }

    /**
     * Managers are fetched as nullable casts, so an absent service turns each dependent reading
     * into null or false instead of throwing.
     */
    override fun getDeviceContext(): DeviceContext {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        // airplane mode
        val isAirplaneModeEnabled = kotlin.runCatching {
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.AIRPLANE_MODE_ON
            ) == 1
        }.getOrNull()

        // do not disturb
        val isDoNotDisturbEnabled = kotlin.runCatching {
            if (notificationManager?.isNotificationPolicyAccessGranted == true) {
                val interruptionFilter = notificationManager.currentInterruptionFilter
                // Only filter ALL means nothing is being suppressed, so any other known filter
                // counts as do-not-disturb. Without policy access the state is reported as null,
                // not false.
                interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                    interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
            } else {
                null
            }
        }.getOrNull()

        // mute device
        val ringerMode = audioManager?.ringerMode
        // Vibrate counts as muted as well as silent. A null audio manager leaves ringerMode null,
        // which yields false.
        val isMuted = ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE

        // is dark mode
        val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The mask isolates the night bits of uiMode, so both NIGHT_NO and NIGHT_UNDEFINED give
        // false.
        val isDarkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES

        // battery level
        val batteryLevel = kotlin.runCatching {
            batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }.getOrNull()
        // The capacity percentage is divided by 100 before clamp01 and round2; for example, 87
        // becomes 0.87. A missing reading stays null through the safe call.
        val battery = round2(clamp01(batteryLevel?.div(PERCENT_NORMALIZER)))

        // is battery charging
        val statusIntent: Intent? =
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A null receiver makes registerReceiver return the last sticky battery broadcast without
        // registering anything. A missing intent or extra falls back to 0, which reads as not
        // plugged in.
        val chargePlug: Int = statusIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val isBatteryCharging: Boolean = chargePlug != 0

        val isBatterySaverEnabled = powerManager?.isPowerSaveMode

        // screen brightness
        val screenBrightnessValue = kotlin.runCatching {
            // The raw system brightness setting is read and then scaled against MAX_BRIGHTNESS. If
            // the read throws, null is passed on.
            Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            )
        }.getOrNull()
        val screenBrightness = round2(clamp01(from0to255ToUnit(screenBrightnessValue, MAX_BRIGHTNESS)))

        // From API 24 on, every locale in the user's ordered list is reported. Older versions
        // report only the single default locale.
        val deviceInputLanguage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locale = LocaleList.getDefault()
            (0 until locale.size()).map { position -> locale[position].toLanguageTag() }
        } else {
            listOf(
                Locale.getDefault().toLanguageTag()
            )
        }

        val availableDiskSpace: Double
        val totalDiskSpace: Double
        // Space is measured on the volume holding the app's files directory. Block size times
        // block count gives bytes, and dividing by 1024×1024 gives megabytes; for example, 4096 ×
        // 262144 bytes = 1024.0 MB.
        File(context.filesDir.absolutePath).also { path ->
            StatFs(path.absolutePath).also { sf ->
                val bytesAvailable = sf.blockSizeLong * sf.availableBlocksLong
                val bytesTotal = sf.blockSizeLong * sf.blockCountLong
                availableDiskSpace = bytesAvailable.div(BYTE_IN_MEGABYTE)
                totalDiskSpace = bytesTotal.div(BYTE_IN_MEGABYTE)
            }
        }

        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        activityManager?.getMemoryInfo(memoryInfo)
        // If the activity manager is null, memoryInfo is never filled and totalMem keeps its
        // default value.
        val totalRam = memoryInfo.totalMem

        // Integer division truncates to whole seconds since the epoch. elapsedRealtime, by
        // contrast, is milliseconds since boot, including deep sleep.
        val currentTimeSeconds : Long = System.currentTimeMillis() / MILLIS_IN_SECOND
        val timeElapsed = SystemClock.elapsedRealtime()

        val outputDevices = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Only wired headphones, wired headsets and Bluetooth A2DP outputs count as connected. A
        // null device list gives false.
        val outputDeviceConnected  = outputDevices?.any {
            when (it.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> true
                else -> false

            }
        } ?: false

        // The name comes from the first Bluetooth A2DP output only, so a wired device alone leaves
        // it null.
        val outputDeviceName = outputDevices?.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        }?.productName?.toString()

        val deviceName: String? = kotlin.runCatching {
            Settings.Global.getString(context.contentResolver, DEVICE_NAME)
        }.getOrNull()

        // root  check
        val isRooted = kotlin.runCatching { ROOT_PATHS.any { path -> File(path).exists() } }.getOrNull() ?: false

        // min SDK and Kotlin version
        val minSDKVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            kotlin.runCatching {
                context.applicationInfo.minSdkVersion
            }.getOrNull() ?: 0
        } else 0

        // Values are stored as strings, so the minimum API level is converted with toString.
        val appMap = mapOf(
            "min_api_level" to minSDKVersion.toString(),
            "kotlin_version" to KotlinVersion.CURRENT.toString(),
        )

        return DeviceContext(
            context = DeviceContextExt(
                deviceInputLanguage = deviceInputLanguage,
                deviceDiskAvailable = availableDiskSpace,
                deviceDiskSize = totalDiskSpace,
                deviceMuted = isMuted,
                batteryCharging = isBatteryCharging,
                batteryLevel = battery,
                batterySaverOn = isBatterySaverEnabled,
                darkMode = isDarkMode,
                airplaneMode = isAirplaneModeEnabled,
                doNotDisturbOn = isDoNotDisturbEnabled,
                deviceName = deviceName,
                deviceTime = currentTimeSeconds,
                outputDeviceConnected = outputDeviceConnected,
                outputDeviceName = outputDeviceName,
                screenBrightness = screenBrightness,
                rootStatus = isRooted,
                deviceTimeElapsed = timeElapsed,
                deviceTotalRAM = totalRam,
            ),
            appContext = appMap,
        )
    }
}
