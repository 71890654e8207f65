package app.extras

// ============ 可变实现：MutableExtras ============

/**
 * 可变版 Extras。
 *
 * 构造时以 [initialExtras] 的内容预填充内部映射，后续可通过 [setExtra] 添加或覆盖键值对。
 */
class MutableExtras(initialExtras: Extras = EmptyExtras.EMPTY) : Extras() {

    /**
     * 构造时从 [initialExtras] 复制快照到可变映射中。
     *
     * 注意：仅初始的键值对被复制，后续对 [initialExtras] 的变更不会反映到本对象。
     */
    init {
        values.putAll(initialExtras.values)
    }

    /**
     * 读取指定键对应的值。
     *
     * @param key 用于查找值的 [Key]。
     * @return 对应类型的值，不存在时返回 null。
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> get(key: Key<T>): T? = values[key] as T?

    /**
     * 设置或覆盖某个键对应的值。
     *
     * @param key   表示数据类型与语义的 [Key]。
     * @param value 要存储的值，可为 null。
     */
    fun <T : Any> setExtra(key: Key<T>, value: T?) {
        values[key] = value
    }
}
