package app.state

/** 供应方 lambda：按 [kind] 返回 null 或 [RideUiState.initial]。 */
class ProviderLambda(val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> null
        else -> RideUiState.Companion.initial
    }

    companion object {
        /** 空供应方：始终返回 null。 */
        val NULL_PROVIDER = ProviderLambda(0)

        /** 默认供应方：返回 [RideUiState.initial]。 */
        val DEFAULT_PROVIDER = ProviderLambda(1)
    }
}
