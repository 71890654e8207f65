/*
 * Snapshot of a stored login session, with expiresAt in epoch milliseconds.
 */
package com.valvivio.novuto.core.data.auth

data class AuthSession(
    val accessToken: String,
    val refreshToken: String?,
    val userId: Long?,
    val expiresAt: Long,
    val phone: String?,
)
