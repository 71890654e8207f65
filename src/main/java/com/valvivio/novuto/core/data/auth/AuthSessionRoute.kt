/*
 * Gate outcome: Main carries the usable access token, and Login carries nothing.
 */
package com.valvivio.novuto.core.data.auth

sealed interface AuthSessionRoute {
    data class Main(val accessToken: String) : AuthSessionRoute
    data object Login : AuthSessionRoute
}
