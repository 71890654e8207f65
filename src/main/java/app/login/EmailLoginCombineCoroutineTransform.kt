package app.login

/**
 * The transform of EmailLoginCombineCoroutine's combine: pairs the latest loading flag with the
 * latest countdown, which EmailLoginStateCollector's kind 1 reads back as a Pair.
 */
class EmailLoginCombineCoroutineTransform : suspend (Boolean, Int) -> Pair<Boolean, Int> {
    override suspend fun invoke(loading: Boolean, countdown: Int): Pair<Boolean, Int> = Pair(loading, countdown)
}
