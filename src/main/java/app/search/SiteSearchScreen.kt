/*
 * Lays out the search page from the view model's three flows: a top bar that edits the query and
 * fires searches, one status line for loading, error or no match, and then either the privacy
 * switch with the history list (blank query) or the result list. Edits, history deletions and the
 * privacy toggle go through ReceiverRouter by kind, and search and clear go through SearchAction.
 * A tap in either list goes to onSelected together with onSiteSelected, kind 0 for history and 1
 * for results. HistoryRow and PoiResultRow both draw through PlaceRow, the history one with a
 * delete icon.
 */
package app.search

import app.ride.ui.ReceiverRouter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import app.map.PoiItem
import app.ride.ui.ListItemRenderer
import app.ride.ui.PoiSearchViewModel
import app.ride.ui.SearchAction
import com.valvivio.novuto.feature.ride.search.HistoryItem

/**
 * Place search (route "site_search"): AMap input tips for the typed text, the search history when
 * the query is empty, and a privacy switch that stops recording picked places. A pick is recorded,
 * then handed to onSiteSelected as name, address, latitude and longitude (WGS-84).
 */
@Composable
fun SiteSearchScreen(
    onBack: () -> Unit,
    onSiteSelected: (String, String?, Double, Double) -> Unit,
    viewModel: PoiSearchViewModel = hiltViewModel(),
) {
    // Each of the three flows is collected on its own, so a change to any one of them recomposes
    // the screen.
    val state by viewModel.uiStateFlow.collectAsState()
    val history by viewModel.historyFlow.collectAsState()
    val privacyMode by viewModel.privacyModeFlow.collectAsState()
    val focusManager = LocalFocusManager.current
    // Built again on every recomposition; kind 0 serves the search button and the keyboard's
    // search action, kind 1 the clear icon.
    val search = SearchAction(focusManager, viewModel, 0)
    val clear = SearchAction(focusManager, viewModel, 1)
    // The shell draws edge to edge: the lists end above the navigation bar and the keyboard.
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            // The field shows state.query rather than a local copy, so typed text appears only
            // once the view model's state carries it.
            OutlinedTextField(
                value = state.query,
                onValueChange = { query -> ReceiverRouter(0, viewModel)(query) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索地点") },
                singleLine = true,
                trailingIcon = {
                    if (state.query.isNotEmpty()) {
                        // The clear icon exists only while the query has text.
                        IconButton(onClick = { clear() }) { Icon(Icons.Filled.Close, contentDescription = "清除") }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
            )
            TextButton(onClick = { search() }) { Text("搜索") }
        }
        when {
            // Only the first true branch shows: while loading, neither an error nor the no-match
            // line appears, and an error shows whatever the query is.
            state.isLoading -> Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) {
                CircularProgressIndicator()
            }
            state.error != null -> Text(
                state.error ?: "",
                modifier = Modifier.padding(16.dp),
                color = Color(0xFFE53935),
                fontSize = 14.sp,
            )
            // A query of only spaces is blank, so it shows no no-match line and falls to the
            // history section below.
            state.query.isNotBlank() && state.results.isEmpty() -> Text(
                "没有找到相关地点",
                modifier = Modifier.padding(16.dp),
                color = Color(0xFF6B7280),
                fontSize = 14.sp,
            )
        }
        // A blank query shows the privacy switch and history even if results still hold hits from
        // an earlier search.
        if (state.query.isBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("隐私模式（不记录搜索历史）", modifier = Modifier.weight(1f), fontSize = 14.sp)
                Switch(checked = privacyMode, onCheckedChange = { enabled -> ReceiverRouter(2, viewModel)(enabled) })
            }
            // Header and clear button are left out when there is no history; the list below is
            // then empty.
            if (history.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("历史记录", modifier = Modifier.weight(1f), fontSize = 13.sp, color = Color(0xFF6B7280))
                    TextButton(onClick = viewModel::clearHistory) { Text("清空") }
                }
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // A tap picks the entry through onSelected kind 0; the close icon removes it
                // through ReceiverRouter kind 1.
                items(history) { item ->
                    HistoryRow(
                        item,
                        onClick = { viewModel.onSelected(0, item, onSiteSelected) },
                        onDelete = { ReceiverRouter(1, viewModel)(item) },
                    )
                    // The inset lines the divider up with the row text: 16 dp row padding + 24 dp
                    // icon + 16 dp text padding = 56 dp.
                    HorizontalDivider(Modifier.padding(start = 56.dp), 0.5.dp, Color(0xFFEEEEEE))
                }
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                val onResult: (PoiItem) -> Any? = { item -> viewModel.onSelected(1, item, onSiteSelected) }
                // Items are addressed by index into state.results; ListItemRenderer kind 0 gets
                // that list and onResult and is cast to the item-content type.
                @Suppress("UNCHECKED_CAST")
                items(state.results.size, itemContent = ListItemRenderer(0, state.results, onResult) as @Composable LazyItemScope.(Int) -> Unit)
            }
        }
    }
}

/** One search result: name over its district. */
@Composable
fun PoiResultRow(item: PoiItem, onClick: () -> Unit) {
    // Search results get no delete icon.
    PlaceRow(Icons.Filled.Place, item.name, item.address, onClick, null)
}

@Composable
private fun HistoryRow(item: HistoryItem, onClick: () -> Unit, onDelete: () -> Unit) {
    PlaceRow(Icons.Filled.History, item.name, item.address, onClick, onDelete)
}

@Composable
private fun PlaceRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    name: String,
    address: String?,
    onClick: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    // clickable comes before padding, so the whole padded row, not just its content, takes the
    // tap.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = Color(0xFF3F557B), modifier = Modifier.size(24.dp))
        Column(modifier = Modifier.weight(1f).padding(start = 16.dp)) {
            Text(name, fontSize = 15.sp, color = Color(0xFF2C3035), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or blank address drops the second line, leaving the name alone.
            if (!address.isNullOrBlank()) {
                Text(address, fontSize = 12.sp, color = Color(0xFF6B7280), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Only history rows pass onDelete, so only they show the close icon.
        if (onDelete != null) {
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Close, contentDescription = "删除", tint = Color(0xFF6B7280)) }
        }
    }
}
