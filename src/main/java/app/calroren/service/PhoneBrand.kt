/*
 * Builds the background-running guide for this phone's maker and opens the maker's own auto-start
 * or background settings screen. The maker is worked out from the device's manufacturer and brand
 * strings, which are read again on every call, so nothing is cached. Each call to
 * openBackgroundSettings builds a fresh guide and tries that guide's screens in turn. A false
 * result means no screen opened: either the maker has no screens listed, or none of them started.
 */
package app.calroren.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * How to keep the app running on this phone's brand: some brands stop
 * background apps unless the user allows them by hand.
 */
object PhoneBrand {

    /**
     * @param screens the brand's own auto-start or background screens, tried in order.
     * @param strict the brand stops background apps unless allowed by hand.
     */
    data class Guide(
        val name: String,
        val steps: List<String>,
        val screens: List<ComponentName>,
        val strict: Boolean,
    )

    /** The guide for this phone's maker. */
    fun guide(): Guide = guideFor(Build.MANUFACTURER.orEmpty(), Build.BRAND.orEmpty())

    /**
     * Opens the first of the brand's background screens that exists; false when none could be
     * opened, so the caller can fall back to App info.
     */
    fun openBackgroundSettings(context: Context): Boolean {
        /**
         * For Samsung and for unmatched makers the screen list is empty, so the loop never runs
         * and the method returns false at once.
         */
        for (screen in guide().screens) {
            // The intent names an exact activity by component. FLAG_ACTIVITY_NEW_TASK is needed
            // because the context passed in may not be an activity.
            val intent = Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A screen missing on this version throws, and the next one is tried.
            if (runCatching { context.startActivity(intent) }.isSuccess) return true
        }
        /**
         * Reached when there were no screens to try or when starting every one of them threw.
         */
        return false
    }

    /**
     * Only the first branch whose keyword appears wins, so the order of the when branches decides
     * which guide a phone gets.
     */
    private fun guideFor(manufacturer: String, brand: String): Guide {
        // Manufacturer and brand are joined with a space and lowercased, so a keyword can match in
        // either one. For example, manufacturer "Xiaomi" with brand "POCO" gives "xiaomi poco",
        // which matches the first branch.
        val maker = "$manufacturer $brand".lowercase()
        // Matching is by substring. "huawei honor" lands in the Huawei branch but is named
        // "Honor". In the Oppo branch, "realme" is checked before "oneplus". The else branch names
        // the guide from the manufacturer only, capitalising its first letter. A blank
        // manufacturer stays blank after that step, so "this phone" is used instead.
        return when {
            "xiaomi" in maker || "redmi" in maker || "poco" in maker -> Guide(
                "Xiaomi",
                listOf(
                    "Open auto-start settings and turn Autostart on for EasyPOS.",
                    "In App info → Battery saver, choose No restrictions.",
                    "In recent apps, pull EasyPOS down (or long-press it) and tap the lock.",
                ),
                listOf(
                    ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                ),
                strict = true,
            )
            "huawei" in maker || "honor" in maker -> Guide(
                if ("honor" in maker) "Honor" else "Huawei",
                listOf(
                    "Open auto-start settings (App launch), find EasyPOS and switch it to Manage manually.",
                    "Turn on Auto-launch, Secondary launch and Run in background.",
                    "In recent apps, pull EasyPOS down to lock it.",
                ),
                listOf(
                    ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                    ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                ),
                strict = true,
            )
            "oppo" in maker || "realme" in maker || "oneplus" in maker -> Guide(
                when {
                    "realme" in maker -> "Realme"
                    "oneplus" in maker -> "OnePlus"
                    else -> "Oppo"
                },
                listOf(
                    "Open auto-start settings and allow EasyPOS to start automatically.",
                    "In App info → Battery usage, allow background activity.",
                    "In recent apps, tap the menu on EasyPOS and choose Lock.",
                ),
                listOf(
                    ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                    ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                    ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                    ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
                ),
                strict = true,
            )
            "vivo" in maker || "iqoo" in maker -> Guide(
                "Vivo",
                listOf(
                    "Open auto-start settings and allow EasyPOS to start in the background.",
                    "In Settings → Battery → Background power consumption, allow EasyPOS.",
                    "In recent apps, pull EasyPOS down to lock it.",
                ),
                listOf(
                    ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                    ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                ),
                strict = true,
            )
            "samsung" in maker -> Guide(
                "Samsung",
                listOf(
                    "In App info → Battery, choose Unrestricted.",
                    "In Settings → Battery → Background usage limits, add EasyPOS to Never sleeping apps.",
                ),
                emptyList(),
                strict = false,
            )
            else -> Guide(
                manufacturer.replaceFirstChar { it.uppercase() }.ifBlank { "this phone" },
                listOf(
                    "In App info → Battery, choose Unrestricted (or Don't optimise).",
                ),
                emptyList(),
                strict = false,
            )
        }
    }
}
