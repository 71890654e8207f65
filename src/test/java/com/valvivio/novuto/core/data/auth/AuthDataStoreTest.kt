/*
 * Checks that AuthDataStore stores a saved session and copies its tokens into the given
 * AuthTokenHolder, and that clear empties both.
 */
package com.valvivio.novuto.core.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stored login (DataStore novuto_auth) that HomeActivity routes by and logout clears. */
@RunWith(RobolectricTestRunner::class)
class AuthDataStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun sessionIsSavedThenCleared() = runBlocking {
        val holder = AuthTokenHolder()
        val store = AuthDataStore(context, holder)
        // Read before the save, so the expiry check has a lower bound.
        val before = System.currentTimeMillis()
        store.saveSession(AuthSessionDto(accessToken = "a1", refreshToken = "r1", expiresIn = 3600, userId = 42), phone = "13800000000")

        val saved = store.getSession().first()!!
        // The saved expiresAt is reused here, so this compares only the other fields.
        assertEquals(AuthSession("a1", "r1", 42, saved.expiresAt, "13800000000"), saved)
        // A 3600 s lifetime must end 3_600_000 ms after some moment between the clock reads around
        // the save.
        assertTrue(saved.expiresAt in before + 3_600_000..System.currentTimeMillis() + 3_600_000)
        assertEquals("a1" to "r1", holder.accessToken to holder.refreshToken)

        store.clear()
        assertNull(store.getSession().first())
        // Because of the elvis operator, this passes only when both tokens are null.
        assertNull(holder.accessToken ?: holder.refreshToken)
    }
}
