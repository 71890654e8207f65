/*
 * One Parcelable.Creator serves fifteen numbered types plus a fallback, and the type fixed at
 * construction picks both the object createFromParcel builds and the element type newArray
 * allocates. Some branches pass the parcel to a constructor that reads it itself. Others create an
 * instance and assign fields from successive reads, and because a Parcel carries no field names,
 * that read order must match the order the writer used. Any type outside 0..14 yields a
 * ParcelImpl. Branch 5 reads nested arrays and lists through other types' CREATOR objects.
 */
package app.parcel

import P1.i

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

import androidx.fragment.app.V
import androidx.fragment.app.a0_2
import androidx.fragment.app.c_2
import androidx.fragment.app.e0_2
import androidx.versionedparcelable.ParcelImpl

import com.amap.api.col._3nsl.C_2
import com.amap.api.col._3nsl.o1_2
import com.amap.api.col._3nsl.p1

import java.util.ArrayList

import k2.l_2

import o2.B_2
import o2.n0_2
import o2.o0_2

/**
 * Because type is fixed per instance, each target class needs its own creator instance built with
 * the matching number.
 */
class TypedParcelCreator(private val type: Int) : Parcelable.Creator<Any> {

    override fun createFromParcel(parcel: Parcel): Any {
        return when (type) {
            0 -> {
                ByteArrayParcel().apply {
                    // createByteArray returns null when a negative length was written, so bytes
                    // may be null.
                    bytes = parcel.createByteArray()
                }
            }
            1 -> {
                // The constructor consumes its part of the parcel first; one further int is then
                // read into a.
                val state: i = i(parcel)
                state.a = parcel.readInt()
                state
            }
            2 -> {
                androidx.fragment.app.b_2(parcel)
            }
            3 -> {
                c_2(parcel)
            }
            4 -> {
                V().apply {
                    a = parcel.readString()
                    b = parcel.readInt()
                }
            }
            5 -> {
                // The reads run in the order string list, string list, typed array, int, string,
                // string list, typed list, typed list; the values set just before them are all
                // replaced by these reads.
                a0_2().apply {
                    e = null
                    f = ArrayList()
                    g = ArrayList()
                    a = parcel.createStringArrayList()
                    b = parcel.createStringArrayList()
                    c = parcel.createTypedArray(androidx.fragment.app.b_2.CREATOR)
                    d = parcel.readInt()
                    e = parcel.readString()
                    f = parcel.createStringArrayList()
                    g = parcel.createTypedArrayList(c_2.CREATOR)
                    h = parcel.createTypedArrayList(V.CREATOR)
                }
            }
            6 -> {
                e0_2(parcel)
            }
            7 -> {
                C_2(parcel)
            }
            8 -> {
                // Every field given a default here is overwritten by the reads below, so the
                // defaults only hold until reading completes.
                p1().apply {
                    b = 3F
                    c = 20F
                    d = Float.MIN_VALUE
                    e = Float.MAX_VALUE
                    f = 200F
                    g = true
                    h = -0x333334
                    i = 3.0
                    j = arrayListOf()
                    b = parcel.readFloat()
                    c = parcel.readFloat()
                    d = parcel.readFloat()
                    e = parcel.readFloat()
                    f = parcel.readFloat()
                    // The flag is stored as a one-element boolean array; readBooleanArray checks
                    // the written length against this array, so the size 1 must match the writer.
                    g = BooleanArray(1).run {
                        parcel.readBooleanArray(this)
                        this[0]
                    }
                    h = parcel.readInt()
                    i = parcel.readDouble()
                    // Element classes of the list are resolved through the class loader of o1_2.
                    j = parcel.readArrayList(o1_2::class.java.classLoader)
                }
            }
            9 -> {
                // An int is followed by a presence flag; a nonzero flag means an Intent follows,
                // zero gives null without reading one.
                e.a_2(
                    parcel.readInt(),
                    if (parcel.readInt() != 0) android.content.Intent.CREATOR.createFromParcel(parcel) else null
                )
            }
            10 -> {
                // The IntentSender must be present, since !! throws on null; the Intent may be
                // null; two ints follow.
                e.k_2(
                    parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
                    parcel.readParcelable<android.content.Intent>(android.content.Intent::class.java.classLoader),
                    parcel.readInt(),
                    parcel.readInt()
                )
            }
            11 -> {
                l_2(parcel)
            }
            12 -> {
                B_2().apply {
                    a = parcel.readInt()
                    b = parcel.readInt()
                    // Booleans are written as ints and only 1 maps to true, so 0, 2 or -1 all read
                    // as false.
                    c = parcel.readInt() == 1
                }
            }
            13 -> {
                n0_2().apply {
                    a = parcel.readInt()
                    b = parcel.readInt()
                    d = parcel.readInt() == 1
                    // A positive length sizes the array that readIntArray fills; for zero or a
                    // negative length no array is allocated and c keeps its initial value.
                    val length = parcel.readInt()
                    if (length > 0) {
                        c = IntArray(length)
                        parcel.readIntArray(c)
                    }
                }
            }
            14 -> {
                o0_2().apply {
                    a = parcel.readInt()
                    b = parcel.readInt()
                    c = parcel.readInt()
                    // The count c also sizes d, and e sizes f in the same way; a count of 0 skips
                    // the array read entirely.
                    if (c > 0) {
                        d = IntArray(c)
                        parcel.readIntArray(d)
                    }
                    e = parcel.readInt()
                    if (e > 0) {
                        f = IntArray(e)
                        parcel.readIntArray(f)
                    }
                    h = parcel.readInt() == 1
                    i = parcel.readInt() == 1
                    j = parcel.readInt() == 1
                    // The list of n0_2 elements is read last, after the three int-encoded flags.
                    g = parcel.readArrayList(n0_2::class.java.classLoader)
                }
            }
            else -> {
                // Unknown type numbers fall back to ParcelImpl, which reads the parcel itself.
                androidx.versionedparcelable.ParcelImpl(parcel)
            }
        }
    }

    /**
     * Each branch allocates a null-filled array whose element type matches createFromParcel for
     * the same type; the cast to Array<Any?> is unchecked, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> {
        return when (type) {
            0 -> arrayOfNulls<ByteArrayParcel>(size)
            1 -> arrayOfNulls<i>(size)
            2 -> arrayOfNulls<androidx.fragment.app.b_2>(size)
            3 -> arrayOfNulls<c_2>(size)
            4 -> arrayOfNulls<V>(size)
            5 -> arrayOfNulls<a0_2>(size)
            6 -> arrayOfNulls<e0_2>(size)
            7 -> arrayOfNulls<C_2>(size)
            8 -> arrayOfNulls<p1>(size)
            9 -> arrayOfNulls<e.a_2>(size)
            10 -> arrayOfNulls<e.k_2>(size)
            11 -> arrayOfNulls<l_2>(size)
            12 -> arrayOfNulls<B_2>(size)
            13 -> arrayOfNulls<n0_2>(size)
            14 -> arrayOfNulls<o0_2>(size)
            else -> arrayOfNulls<ParcelImpl>(size)
        } as Array<Any?>
    }
}
