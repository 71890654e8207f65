package app.bridge3

/**
 * The shell's bottom tabs. HOME, ROUTE, DATA and PROFILE are H5 pages, each in its own WebView at
 * `#<root>`; RIDE opens the native ride screen and has no page.
 */
enum class AppTab {
    HOME,
    ROUTE,
    DATA,
    PROFILE,
    RIDE;

    companion object {
        /** The tab's root hash route, such as "/home"; null for RIDE. */
        @JvmStatic
        fun route(tab: AppTab): String? = if (tab == RIDE) null else "/" + tab.name.lowercase()
    }
}

/** The name MainShell and MainShellState use for [AppTab]. */
typealias TabItem = AppTab
