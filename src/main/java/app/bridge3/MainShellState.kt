package app.bridge3

/**
 * Immutable UI state for the tabbed shell.
 * [selectedTab] drives which tab's content is visible.
 */
data class MainShellState(
    val selectedTab: TabItem,
    val tabBarVisible: Boolean,
    val tabRootResetEpoch: Long,
)
