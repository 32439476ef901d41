package app.calroren

/**
 * Which edition this build is, and where it checks its subscription.
 */
object Edition {
    /**
     * Fixed at build time; counter builds never check the subscription.
     */
    val isCounter: Boolean = BuildConfig.COUNTER

    /**
     * The site this build checks its subscription with, or empty unless it is
     * an https:// URL.
     */
    val siteUrl: String =
        BuildConfig.SITE_URL.trim().trimEnd('/').takeIf { it.startsWith("https://") } ?: ""
}
