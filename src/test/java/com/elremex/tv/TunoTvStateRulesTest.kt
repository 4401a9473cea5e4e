/*
 * Rules of TunoTvState that the job tests do not reach: results of a replaced sign-in are dropped,
 * a recent sync is trusted without asking the server, and how pool and config replies merge into
 * the cached locations.
 */
package com.elremex.tv

import com.elremex.tv.data.SecureSessionStore
import com.elremex.tv.data.SyncMetadataStore
import com.elremex.tv.data.TunoApiClient
import com.elremex.tv.model.VpnProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Extends AppTest, which supplies context, launch, signIn, restart, waitFor, shown, compose and
 * controller to every test here.
 */
class TunoTvStateRulesTest : AppTest() {
    @Test
    fun resultOfAReplacedSignInIsDropped() {
        launch()
        val state = TunoTvState(context)
        state.start()
        state.signInWithEmail(ANNA, ANNA_PASSWORD)
        // Here it is the cancel that supersedes the first, correct-password sign-in. If that reply
        // were still applied, authenticated would be true and a session would be stored, and both
        // checks below would fail.
        state.cancelGoogleSignIn()
        // The worker runs requests in order, so once this one's answer is shown the first has come back.
        state.signInWithEmail(ANNA, "wrong")
        // This waits for the reply to the wrong password. By the ordering noted above, that also
        // means the first reply has already arrived and been handled.
        waitUntil { state.authMessage == "Неверный email или пароль" }
        assertFalse(state.authenticated)
        // An empty store shows that the token from the first, successful reply was never saved.
        assertNull(SecureSessionStore(context).load())
        state.stop()
    }

    @Test
    fun recentSyncIsTrustedAndAnOldOrFutureOneAsksTheServer() {
        val hour = 3_600_000L
        // Offsets are added to the present time. Minus two hours is an old sync and plus one hour
        // is a sync time in the future; in both cases the app should go to the server.
        listOf(-2 * hour, hour).forEach { offset ->
            launch()
            signIn()
            val token = SecureSessionStore(context).load()!!.accessToken
            // Revoking the token on the server makes any later server request fail with 401.
            // Reaching the server therefore sends the app back to the sign-in screen.
            TunoApiClient("https://vpn-api.example/api/mobile").logout(token)

            restart()
            // Gives a revoked-token answer time to arrive if the app did ask. A country still
            // shown afterwards means the fresh sync from signIn was trusted and no request was
            // made.
            Thread.sleep(300)
            compose.waitForIdle()
            assertTrue(shown("Финляндия"))

            SyncMetadataStore(context).lastLocationsSyncAtMillis = System.currentTimeMillis() + offset
            restart()
            waitFor("Продолжить с Google")
            // Tears the activity down fully so the next offset starts from a new launch.
            controller.pause().stop().destroy()
        }
    }

    /**
     * Only the id varies: it shapes the tunnel name srv<id> and country code C<id>, while config
     * and the favorite flag are set per call.
     */
    private fun profile(id: String, config: String?, favorite: Boolean = false) =
        VpnProfile(id, "srv$id", "Страна", "Город", "", "C$id", 1, "active", "active", "1", config, null, favorite)

    @Suppress("UNCHECKED_CAST")
    @Test
    fun poolAndConfigRepliesMergeIntoCachedLocations() {
        val state = TunoTvState(context)
        // The merge functions are private, so they are reached by reflection. The parameter types
        // must match exactly, Boolean as the primitive type, or getDeclaredMethod throws
        // NoSuchMethodException.
        val mergePool = TunoTvState::class.java.getDeclaredMethod("mergePool", List::class.java, List::class.java)
        val mergeConfigs = TunoTvState::class.java
            .getDeclaredMethod("mergeConfigs", List::class.java, List::class.java, Boolean::class.javaPrimitiveType)
        listOf(mergePool, mergeConfigs).forEach { it.isAccessible = true }
        val cached = listOf(profile("a", "A", favorite = true), profile("b", "B"), profile("c", "C"))

        val pooled = mergePool.invoke(state, listOf(profile("c", null), profile("d", null), profile("a", null)), cached) as List<VpnProfile>
        // The result follows the pool's order: c, d, a. Configs come from the cached entry with
        // the same id, so the new id d gets null and b, absent from the pool, is dropped.
        assertEquals(listOf("c" to "C", "d" to null, "a" to "A"), pooled.map { it.id to it.config })
        // Favorites also come from the cache: a was cached as a favorite, while its pool entry was
        // not.
        assertEquals(listOf(false, false, true), pooled.map { it.isFavorite })

        val incoming = listOf(profile("a", "A2").copy(configUpdatedAt = "2"), profile("b", null), profile("x", "X"))
        // With complete true, the result keeps the cached ids a, b, c and drops x, which is not
        // cached. c, missing from the reply, and b, sent with a null config, both lose their
        // configs.
        val complete = mergeConfigs.invoke(state, cached, incoming, true) as List<VpnProfile>
        assertEquals(listOf("a" to "A2", "b" to null, "c" to null), complete.map { it.id to it.config })
        // The incoming entry's configUpdatedAt is carried along with its config.
        assertEquals("2", complete[0].configUpdatedAt)
        val partial = mergeConfigs.invoke(state, cached, incoming, false) as List<VpnProfile>
        // With complete false, only ids given a config change. b and c keep their cached configs
        // even though b came back null.
        assertEquals(listOf("a" to "A2", "b" to "B", "c" to "C"), partial.map { it.id to it.config })
    }
}
