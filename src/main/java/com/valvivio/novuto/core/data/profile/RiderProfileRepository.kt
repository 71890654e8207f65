package com.valvivio.novuto.core.data.profile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Local persistence for the rider profile (Room).
 *
 * Any non-null [RiderProfile] is a saved profile; `null` means no profile row exists.
 */
class RiderProfileRepository(
    private val dao: RiderProfileDao,
    // Source of the current epoch time stored as `updatedAtMillis`.
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {

    // Emits null until the first save, then re-emits after each save.
    fun observe(): Flow<RiderProfile?> = dao.observe().map { entity -> entity?.toProfile() }

    suspend fun get(): RiderProfile? = dao.get()?.toProfile()

    // The entity id defaults to SINGLETON_ID, so each save replaces the previous profile; the
    // timestamp comes from nowMillis, not from the caller.
    suspend fun save(profile: RiderProfile) {
        dao.save(
            RiderProfileEntity(
                nickname = profile.nickname,
                gender = profile.gender,
                weightKg = profile.weightKg,
                heightCm = profile.heightCm,
                ageYears = profile.ageYears,
                updatedAtMillis = nowMillis(),
            ),
        )
    }

    // updatedAtMillis is dropped here, so callers never see the save time.
    private fun RiderProfileEntity.toProfile(): RiderProfile = RiderProfile(
        nickname = nickname,
        gender = gender,
        weightKg = weightKg,
        heightCm = heightCm,
        ageYears = ageYears,
    )
}
