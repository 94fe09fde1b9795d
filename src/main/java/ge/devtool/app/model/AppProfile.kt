package ge.devtool.app.model

/** An app under test: its name and its ids on Android and iOS (blank when it has none). */
data class AppProfile(val name: String, val androidPackageId: String, val iosAppId: String)
