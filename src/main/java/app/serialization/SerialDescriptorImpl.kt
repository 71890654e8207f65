/*
 * Describes a serializable class from the element data gathered in a DescriptorBuilder. The
 * builder's lists are copied into parallel arrays that share the element index, and a
 * name-to-index map supports reverse lookup. Equality compares serial name, type parameters,
 * element count, and each element's serial name and kind. The hash code is computed lazily once
 * and then reused.
 */
package app.serialization

import E4.DescriptorArrays
import E4.NameSetProvider
import M0.DescriptorKind

import java.util.Arrays

import kotlinx.serialization.descriptors.SerialDescriptor

class SerialDescriptorImpl(
    override val serialName: String,
    override val kind: DescriptorKind,
    override val elementsCount: Int,
    typeParams: List<SerialDescriptor>,
    builder: DescriptorBuilder
) : SerialDescriptor, NameSetProvider {

    override val annotations: List<Annotation> = builder.annotations

    /**
     * A set copy serves nameSet(), and duplicate names collapse to one entry.
     */
    val elementNames: HashSet<String> = builder.elementNames.toHashSet()

    val elementNameArray: Array<String> = builder.elementNames.toTypedArray()

    /**
     * All element arrays share one index, and an index outside 0 until their size throws
     * ArrayIndexOutOfBoundsException.
     */
    val elementDescriptors: Array<SerialDescriptor> = DescriptorArrays.toDescriptorArray(builder.elementDescriptors)

    val elementAnnotations: Array<List<Annotation>> = builder.elementAnnotations.toTypedArray()

    val elementOptional: BooleanArray = builder.elementOptionality.toBooleanArray()

    /**
     * With duplicate names the last index wins, so names a, b, a map a to 2.
     */
    val elementIndices: Map<String, Int> = elementNameArray.withIndex().map { it.value to it.index }.toMap()

    val typeParameterDescriptors: Array<SerialDescriptor> = DescriptorArrays.toDescriptorArray(typeParams)

    /**
     * The value is computed on the first hashCode call and cached afterwards.
     */
    val hashCodeValue: Lazy<Any?> = lazy(A4.SwitchLambda(this, 3))

    // -3 marks a name that is not an element of this descriptor.
    override fun getElementIndex(name: String): Int = elementIndices[name] ?: -3

    override fun getElementName(index: Int): String = elementNameArray[index]

    /**
     * Annotations and element optionality play no part. Two descriptors differing only in those
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SerialDescriptorImpl) return false
        if (serialName != other.serialName) return false
        // Type parameters are compared element by element with equals, in order.
        if (!Arrays.equals(typeParameterDescriptors, (other).typeParameterDescriptors)) return false
        if (elementsCount != (other).elementsCount) return false
        val count = elementsCount
        for (idx in 0 until count) {
            if (getElementDescriptor(idx).serialName != other.getElementDescriptor(idx).serialName) return false
            if (getElementDescriptor(idx).kind != other.getElementDescriptor(idx).kind) return false
        }
        return true
    }

    override fun nameSet(): Set<String> = elementNames

    override val isNullable: Boolean
        get() = false

    override fun getElementAnnotations(index: Int): List<Annotation> = elementAnnotations[index]

    /**
     * The lazily stored value is read as a Number and narrowed to Int.
     */
    override fun hashCode(): Int = (hashCodeValue.value as Number).toInt()

    override fun getElementDescriptor(index: Int): SerialDescriptor = elementDescriptors[index]

    override val isInline: Boolean
        get() = false

    override fun isElementOptional(index: Int): Boolean = elementOptional[index]

    override fun toString(): String {
        // With zero elements the range is empty, giving just the serial name followed by empty
        // parentheses.
        val range = 0 until elementsCount
        return range.joinToString(
            separator = ", ",
            prefix = "$serialName(",
            postfix = ")",
            transform = A0.SwitchFunction(this, 2))
    }
}
