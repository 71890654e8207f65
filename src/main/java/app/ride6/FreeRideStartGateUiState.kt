package app.ride6

/**
 * The defaults describe an idle gate: not loading, no error, not ready.
 */
data class FreeRideStartGateUiState( // 自由骑行开始闸门页展示层状态
    val isLoading: Boolean = false, // 加载状态
    val error: String? = null, // 错误信息
    val ready: Boolean = false, // 是否就绪
)
