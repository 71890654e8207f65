package com.valvivio.novuto.core.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import app.map.GeoPoint
import app.map.LatLngPoint

/**
 * Repositorio de datos de viaje.
 *
 * Capa entre la base de datos (Room) y los casos de uso.
 *
 * Responsabilidades:
 *  - Exponer observadores reactivos (Flow) sobre el historial completo.
 *  - Envolver la escritura de un viaje en una transacción atómica.
 *
 * @param db Instancia de NovutoDatabase a través de la cual se accede al DAO.
 */
class RideRepository(private val db: NovutoDatabase) {
    private val dao = db.rideDao()

    /**
     * Guarda un viaje completo en la base de datos de forma atómica.
     *
     * Inserta en este orden: primero el resumen del viaje, luego todos sus
     * puntos GPS con timestamps individuales interpolados. Toda la operación
     * ocurre dentro de una transacción: si algún paso falla, se revierte todo
     * y nunca quedan puntos huérfanos en la base de datos.
     *
     * Los timestamps de los puntos se distribuyen linealmente entre [startTime]
     * y [endTime].
     *
     * @return El UID asignado al nuevo RideEntity.
     */
    suspend fun saveRide(
        startTime      : Long,
        endTime        : Long,
        distanceMeters : Int,
        durationSecs   : Int,
        avgSpeedMps    : Double,
        start          : LatLngPoint,
        end            : LatLngPoint,
        points         : List<GeoPoint>,
    ): Long = db.withTransaction {
        // The summary row is inserted first because each point row stores the rideId that this
        // insert returns.
        val rideId = dao.insertRide(
            RideEntity(
                startTime      = startTime,
                endTime        = endTime,
                distanceMeters = distanceMeters,
                durationSecs   = durationSecs,
                avgSpeedMps    = avgSpeedMps,
                startLat       = start.latitude,
                startLng       = start.longitude,
                endLat         = end.latitude,
                endLng         = end.longitude,
            ),
        )
        // With no points, only the summary row is written and the ride is still saved.
        if (points.isNotEmpty()) {
            // Point timestamps are interpolated as startTime + span * i / size, multiplying before
            // dividing so the Long math keeps precision. For example, start 0, end 1000 and 4
            // points give 0, 250, 500 and 750, so the last point stays below endTime.
            dao.insertPoints(
                points.mapIndexed { i, geo ->
                    RidePointEntity(
                        rideId     = rideId,
                        seq        = i,
                        lat        = geo.position.latitude,
                        lng        = geo.position.longitude,
                        timestamp  = startTime + (endTime - startTime) * i / points.size,
                        // Velocidad GPS del punto
                        speedMps = geo.speedMps,
                    )
                },
            )
        }
        // This last expression is the transaction's result, so the caller receives the new ride's
        // id.
        rideId
    }

    /**
     * Carga un viaje completo con todos sus puntos GPS.
     *
     * Recupera el resumen y la secuencia de puntos del viaje.
     *
     * @param rideId Identificador del viaje a cargar.
     * @return [Pair] con el resumen y los puntos,
     *         o null si el viaje no existe.
     */
    suspend fun loadRide(rideId: Long): Pair<RideEntity, List<RidePointEntity>>? {
        // A missing ride returns null before any point query runs.
        val r = dao.queryRide(rideId) ?: return null
        return Pair(r, dao.queryPoints(rideId))
    }

    /**
     * Observa en tiempo real la lista completa de viajes registrados.
     *
     * Emite un nuevo valor cada vez que se inserta, actualiza o elimina
     * un viaje, sin necesidad de polling manual.
     *
     * @return Flow que emite la lista actualizada de [RideEntity].
     */
    fun observeAllRides(): Flow<List<RideEntity>> = dao.observeAll()
}
