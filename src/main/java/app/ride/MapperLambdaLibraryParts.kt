// Lambdas R8 had merged into app.ride.MapperLambda that the app does not build from source: kinds 15
// to 17 are Room's own (RoomRawQuery, TransactorKt, TriggerBasedInvalidationTracker statement
// steps), kinds 18 to 23 the row readers of the Room-generated DAOs, whose generated code in the
// tree (RideDao_Impl, RiderProfileDao_Impl, TelemetryDao_Impl) keeps them as its own lambdas. This
// file stays out of the build (held-out.txt).
package app.ride

import androidx.room.RoomRawQuery
import androidx.room.TransactorKt
import androidx.room.TriggerBasedInvalidationTracker
import app.sqlite.SqliteConnection
import app.sqlite.SqliteStatement
import com.valvivio.novuto.core.data.RideDao_Impl
import com.valvivio.novuto.core.data.profile.RiderProfileDao_Impl
import com.valvivio.novuto.core.data.telemetry.TelemetryDao_Impl
import functional.ActionCallback

class MapperLambdaLibraryParts(val kind: Int) : ActionCallback {

    override fun invoke(o: Any?): Any? {
        return when (kind) {
            15 -> {
                RoomRawQuery.a(o as SqliteStatement)
            }

            16 -> {
                TransactorKt.a(o as SqliteStatement)
            }

            17 -> {
                TriggerBasedInvalidationTracker.c(o as SqliteStatement)
            }

            18 -> {
                RideDao_Impl.readRides(o as SqliteConnection)
            }

            19 -> {
                RiderProfileDao_Impl.readProfile(o as SqliteConnection)
            }

            20 -> {
                RiderProfileDao_Impl.readProfiles(o as SqliteConnection)
            }

            21 -> {
                TelemetryDao_Impl.readSamples(o as SqliteConnection)
            }

            22 -> {
                TelemetryDao_Impl.readSessions(o as SqliteConnection)
            }

            23 -> {
                TelemetryDao_Impl.readSummaries(o as SqliteConnection)
            }
        }
    }
}
