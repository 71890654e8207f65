package app.navigation2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.bridge3.AppTab
import app.bridge3.RideAction
import app.ride2.RouteLambda
import com.valvivio.novuto.R

/** The tabs' labels, in AppTab order. */
private val TabLabels = mapOf(
    AppTab.HOME to "首页",
    AppTab.ROUTE to "路线",
    AppTab.DATA to "数据",
    AppTab.PROFILE to "我的",
    AppTab.RIDE to "骑行",
)

/**
 * The home scaffold's bottom bar: shown only on the main destination ([mainEntry], whose
 * MainViewModel holds the tabs) and while the page leaves it visible (nav.setTabBarVisible). Its
 * body is RouteLambda kind 1, which draws [HomeTabBar].
 */
@Composable
fun HomeBottomBar(mainEntry: NavBackStackEntry?, navController: NavHostController) {
    RouteLambda(1, mainEntry, navController)(currentComposer, 0)
}

/**
 * The tab bar: a tab selects its page through [onSelect]; RIDE runs [onRide] (the riding screen).
 */
@Composable
fun HomeTabBar(selectedTab: AppTab, onSelect: (Any?) -> Unit, onRide: () -> Unit, modifier: Modifier?) {
    val icon = painterResource(R.drawable.ic_tab)
    Row(modifier = (modifier ?: Modifier).fillMaxWidth().background(Color.White).navigationBarsPadding().height(56.dp)) {
        AppTab.entries.forEach { tab ->
            Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                RideAction(tab == selectedTab, TabLabels.getValue(tab), icon, icon, "tab_" + tab.name.lowercase()) {
                    if (tab == AppTab.RIDE) onRide() else onSelect(tab)
                }
            }
        }
    }
}
