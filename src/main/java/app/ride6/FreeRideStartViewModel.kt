package app.ride6

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Holds no state and injects nothing, but Hilt can still create it.
 */
@HiltViewModel // 注册自由骑行开始页面的 Hilt ViewModel
class FreeRideStartViewModel @Inject constructor( // 自由骑行开始页状态入口
) : ViewModel() // 无依赖的空 ViewModel
