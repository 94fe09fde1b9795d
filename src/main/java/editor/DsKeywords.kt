package editor

import ge.devtool.app.e2e.engine.ds.DsCatalog

/**
 * Keyword sets used across the editor layers.
 *
 * - [catalogKeywords]       -- keywords taken from the catalog.
 * - [conditionalKeywords]   -- "if".
 * - [elementNames]          -- catalog entries of the "element" category.
 * - [textSelectorKeys]      -- "text", "contains", "label".
 * - [appLifecycleCommands]  -- "launchApp", "stopApp", "clearState".
 * - [appIdKeys]             -- "appId", "androidAppId", "iosAppId".
 */
object DsKeywords {
    /**
     * This is a getter, so the catalog is asked again on every access.
     */
    val catalogKeywords: Set<String> get() = DsCatalog.keywords()

    val conditionalKeywords: Set<String> = setOf("if")

    // Names of the flagged catalog entries whose category is "element", read from the catalog.
    val elementNames: Set<String> by lazy {
        // This is computed once, on first access, so later catalog changes are not reflected here.
        DsCatalog.entries()
            .filter { it.isCommand && it.category == "element" }
            .mapTo(mutableSetOf()) { it.name }
    }

    val textSelectorKeys: Set<String> = setOf("text", "contains", "label")

    val appLifecycleCommands: Set<String> = setOf("launchApp", "stopApp", "clearState")

    val appIdKeys: Set<String> = setOf("appId", "androidAppId", "iosAppId")
}
