package app.extras

// ============ 空实现：EmptyExtras ============

/**
 * 不存储任何键值的 Extras 实现（单例）。
 *
 * 用于需要一个 Extras 但无需携带任何数据的场景。
 */
class EmptyExtras private constructor() : Extras() {

    /** 空实现中，任何 key 均无值。 */
    override fun <T : Any> get(key: Key<T>): T? = null

    /** 持有该单例实例。 */
    companion object {
        /** 共享的单例实例。 */
        val EMPTY: EmptyExtras = EmptyExtras()
    }
}
