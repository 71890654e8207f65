package app.search

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.map.PoiSearchService
import app.ride.ui.PoiPreferenceRepository
import app.ride.ui.PoiSearchViewModel
import app.ride.ui.SearchHistoryRepository
import app.screens.click
import app.screens.screenTexts
import app.screens.showScreen
import app.screens.type
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 30: the site_search screen lists the saved history (DataStore novuto_search_history), a
 * picked entry goes to route planning and moves up in the history, and a typed query reaches
 * the search service, which without a Web API key says so.
 */
@RunWith(RobolectricTestRunner::class)
class SiteSearchScreenTest {
    @Test
    fun historyPickAndSearch() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val history = SearchHistoryRepository(context)
        val saved = listOf(HistoryItem("外滩", "黄浦区", 31.24, 121.49, 1L, 1), HistoryItem("人民广场", "黄浦区", 31.23, 121.47, 2L, 3))
        runBlocking { history.dataStore.edit { it[history.historyKey] = history.json.encodeToString(ListSerializer(HistoryItem.serializer()), saved) } }
        val viewModel = PoiSearchViewModel(PoiSearchService(context), history, PoiPreferenceRepository(context))
        val picked = mutableListOf<Any?>()
        val screen = showScreen {
            SiteSearchScreen(onBack = {}, onSiteSelected = { name, _, lat, lng -> picked.addAll(listOf(name, lat, lng)) }, viewModel = viewModel)
        }
        assertEquals(listOf("外滩", "黄浦区", "人民广场", "黄浦区"), screenTexts(screen).takeLast(4))

        click(screen, "人民广场")
        assertEquals(listOf("人民广场", 31.23, 121.47), picked)
        val stored = runBlocking { history.historyFlow.first { it.first().name == "人民广场" } }
        assertEquals(listOf("人民广场" to 4, "外滩" to 1), stored.map { it.name to it.useCount })

        type(screen, "陆家嘴")
        assertTrue(screenTexts(screen).toString(), screenTexts(screen).any { it.startsWith("Web 服务 API key 未配置") })
    }
}
