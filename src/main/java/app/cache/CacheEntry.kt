/*
 * Captures the iterator's current key and value as a map entry whose setValue writes through to
 * the iterator's map.
 */
package app.cache

import java.util.ConcurrentModificationException

class CacheEntry<K, V>(private val iterator: HashIterator<K, V>) : MutableMap.MutableEntry<K, V> {
    override val key: K = iterator.current!!.key
    override var value: V = iterator.current!!.value
        private set

    override fun setValue(newValue: V): V {
        // Rejects the write when the map's modification counter differs from the iterator's
        // expected count.
        if (iterator.map.currentRecord().modification != iterator.expectedModCount) throw ConcurrentModificationException()
        val old = value
        iterator.map.put(key, newValue)
        value = newValue
        return old
    }
}
