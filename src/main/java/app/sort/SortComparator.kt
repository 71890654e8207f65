package app.sort

import com.valvivio.novuto.feature.ride.search.HistoryItem

/**
 * Orders lists the app reads back; [kind] names the list. Kind 1, the only one built (the search
 * history as StateFlowCollector kind 2 reads it), puts the most recently used place first.
 */
class SortComparator(val kind: Int) : Comparator<HistoryItem> {
    override fun compare(a: HistoryItem, b: HistoryItem): Int = compareValues(b.lastUsedAt, a.lastUsedAt)
}
