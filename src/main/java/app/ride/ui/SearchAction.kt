/*
 * Kind 0 clears focus and launches a search for the trimmed query; any other kind clears focus and
 * resets the query to empty.
 */
package app.ride.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class SearchAction(
    val focusManager: androidx.compose.ui.focus.FocusManager,
    val viewModel: SiteSearchViewModel,
    val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                focusManager.clearFocus()
                val query = viewModel.uiState.value.query.trim()
                // A whitespace-only query such as "  " trims to empty, so no search starts and any
                // running one keeps going.
                if (query.isEmpty()) {
                    return Unit
                }
                viewModel.searchJob?.cancel()
                viewModel.searchJob?.cancel()
                viewModel.searchJob = viewModel.viewModelScope.launch {
                    viewModel.performSearch(query)
                }
            }
            else -> {
                focusManager.clearFocus()
                viewModel.onQueryChanged("")
            }
        }
        return Unit
    }

}
