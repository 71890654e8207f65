package app.search

import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import app.map.SEARCH_HOST_PROPERTY
import app.ride.ui.PoiPreferenceRepository
import app.ride.ui.SearchHistoryRepository
import app.screens.click
import app.screens.nodes
import app.screens.screenTexts
import app.screens.settle
import app.screens.showKeyboard
import app.screens.toggle
import app.screens.type
import com.valvivio.novuto.ShellTestBase
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.places.Place
import stubs.places.PlaceSearchStub

/**
 * Job 30: the shell's site_search destination lists the saved history (DataStore
 * novuto_search_history), a picked entry opens route planning to it and moves up in the history,
 * and a typed query reaches the search service: without a Web API key it says so, with one it
 * lists the places found, or says that there are none.
 */
@RunWith(RobolectricTestRunner::class)
class SiteSearchScreenTest : ShellTestBase() {
    @Test
    fun historyPickAndSearch() {
        val history = twoPlacesInHistory()
        val activity = controller.setup().get()
        val navController = shellNavController()
        navController.navigate("site_search")
        waitFor { settle(); screenTexts(activity).takeLast(4) == listOf("外滩", "黄浦区", "人民广场", "黄浦区") }

        click(activity, "人民广场")
        val entry = navController.currentBackStackEntry!!
        assertEquals("route_planning", entry.destination.route!!.substringBefore('?'))
        assertEquals(listOf("31.23", "121.47", "人民广场"), listOf("dest_lat", "dest_lng", "dest_name").map { entry.arguments?.getString(it) })
        val stored = runBlocking { withTimeout(10_000) { history.historyFlow.first { it.first().name == "人民广场" } } }
        assertEquals(listOf("人民广场" to 4, "外滩" to 1), stored.map { it.name to it.useCount })

        navController.navigate("site_search")
        settle()
        type(activity, "陆家嘴")
        waitFor { settle(); screenTexts(activity).any { it.startsWith("Web 服务 API key 未配置") } }

        // With a key, the search host (the place-search stand-in, through its setting) answers.
        val places = PlaceSearchStub(listOf(Place("外滩", "黄浦区", 121.4903, 31.2417), Place("外白渡桥", "虹口区", 121.4910, 31.2455), Place("陆家嘴", "浦东新区", 121.5050, 31.2400))).start()
        System.setProperty(SEARCH_HOST_PROPERTY, places.baseUrl())
        BuildConfig.AMAP_SEARCH_API_KEY = "test-key"
        try {
            type(activity, "外")
            waitFor { settle(); screenTexts(activity).containsAll(listOf("外滩", "黄浦区", "外白渡桥", "虹口区")) }
            type(activity, "虹桥火车站")
            waitFor { settle(); screenTexts(activity).contains("没有找到相关地点") }
            // A picked result opens route planning to it, as a picked history entry does.
            type(activity, "外白")
            waitFor { settle(); screenTexts(activity).contains("外白渡桥") }
            click(activity, "外白渡桥")
            val picked = navController.currentBackStackEntry!!.arguments!!
            assertEquals("外白渡桥", picked.getString("dest_name"))
            // Its place, from the search's GCJ-02 "lng,lat" moved to WGS-84 (a few hundred metres).
            assertEquals(31.2455, picked.getString("dest_lat")!!.toDouble(), 0.005)
            assertEquals(121.491, picked.getString("dest_lng")!!.toDouble(), 0.005)
        } finally {
            BuildConfig.AMAP_SEARCH_API_KEY = ""
            System.clearProperty(SEARCH_HOST_PROPERTY)
            places.stop()
        }
    }

    /** A slow answer to a search that 搜索 started does not replace the results of a newer query. */
    @Test
    fun aNewerQueryCancelsTheSearchButtonsSearch() {
        val places = PlaceSearchStub(listOf(Place("外滩", "黄浦区", 121.4903, 31.2417), Place("外白渡桥", "虹口区", 121.4910, 31.2455))).start()
        afterFirstSearch(places) { activity ->
            places.delays["外"] = 2000L
            click(activity, "搜索")
            type(activity, "外白")
            waitFor { settle(); screenTexts(activity).takeLast(2) == listOf("外白渡桥", "虹口区") }
            Thread.sleep(2500)
            settle()
            assertEquals(listOf("外白", "搜索", "外白渡桥", "虹口区"), screenTexts(activity))
        }
    }

    /** A search whose service can't be reached says so and drops the last results; 搜索 tries again once it answers. */
    @Test
    fun anUnreachableSearchServiceIsToldAndRetried() {
        val known = listOf(Place("外滩", "黄浦区", 121.4903, 31.2417), Place("外白渡桥", "虹口区", 121.4910, 31.2455))
        val places = PlaceSearchStub(known).start()
        afterFirstSearch(places) { activity ->
            places.stop()
            type(activity, "外白")
            waitFor { settle(); screenTexts(activity).any { it.startsWith("搜索失败：OkHttp 异常: ") } }
            assertEquals(listOf("外白", "搜索"), screenTexts(activity).take(2))
            assertTrue("外滩" !in screenTexts(activity))

            val again = PlaceSearchStub(known).start()
            try {
                System.setProperty(SEARCH_HOST_PROPERTY, again.baseUrl())
                click(activity, "搜索")
                waitFor { settle(); screenTexts(activity) == listOf("外白", "搜索", "外白渡桥", "虹口区") }
            } finally {
                again.stop()
            }
        }
    }

    /** The shell draws edge to edge, so the list ends above the keyboard only by the screen's own padding. */
    @Test
    fun theListEndsAboveTheKeyboard() {
        val activity = controller.setup().get()
        shellNavController().navigate("site_search")
        settle()
        showKeyboard(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), 300)
        settle()
        val list = nodes(activity).single { SemanticsProperties.VerticalScrollAxisRange in it.config }
        assertTrue(list.boundsInWindow.bottom <= activity.window.decorView.height - 300)
    }

    /** Job 44: with privacy mode on (novuto_poi_preference), a picked place is left out of the history. */
    @Test
    fun privacyModeKeepsPicksOutOfTheHistory() {
        val history = SearchHistoryRepository(app)
        val saved = listOf(HistoryItem("外滩", "黄浦区", 31.24, 121.49, 1L, 1))
        runBlocking { history.dataStore.edit { it[history.historyKey] = history.json.encodeToString(ListSerializer(HistoryItem.serializer()), saved) } }
        val activity = controller.setup().get()
        val navController = shellNavController()
        navController.navigate("site_search")
        waitFor { settle(); screenTexts(activity).contains("外滩") }

        toggle(activity)
        try {
            assertTrue(runBlocking { PoiPreferenceRepository(app).privacyModeFlow.first() })
            click(activity, "外滩")
            assertEquals("外滩", navController.currentBackStackEntry!!.arguments?.getString("dest_name"))
            settle()
            assertEquals(listOf("外滩" to 1), runBlocking { history.historyFlow.first() }.map { it.name to it.useCount })
        } finally {
            runBlocking { PoiPreferenceRepository(app).dataStore.edit { it.clear() } }
        }
    }

    /** A full history (50 places) stays at 50: a newly picked place goes first and the oldest drops out. */
    @Test
    fun aPickIntoAFullHistoryDropsTheOldest() {
        val history = SearchHistoryRepository(app)
        val saved = (1..50).map { HistoryItem("地点$it", null, 31.0 + it / 1000.0, 121.0, 100L - it, 1) }
        runBlocking { history.dataStore.edit { it[history.historyKey] = history.json.encodeToString(ListSerializer(HistoryItem.serializer()), saved) } }
        afterFirstSearch(PlaceSearchStub(listOf(Place("外滩", "黄浦区", 121.4903, 31.2417))).start()) { activity ->
            click(activity, "外滩")
            val stored = runBlocking { withTimeout(10_000) { history.historyFlow.first { it.first().name == "外滩" } } }
            assertEquals(Triple(50, "地点1", "地点49"), Triple(stored.size, stored[1].name, stored.last().name))
        }
    }

    /** A refusal (status 0, INVALID_USER_KEY) is told in the app's words and drops the last results; the stand-in reads the key "+" as blank. */
    @Test
    fun aRefusedKeyIsTold() {
        afterFirstSearch(PlaceSearchStub(listOf(Place("外滩", "黄浦区", 121.4903, 31.2417))).start()) { activity ->
            BuildConfig.AMAP_SEARCH_API_KEY = "+"
            type(activity, "外滩")
            waitFor { settle(); screenTexts(activity).contains("API key 无效（10001）。请检查 key 是否被禁用或填写错误") }
            assertEquals(listOf("外滩", "搜索", "API key 无效（10001）。请检查 key 是否被禁用或填写错误"), screenTexts(activity))
        }
    }

    /** 删除 drops that one entry from the shown and the saved history; the others stay. */
    @Test
    fun deletingAHistoryEntryKeepsTheOthers() {
        val history = twoPlacesInHistory()
        val activity = controller.setup().get()
        shellNavController().navigate("site_search")
        waitFor { settle(); screenTexts(activity).contains("人民广场") }

        nodes(activity).first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("删除") }.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { settle(); "外滩" !in screenTexts(activity) }
        assertEquals(listOf("人民广场", "黄浦区"), screenTexts(activity).takeLast(2))
        assertEquals(listOf("人民广场" to 3), runBlocking { history.historyFlow.first() }.map { it.name to it.useCount })
    }

    /** 外滩 (used once) and 人民广场 (three times) in the saved search history. */
    private fun twoPlacesInHistory(): SearchHistoryRepository {
        val history = SearchHistoryRepository(app)
        val saved = listOf(HistoryItem("外滩", "黄浦区", 31.24, 121.49, 1L, 1), HistoryItem("人民广场", "黄浦区", 31.23, 121.47, 2L, 3))
        runBlocking { history.dataStore.edit { it[history.historyKey] = history.json.encodeToString(ListSerializer(HistoryItem.serializer()), saved) } }
        return history
    }

    /** The search screen with 外 typed and answered by [places] (through its setting, with a key); [steps] go on from there. */
    private fun afterFirstSearch(places: PlaceSearchStub, steps: (MainActivity) -> Unit) {
        System.setProperty(SEARCH_HOST_PROPERTY, places.baseUrl())
        BuildConfig.AMAP_SEARCH_API_KEY = "test-key"
        try {
            val activity = controller.setup().get()
            shellNavController().navigate("site_search")
            settle()
            type(activity, "外")
            waitFor { settle(); screenTexts(activity).contains("外滩") }
            steps(activity)
        } finally {
            BuildConfig.AMAP_SEARCH_API_KEY = ""
            System.clearProperty(SEARCH_HOST_PROPERTY)
            places.stop()
        }
    }
}
