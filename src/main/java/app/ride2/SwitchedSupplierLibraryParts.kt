// Cases R8 had merged into app.ride2.SwitchedSupplier that the app does not build from source:
// Room's invalidation-tracker and SQLite session lookups (3 to 7, 15, 16), the serializers the
// kotlinx.serialization plugin generates for AppError and the network DTOs (8, 11 to 14), and the
// class-initialising reads of compiler-made singletons (2, 17 to 19 and the rest). The libraries
// and the compilers make their own, so this file stays out of the build (held-out.txt).
package app.ride2

import A4.g_2
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import androidx.room.TriggerBasedInvalidationTracker
import posture.calibration.PostureCalibrationScreensKt
import app.download.RideComposables
import app.ride6.RideScreenKt
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.core.common.AppError
import com.valvivio.novuto.core.network.dto.DevicePendingOrdersSyncRequest
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import com.valvivio.novuto.core.network.dto.StartRideRequest
import com.valvivio.novuto.core.network.dto.TelemetryBatchRequest
import java.lang.reflect.Method

internal class SwitchedSupplierLibraryParts(private val caseId: Int) : () -> Any? {

    override fun invoke(): Any? {
        return when (caseId) {
            2 -> {
                // Only touches the companion so the class gets initialized.
                CalibratingActivity.Companion
                Unit
            }

            3 -> {
                TriggerBasedInvalidationTracker.e()
            }

            4 -> {
                TriggerBasedInvalidationTracker.b()
            }

            5 -> {
                TriggerBasedInvalidationTracker.a()
            }

            6 -> {
                TriggerBasedInvalidationTracker.f()
            }

            7 -> {
                TriggerBasedInvalidationTracker.d()
            }

            8 -> {
                // The subclass array and the serializer array list the three AppError subtypes in
                // the same order.
                g_2(
                    AppError::class,
                    arrayOf(
                        AppError.Business::class,
                        AppError.Network::class,
                        AppError.Unknown::class,
                    ),
                    arrayOf(
                        AppError.Business.serializer(),
                        AppError.Network.serializer(),
                        AppError.Unknown.serializer(),
                    ),
                    arrayOf<Annotation>(),
                )
            }

            11 -> {
                DevicePendingOrdersSyncRequest.childSerializer()
            }

            12 -> {
                FinishRideRequest.stringListSerializer()
            }

            13 -> {
                StartRideRequest.deviceListSerializer()
            }

            14 -> {
                TelemetryBatchRequest.pointsSerializer()
            }

            15 -> {
                // Any failure, such as a missing method or a refused access change, returns null
                // instead of throwing.
                try {
                    SQLiteDatabase::class.java.getDeclaredMethod("getThreadSession").apply {
                        isAccessible = true
                    }
                } catch (_: Throwable) {
                    null
                }
            }

            16 -> {
                // A null or non-Method value leaves sessionClass null, and the result is null.
                // Lookup failures also return null.
                try {
                    val sessionClass = (s2.b_2.d.value as Method?)?.returnType
                    // The parameter types must match exactly (int, listener, int,
                    // CancellationSignal), or the lookup fails.
                    sessionClass?.getDeclaredMethod(
                        "beginTransaction",
                        Int::class.javaPrimitiveType!!,
                        SQLiteTransactionListener::class.java,
                        Int::class.javaPrimitiveType!!,
                        CancellationSignal::class.java,
                    )
                } catch (_: Throwable) {
                    null
                }
            }

            17 -> {
                PostureCalibrationScreensKt.Zero
                Unit
            }

            18 -> {
                RideComposables.content
                Unit
            }

            19 -> {
                RideScreenKt.ZeroIndex
                Unit
            }

            else -> {
                RideScreenKt.ZeroIndex
                Unit
            }
        }
    }
}
