package editor

/** The app ids a `launchApp(…)` statement gives: per platform and the plain one. */
data class AppIds(val android: String? = null, val iOS: String? = null, val appId: String? = null)
