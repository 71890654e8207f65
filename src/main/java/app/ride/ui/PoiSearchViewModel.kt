package app.ride.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.map.PoiSearchService
import com.valvivio.novuto.feature.ride.search.HistoryItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 地址搜索ViewModel
 *
 * - privacyModeFlow / historyFlow 通过 StateFlow 暴露
 *
 * @param poiSearchService 搜索服务
 * @param historyRepo 搜索历史仓库
 * @param preferenceRepo 偏好设置仓库
 */
@HiltViewModel
class PoiSearchViewModel @Inject constructor(
    val poiSearchService: PoiSearchService,
    val historyRepo: SearchHistoryRepository,
    val preferenceRepo: PoiPreferenceRepository
) : ViewModel() {

    /** 可变的界面状态 */
    val uiState: MutableStateFlow<SiteSearchUiState> =
        MutableStateFlow(SiteSearchUiState())

    /** 只读的界面状态 */
    val uiStateFlow: StateFlow<SiteSearchUiState> = uiState.asStateFlow()

    /** 搜索历史，由 historyRepo.historyFlow 驱动，无数据时为空列表 */
    val historyFlow: StateFlow<List<HistoryItem>> =
        historyRepo.historyFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 隐私模式开关状态，由 preferenceRepo 驱动 */
    val privacyModeFlow: StateFlow<Boolean> =
        preferenceRepo.privacyModeFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** 搜索 Job */
    internal var searchJob: Job? = null

    /** 搜索查询文本 */
    private val queryState = MutableStateFlow("")

    /**
     * Collection is tied to viewModelScope, so the query pipeline stops when the view model is
     * cleared.
     */
    init {
        // 查询管道：监听 queryState 变化
        @OptIn(kotlinx.coroutines.FlowPreview::class)
        viewModelScope.launch {
            queryState.collectQueries()
        }
    }

    /**
     * 输入搜索关键词
     *
     * @param q 用户输入的查询文本
     */
    fun onQueryChanged(q: String) {
        // queryState is a StateFlow, so setting the same text again emits nothing new to the
        // pipeline.
        uiState.value =uiState.value.copy(query = q)
        // 推送查询变化到查询管道
        queryState.value = q
    }

    /** Runs one search for query; its results or error land in uiState. */
    suspend fun performSearch(query: String) {
        coroutineScope { SearchPoiCoroutine(this@PoiSearchViewModel, query).invoke(this) }
    }

    /** Drops item from the search history. */
    suspend fun removeHistoryItem(item: HistoryItem) {
        coroutineScope { RemoveHistoryItemCoroutine(this@PoiSearchViewModel, item).invoke(this) }
    }

    /** Turns privacy mode on or off; while on, picked places are not written to the history. */
    suspend fun applyPrivacyMode(enabled: Boolean) {
        coroutineScope { SetPrivacyModeCoroutine(this@PoiSearchViewModel, enabled).invoke(this) }
    }

    /** Records a picked place in the history; kind 0 takes a HistoryItem, any other a PoiItem. */
    fun onSelected(kind: Int, candidate: Any, onSiteSelected: (String, String?, Double, Double) -> Unit) {
        SelectionHandler(kind, onSiteSelected, this).invoke(candidate)
    }

    /** Empties the search history (ReferenceAction kind 0). */
    fun clearHistory() {
        ReferenceAction(this, 0)()
    }

    /**
     * Query pipeline: typing settles for 400 ms, then the trimmed text is searched; a newer query
     * cancels the running search, the 搜索 button's too, and an empty one clears the results.
     */
    @OptIn(FlowPreview::class)
    private suspend fun MutableStateFlow<String>.collectQueries() {
        debounce(400L).map { it.trim() }.distinctUntilChanged().collectLatest { q ->
            searchJob?.cancel()
            if (q.isEmpty()) {
                uiState.value = uiState.value.copy(results = emptyList(), isLoading = false, error = null)
            } else {
                performSearch(q)
            }
        }
    }
}

/** The site-search screen's view model. */
typealias SiteSearchViewModel = PoiSearchViewModel
