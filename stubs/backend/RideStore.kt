/*
 * Stand-in for the app's backend (see BackendStub): devices, rides and telemetry. Serves api/device/...
 * (bind, status, bind-info, info, flag update), api/ride/... (start, pause, resume, finish,
 * device pending orders) and api/telemetry/batch. A test registers the devices that exist
 * (registerDevice) and reads back what the app sent (device, rides, telemetry, pendingOrders).
 */
package stubs.backend

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A device known to the backend; [qrText] is what its QR label reads. Binding fills the rest. */
class Device(val sn: String, val bleMac: String?, val deviceType: String, val qrText: String) {
    var boundUserId: Long? = null
    var instanceId: Long? = null
    var calibFlag: Int? = null
    var mountFlag: Int? = null
    var bikeType: Int? = null
}

class Ride(val id: Long, val userId: Long, val sessionKey: String, val telemetryRideId: String, val request: JsonObject, val deviceRideOrder: Int?) {
    val startedAt: Instant = Instant.now()
    /** "active", "paused" or "finished". */
    var status = "active"
    /** The pause/resume/finish calls received, in order. */
    val events = mutableListOf<String>()
    /** The body of the finish call. */
    var finish: JsonObject? = null
}

class TelemetryBatch(val userId: Long, val rideId: String?, val deviceSn: String, val dataType: String, val points: List<JsonObject>, val messageId: String)

class RideStore(private val lock: Any) {
    private val devices = LinkedHashMap<String, Device>()
    private val rides = LinkedHashMap<Long, Ride>()
    private val batches = mutableListOf<TelemetryBatch>()
    private val rideOrders = HashMap<String, Int>()
    private val pending = HashMap<String, List<Int>>()
    private var nextRideId = 5_001L
    private var nextInstanceId = 1L

    // ---- test-facing API ----

    fun registerDevice(sn: String, bleMac: String?, deviceType: String, qrText: String = sn): Device =
        synchronized(lock) { Device(sn, bleMac, deviceType, qrText).also { devices[sn] = it } }

    fun device(sn: String): Device? = synchronized(lock) { devices[sn] }
    fun rides(): List<Ride> = synchronized(lock) { rides.values.toList() }
    fun ride(id: Long): Ride? = synchronized(lock) { rides[id] }
    fun telemetry(): List<TelemetryBatch> = synchronized(lock) { batches.toList() }

    /** The device's ride orders last reported by api/ride/device/pending-orders, or null if never. */
    fun pendingOrders(deviceSn: String): List<Int>? = synchronized(lock) { pending[deviceSn] }

    // ---- served by BackendStub (under its lock) ----

    fun routes(): List<Route> = listOf(
        Route("POST", "api/device/bind", true) { c ->
            val d = known(c.body.need("deviceSn"))
            val method = c.body.need("bindMethod")
            if (method == "qrcode" && resolve(c.body.str("qrToken")) != d) fail(ERR_QR, "二维码无效")
            val mac = c.body.str("bleMac")
            if (mac != null && d.bleMac != null && !mac.equals(d.bleMac, ignoreCase = true)) fail(ERR_MAC, "设备蓝牙地址不匹配")
            if (d.boundUserId != null && d.boundUserId != c.me.id) fail(ERR_BOUND, "设备已被其他账号绑定")
            if (d.boundUserId == null) {
                d.boundUserId = c.me.id
                d.instanceId = nextInstanceId++
            }
            buildJsonObject { put("deviceSn", d.sn) }
        },
        Route("GET", "api/device/{sn}/status", true) { info(known(it.params.getValue("sn"))) },
        Route("GET", "api/device/{sn}/bind-info", true) { c ->
            info(resolve(c.params.getValue("sn")) ?: fail(ERR_QR, "二维码无效"))
        },
        Route("GET", "api/device/{sn}", true) { info(known(it.params.getValue("sn"))) },
        Route("PUT", "api/device/{sn}", true) { c ->
            val d = known(c.params.getValue("sn"))
            if (d.boundUserId != c.me.id) fail(ERR_NOT_MINE, "设备未绑定到当前账号")
            c.body.int("calibFlag")?.let { d.calibFlag = it }
            c.body.int("mountFlag")?.let { d.mountFlag = it }
            c.body.int("bikeType")?.let { d.bikeType = it }
            info(d)
        },
        Route("POST", "api/ride/start", true) { c ->
            val key = c.body.need("sessionKey")
            val devicesJson = c.body["devices"] as? JsonArray ?: fail(ERR_PARAM, "devices is required")
            // The same session key starts one ride only: a repeated start answers with that ride.
            val ride = rides.values.find { it.userId == c.me.id && it.sessionKey == key } ?: run {
                val sn = (devicesJson.firstOrNull() as? JsonObject)?.str("deviceSn")
                val order = sn?.let { rideOrders.merge(it, 1, Int::plus) }
                Ride(nextRideId++, c.me.id, key, UUID.randomUUID().toString(), c.body, order).also { rides[it.id] = it }
            }
            buildJsonObject {
                put("rideId", ride.id)
                put("telemetryRideId", ride.telemetryRideId)
                put("deviceRideOrder", ride.deviceRideOrder)
                put("rideStatus", ride.status)
                put("startedAt", ride.startedAt.toString())
                put("routeKind", ride.request.str("routeKind"))
                put("routeId", ride.request.long("routeId"))
                put("bikeType", ride.request.int("bikeType"))
            }
        },
        Route("POST", "api/ride/{rideId}/pause", true) { c -> setStatus(mine(c), "paused", "pause") },
        Route("POST", "api/ride/{rideId}/resume", true) { c -> setStatus(mine(c), "active", "resume") },
        Route("POST", "api/ride/{rideId}/finish", true) { c ->
            val ride = mine(c)
            if (ride.status == "finished") fail(ERR_FINISHED, "骑行已结束")
            listOf("activeDurationSec", "distanceM", "trackPolyline").forEach { c.body.need(it) }
            ride.status = "finished"
            ride.events += "finish"
            ride.finish = c.body
            JsonNull
        },
        Route("POST", "api/ride/device/pending-orders", true) { c ->
            val sn = c.body.need("deviceSn")
            pending[sn] = (c.body["pendingDeviceRideOrders"] as? JsonArray ?: fail(ERR_PARAM, "pendingDeviceRideOrders is required"))
                .map { (it as JsonPrimitive).content.toInt() }
            JsonNull
        },
        Route("POST", "api/telemetry/batch", true) { c ->
            val points = objects(c.body, "points")
            val batch = TelemetryBatch(c.me.id, c.body.str("rideId"), c.body.need("deviceSn"), c.body.need("dataType"), points, UUID.randomUUID().toString())
            batches += batch
            buildJsonObject {
                put("acceptedCount", points.size)
                put("messageId", batch.messageId)
            }
        },
    )

    private fun known(sn: String) = devices[sn] ?: fail(ERR_NO_DEVICE, "设备不存在")

    /** The device a scanned QR text (or a plain serial number) names. */
    private fun resolve(text: String?) = devices.values.find { it.qrText == text } ?: devices[text]

    private fun mine(c: Call): Ride {
        val ride = c.params.getValue("rideId").toLongOrNull()?.let { rides[it] }
        return ride?.takeIf { it.userId == c.me.id } ?: fail(ERR_NO_RIDE, "骑行不存在")
    }

    /** Pause and resume; a repeat of the current state is accepted again, as the app retries them. */
    private fun setStatus(ride: Ride, status: String, event: String): JsonElement {
        if (ride.status == "finished") fail(ERR_FINISHED, "骑行已结束")
        ride.status = status
        ride.events += event
        return JsonNull
    }

    private fun objects(body: JsonObject, key: String): List<JsonObject> =
        (body[key] as? JsonArray ?: throw ApiError(400, 400, "Bad Request: $key is required")).map {
            it as? JsonObject ?: throw ApiError(400, 400, "Bad Request: $key must hold objects")
        }

    private fun info(d: Device) = buildJsonObject {
        put("deviceSn", d.sn)
        put("bleMac", d.bleMac)
        put("instanceStatus", if (d.boundUserId != null) "active" else null)
        put("bindStatus", if (d.boundUserId != null) "bound" else "unbound")
        put("boundUserId", d.boundUserId)
        put("instanceId", d.instanceId?.toString())
        put("deviceType", d.deviceType)
        put("mountFlag", d.mountFlag)
        put("calibFlag", d.calibFlag)
        put("bikeType", d.bikeType)
    }

    companion object {
        const val ERR_PARAM = 10001
        const val ERR_NO_DEVICE = 60001
        const val ERR_BOUND = 60002
        const val ERR_MAC = 60003
        /** The app shows 60004 as "invalid QR code". */
        const val ERR_QR = 60004
        const val ERR_NOT_MINE = 60005
        const val ERR_NO_RIDE = 70001
        /** The app takes 70011 from finish as "already finished". */
        const val ERR_FINISHED = 70011
    }
}
