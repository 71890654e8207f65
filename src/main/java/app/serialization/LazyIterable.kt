/*
 * Presents several kinds of sources as a single Iterable, and each iterator() call builds a fresh
 * iterator chosen by kind. The sources are a serial descriptor, an array, an iterator factory, a
 * group table, or an element sequence for any other kind.
 */
package app.serialization

import S3.IndexedIterator

import kotlinx.serialization.descriptors.SerialDescriptor

import m0.GroupAnchor
import m0.GroupIterator
import m0.GroupTable

public class LazyIterable : Iterable<Any?> {
    val kind: Int
    val source: Any?

    constructor(source: Any?, kind: Int) {
        this.kind = kind
        this.source = source
    }

    /**
     * This constructor fixes kind 3, so iteration walks the group table from its start.
     */
    constructor(source: GroupTable?, anchor: GroupAnchor) {
        this.kind = 3
        this.source = source
    }

    override fun iterator(): Iterator<Any?> {
        return when (kind) {
            0 -> DescriptorIterator(source as SerialDescriptor, 1)
            1 -> (source as Array<*>).iterator()
            2 -> {
                @Suppress("UNCHECKED_CAST")
                IndexedIterator((source as () -> Iterator<*>).invoke())
            }
            3 -> GroupIterator(source as GroupTable, null)
            else -> (source as n4.ElementSequence).iterator()
        }
    }
}
