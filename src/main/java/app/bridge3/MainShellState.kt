package app.bridge3

/**
 * Immutable UI state for the tabbed shell.
 * [selectedTab] drives which tab's content is visible.
 */
data class MainShellState(
    val selectedTab: TabItem,
    val tabBarVisible: Boolean,
    val tabRootResetEpoch: Long,
) {
    companion object {
        /**
         * copy for Java callers, which pass a mask as Kotlin's copy does internally: a set bit
         * keeps that field (1 selectedTab, 2 tabBarVisible). tabRootResetEpoch is always kept, as
         * no caller passes one (their mask has bit 4 set).
         */
        @JvmStatic
        fun copy(state: MainShellState, selectedTab: TabItem, tabBarVisible: Boolean, mask: Int): MainShellState =
            state.copy(
                selectedTab = if (mask and 1 != 0) state.selectedTab else selectedTab,
                tabBarVisible = if (mask and 2 != 0) state.tabBarVisible else tabBarVisible,
            )
    }
}
