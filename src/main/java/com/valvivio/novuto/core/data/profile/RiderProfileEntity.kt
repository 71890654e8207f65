/*
 * Maps the rider_profile table; the DAO queries read only row 1, and SINGLETON_ID is the default
 * key, so saves without an explicit id overwrite that row.
 */
package com.valvivio.novuto.core.data.profile

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local rider profile (Room). Single row (id = [SINGLETON_ID]).
 */
@Entity(tableName = "rider_profile")
data class RiderProfileEntity(
    @PrimaryKey val id: Int = SINGLETON_ID,
    val nickname: String,
    val gender: String,
    val weightKg: Int,
    val heightCm: Int,
    val ageYears: Int,
    val updatedAtMillis: Long,
) {
    companion object {
        const val SINGLETON_ID = 1
    }
}
