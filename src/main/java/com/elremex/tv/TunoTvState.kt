/*
 * Holds the TV app's screen state as Compose mutable state and drives sign-in (a Google
 * device-code flow or email and password), periodic account and location sync with the server, and
 * VPN connect and disconnect through VpnManager. Network calls and store reads run on one worker
 * thread, and their results are posted back to the main-looper handler, where all state is
 * changed. authAttempt works as a generation counter: sign-in, cancel, logout and an unauthorized
 * sync each bump it, and any callback carrying an older value is dropped. start() begins status
 * polling and the first sync, and stop() removes the pending polls.
 */
package com.elremex.tv

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elremex.tv.data.ApiException
import com.elremex.tv.data.AuthData
import com.elremex.tv.data.AuthSession
import com.elremex.tv.data.ClientDevice
import com.elremex.tv.data.ConfigsResponse
import com.elremex.tv.data.DeviceIdentity
import com.elremex.tv.data.GoogleDeviceAuthClient
import com.elremex.tv.data.GoogleDeviceAuthorization
import com.elremex.tv.data.GoogleTokenPollResult
import com.elremex.tv.data.PoolResponse
import com.elremex.tv.data.SecurePoolStore
import com.elremex.tv.data.SecureSessionStore
import com.elremex.tv.data.SubscriptionData
import com.elremex.tv.data.SyncMetadataStore
import com.elremex.tv.data.TunoApiClient
import com.elremex.tv.data.UnauthorizedException
import com.elremex.tv.model.VpnProfile
import com.elremex.tv.model.VpnStatus
import com.elremex.tv.model.isReady
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class TunoTvState(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Every state change is posted through this main-looper handler, so Compose state is only
     * written on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs all background work in order, so a sync, a sign-in request and a status
     * query never run at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set on the main thread before a sync is queued and cleared in its posted result, so only one
     * synchronize run is in flight at a time.
     */
    private val syncing = AtomicBoolean(false)

    private val sessionStore = SecureSessionStore(appContext)
    private val poolStore = SecurePoolStore(appContext)
    private val metadata = SyncMetadataStore(appContext)
    private val api = TunoApiClient("https://vpn-api.example/api/mobile")
    private val googleAuth = GoogleDeviceAuthClient("https://vpn-api.example/api/mobile")
    /**
     * Read once at construction to seed the authentication, email and subscription fields before
     * any sync has run.
     */
    private val initialSession = sessionStore.load()

    /**
     * Only ready profiles are restored from the cache, so the first selection never points at a
     * profile that cannot connect.
     */
    private val profilesState = mutableStateOf(
        poolStore.load().filter { it.isReady }
    )
    private val selectedProfileIdState = mutableStateOf(
        profilesState.value.firstOrNull()?.id
    )
    private val statusState = mutableStateOf(VpnStatus())
    private val busyState = mutableStateOf(false)
    private val authenticatedState = mutableStateOf(initialSession != null)
    /**
     * Starts true only when a stored session exists, and start() sets it back to false.
     */
    private val authCheckingState = mutableStateOf(initialSession != null)
    private val googleAuthBusyState = mutableStateOf(false)
    private val googleAuthorizationState = mutableStateOf<GoogleDeviceAuthorization?>(null)
    private val authMessageState = mutableStateOf<String?>(null)
    private val syncInProgressState = mutableStateOf(false)
    private val messageState = mutableStateOf<String?>(null)
    private val accountEmailState = mutableStateOf(initialSession?.email.orEmpty())
    private val subscriptionUsableState = mutableStateOf(initialSession?.subscriptionUsable == true)
    private val subscriptionExpiresAtState = mutableStateOf(initialSession?.subscriptionExpiresAt)
    /**
     * A device is rebuilt only when a device id is stored. The slot comes from the store as is,
     * while name and type fall back to fixed values.
     */
    private val deviceState = mutableStateOf(
        metadata.deviceId?.let {
            ClientDevice(
                id = it,
                slot = metadata.deviceSlot,
                name = metadata.deviceName ?: "Android TV",
                type = metadata.deviceType ?: "android_tv"
            )
        }
    )
    private val lastSyncMessageState = mutableStateOf("Подготовка данных аккаунта…")

    var profiles: List<VpnProfile> by profilesState
        private set
    var selectedProfileId: String? by selectedProfileIdState
        private set
    /**
     * Generation counter for sign-in and sync callbacks. It is only read and changed on the main
     * thread.
     */
    private var authAttempt = 0L

    /**
     * Reposts itself every second on the main looper. The status query itself runs on the worker,
     * so it waits behind any queued network call.
     */
    private val statusPollTask = object : Runnable {
        override fun run() {
            worker.execute {
                val next = runCatching { VpnManager.status() }.getOrNull()
                if (next != null) {
                    handler.post { applyStatus(next) }
                }
            }
            // The next run is scheduled at once, without waiting for the worker's result.
            handler.postDelayed(this, 1_000L)
        }
    }
    /**
     * Calls synchronize without force, so the freshness check decides whether the server is
     * contacted.
     */
    private val serverPollTask = object : Runnable {
        override fun run() { synchronize() }
    }

    /**
     * Falls back to the first profile when the selected id is null or no longer in the list.
     */
    val selectedProfile: VpnProfile?
        get() = profiles.firstOrNull { it.id == selectedProfileId } ?: profiles.firstOrNull()

    var status: VpnStatus by statusState
        private set
    var busy: Boolean by busyState
        private set
    var authenticated: Boolean by authenticatedState
        private set
    var authChecking: Boolean by authCheckingState
        private set
    var googleAuthBusy: Boolean by googleAuthBusyState
        private set
    var googleAuthorization: GoogleDeviceAuthorization? by googleAuthorizationState
        private set
    var authMessage: String? by authMessageState
        private set
    var syncInProgress: Boolean by syncInProgressState
        private set
    var message: String? by messageState
        private set
    var accountEmail: String by accountEmailState
        private set
    var subscriptionUsable: Boolean by subscriptionUsableState
        private set
    var subscriptionExpiresAt: String? by subscriptionExpiresAtState
        private set
    var device: ClientDevice? by deviceState
        private set
    var lastSyncMessage: String by lastSyncMessageState
        private set

    init {
        VpnManager.initialize(appContext)
        // Queries the tunnel status synchronously, so the first frame shows the real state before
        // polling starts.
        status = VpnManager.status()
    }

    fun start() {
        // Removing before posting keeps repeated start() calls from running two polling loops.
        handler.removeCallbacks(statusPollTask)
        handler.post(statusPollTask)
        authChecking = false
        // Without force, a recent enough sync with cached profiles only schedules the next poll.
        if (authenticated) synchronize(forceRequest = false)
    }

    fun stop() {
        handler.removeCallbacks(statusPollTask)
        handler.removeCallbacks(serverPollTask)
        // Cancelling bumps authAttempt, so a device-code poll that is still in flight is dropped
        // once the screen returns.
        if (!authenticated) cancelGoogleSignIn()
    }

    /**
     * Forces a server request, skipping the one-hour freshness check.
     */
    fun refresh() = synchronize(forceRequest = true)

    fun beginGoogleSignIn() {
        // The busy flag blocks a second flow. The captured attempt lets results from a replaced or
        // cancelled flow be ignored.
        if (googleAuthBusy) return
        val attempt = ++authAttempt
        googleAuthBusy = true
        authMessage = null
        googleAuthorization = null
        worker.execute {
            runCatching { googleAuth.requestAuthorization() }
                .onSuccess { authorization ->
                    handler.post {
                        if (attempt != authAttempt) return@post
                        googleAuthorization = authorization
                        // The first poll waits the interval that the server returned with the
                        // authorization.
                        pollGoogle(attempt, authorization, authorization.intervalSeconds)
                    }
                }
                .onFailure { error ->
                    handler.post {
                        if (attempt != authAttempt) return@post
                        googleAuthBusy = false
                        authMessage = error.message ?: "Не удалось начать вход через Google"
                    }
                }
        }
    }

    fun cancelGoogleSignIn() {
        // Bumping the counter makes every pending poll and sign-in callback return early. The
        // cleared busy flag also stops a poll that has already been scheduled.
        authAttempt += 1L
        googleAuthBusy = false
        googleAuthorization = null
        authMessage = null
    }

    fun logout() {
        // The token is read before the store is cleared, so the server logout below can still use
        // it.
        val token = sessionStore.load()?.accessToken
        authAttempt += 1L
        googleAuthBusy = false
        googleAuthorization = null
        authMessage = null
        sessionStore.clear()
        metadata.clearSessionMetadata()
        poolStore.clear()
        profiles = emptyList()
        selectedProfileId = null
        accountEmail = ""
        subscriptionUsable = false
        subscriptionExpiresAt = null
        device = null
        authenticated = false
        authChecking = false
        if (status.active) disconnect()
        // The server logout runs in the background and its failure is ignored. Local state is
        // already cleared whatever it returns.
        token?.let { worker.execute { runCatching { api.logout(it) } } }
    }

    fun selectProfile(profile: VpnProfile) {
        // Profiles that are not ready are ignored. While the tunnel is active, a new choice
        // reconnects right away.
        if (!profile.isReady) return
        selectedProfileId = profile.id
        if (status.active) reconnectSelected()
    }

    private fun reconnectSelected() {
        // busy stays set through the disconnect and is cleared just before connectSelected, which
        // would otherwise return early. A 750 ms pause separates the two steps.
        if (busy) return
        busy = true
        message = null
        VpnManager.disconnect { result ->
            handler.post {
                val disconnectError = result.exceptionOrNull()
                if (disconnectError == null) {
                    applyStatus(result.getOrThrow())
                    handler.postDelayed(
                        {
                            busy = false
                            connectSelected()
                        },
                        750L
                    )
                } else {
                    busy = false
                    showError(disconnectError, "Не удалось переключить VPN-локацию")
                }
            }
        }
    }

    fun connectSelected() {
        // Checks run in order: busy, subscription, a ready selected profile, then a non-null
        // config. Each failure sets a user message instead of connecting.
        if (busy) return
        if (!subscriptionUsable) {
            message = "Подписка недоступна"
            return
        }
        val selected = selectedProfile
        if (selected == null || !selected.isReady) {
            message = "Нет готовой VPN-конфигурации"
            return
        }
        val config = selected.config ?: return
        busy = true
        message = null
        VpnManager.connect(selected.tunnelName, config) { result ->
            handler.post {
                // busy is cleared on the main thread before the result is applied or shown as an
                // error.
                busy = false
                result.onSuccess(::applyStatus).onFailure {
                    showError(it, "Не удалось подключить VPN")
                }
            }
        }
    }

    fun disconnect() {
        if (busy) return
        busy = true
        // Unlike connectSelected, this does not clear the current message before starting.
        VpnManager.disconnect { result ->
            handler.post {
                busy = false
                result.onSuccess(::applyStatus).onFailure {
                    showError(it, "Не удалось отключить VPN")
                }
            }
        }
    }

    fun clearMessage() {
        message = null
    }

    private fun pollGoogle(
        attempt: Long,
        authorization: GoogleDeviceAuthorization,
        delaySeconds: Long
    ) {
        // The delay is clamped to at least one second, so an interval of 0 becomes 1000 ms. At
        // fire time both the attempt and the busy flag are checked, so a cancel ends the chain.
        handler.postDelayed({
            if (attempt != authAttempt || !googleAuthBusy) return@postDelayed
            worker.execute {
                runCatching { googleAuth.poll(authorization) }
                    .onSuccess { result ->
                        handler.post { handleGooglePoll(attempt, authorization, result) }
                    }
                    .onFailure { error ->
                        handler.post {
                            if (attempt != authAttempt) return@post
                            googleAuthBusy = false
                            googleAuthorization = null
                            authMessage = error.message
                                ?: "Не удалось завершить вход через Google"
                        }
                    }
            }
        }, delaySeconds.coerceAtLeast(1L) * 1000L)
    }

    private fun handleGooglePoll(
        attempt: Long,
        authorization: GoogleDeviceAuthorization,
        result: GoogleTokenPollResult
    ) {
        if (attempt != authAttempt) return
        // Pending reschedules with the server's retry delay, which is also stored in the
        // authorization copy. Rejected ends the flow with the server's message. Granted exchanges
        // the id token for a session.
        when (result) {
            is GoogleTokenPollResult.Pending -> {
                pollGoogle(
                    attempt,
                    authorization.copy(intervalSeconds = result.retryAfterSeconds),
                    result.retryAfterSeconds
                )
            }

            is GoogleTokenPollResult.Rejected -> {
                googleAuthBusy = false
                googleAuthorization = null
                authMessage = result.message
            }

            is GoogleTokenPollResult.Granted -> {
                finishGoogleSignIn(attempt, result.idToken)
            }
        }
    }

    private fun finishGoogleSignIn(attempt: Long, idToken: String) {
        finishSignIn(attempt) {
            // Sends the Google id token together with this device's identity to the backend
            // sign-in.
            api.google(idToken, deviceIdentity())
        }
    }

    fun signInWithEmail(email: String, password: String) {
        // The Google busy flag also serves as the busy flag for email sign-in. Blank input is
        // ignored without any message.
        if (googleAuthBusy || email.isBlank() || password.isBlank()) return
        val attempt = ++authAttempt
        googleAuthBusy = true
        authMessage = null
        finishSignIn(attempt) {
            api.login(email, password, deviceIdentity())
        }
    }

    private fun finishSignIn(attempt: Long, request: () -> AuthData) {
        worker.execute {
            runCatching { request() }
                .onSuccess { auth ->
                    handler.post {
                        // A session that arrives after the attempt was replaced is logged out on
                        // the server so it is not left open, and nothing is stored.
                        if (attempt != authAttempt) {
                            worker.execute { runCatching { api.logout(auth.session.accessToken) } }
                            return@post
                        }
                        sessionStore.save(auth.session)
                        // The old session metadata and cached pool are cleared before the new
                        // account key and device are written, so the writes that follow are kept.
                        metadata.clearSessionMetadata()
                        poolStore.clear()
                        metadata.accountKey = auth.clientId
                        metadata.deviceId = auth.device.id
                        metadata.deviceSlot = auth.device.slot
                        metadata.deviceName = auth.device.name
                        metadata.deviceType = auth.device.type
                        googleAuthBusy = false
                        googleAuthorization = null
                        authMessage = null
                        authenticated = true
                        // authChecking stays true until the forced sync below reports back.
                        authChecking = true
                        accountEmail = auth.session.email
                        device = auth.device
                        profiles = emptyList()
                        selectedProfileId = null
                        // Forced, because the profile list was just emptied and must be loaded for
                        // the new account.
                        synchronize(forceRequest = true)
                    }
                }
                .onFailure { error ->
                    handler.post {
                        if (attempt != authAttempt) return@post
                        googleAuthBusy = false
                        googleAuthorization = null
                        authMessage = error.message ?: "Не удалось войти в аккаунт"
                    }
                }
        }
    }

    private fun deviceIdentity(): DeviceIdentity {
        // ANDROID_ID and the Build fields are sent as they are, with nulls turned into empty
        // strings.
        val androidId = Settings.Secure.getString(
            appContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()
        return DeviceIdentity(
            androidId = androidId,
            manufacturer = Build.MANUFACTURER.orEmpty(),
            brand = Build.BRAND.orEmpty(),
            model = Build.MODEL.orEmpty(),
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            appVersion = "0.4.4"
        )
    }

    private fun synchronize(forceRequest: Boolean = false) {
        if (!authenticated) return
        val elapsed = System.currentTimeMillis() - metadata.lastLocationsSyncAtMillis
        // The cache path needs no force, a non-empty list, a stored session and an elapsed time in
        // [0, interval). A negative elapsed time, after the clock moves back, falls outside the
        // range and causes a request.
        if (
            !forceRequest &&
            profiles.isNotEmpty() &&
            sessionStore.load() != null &&
            elapsed in 0 until LOCATIONS_SYNC_INTERVAL_MILLIS
        ) {
            lastSyncMessage = "Доступно локаций: ${profiles.size}"
            authChecking = false
            // Rounds the remaining time up to whole seconds. For example, 3,000,500 ms elapsed
            // leaves 599,500 ms, and (599,500 + 999) / 1000 gives 600 s.
            scheduleServerPoll(((LOCATIONS_SYNC_INTERVAL_MILLIS - elapsed + 999L) / 1000L).coerceAtLeast(1L))
            return
        }
        // A call made while a sync is running returns without scheduling anything, and the running
        // sync schedules the next poll when it finishes.
        if (!syncing.compareAndSet(false, true)) return
        syncInProgress = true
        // If authAttempt changes before the result arrives, the result is dropped and, when still
        // signed in, a new forced sync starts.
        val attempt = authAttempt
        lastSyncMessage = "Обновление доступных локаций…"
        // The list is captured on the main thread so the worker merges against a fixed list.
        val cachedProfiles = profiles

        worker.execute {
            runCatching {
                // A missing session or device id is raised as unauthorized, which leads to a full
                // local sign-out below.
                val session = sessionStore.load() ?: throw UnauthorizedException("Сессия не найдена")
                val deviceId = metadata.deviceId
                    ?: throw UnauthorizedException("Устройство не найдено")
                syncSession(session, deviceId, cachedProfiles)
            }.onSuccess { result ->
                handler.post {
                    syncing.set(false)
                    syncInProgress = false
                    if (attempt != authAttempt) {
                        if (authenticated) synchronize(forceRequest = true)
                        return@post
                    }
                    sessionStore.save(result.session)
                    metadata.deviceId = result.device.id
                    metadata.deviceSlot = result.device.slot
                    metadata.deviceName = result.device.name
                    metadata.deviceType = result.device.type
                    metadata.poolEtag = result.poolEtag
                    metadata.configsEtag = result.configsEtag
                    metadata.configRevision = result.configRevision
                    metadata.pollAfterSeconds = result.pollAfterSeconds
                    poolStore.save(result.profiles)
                    authChecking = false
                    profiles = result.profiles
                    // Keeps the previous selection when its id is still present, otherwise selects
                    // the first new profile.
                    selectedProfileId = result.profiles.firstOrNull { it.id == selectedProfileId }?.id
                        ?: result.profiles.firstOrNull()?.id
                    accountEmail = result.session.email
                    subscriptionUsable = result.subscriptionUsable
                    subscriptionExpiresAt = result.subscriptionExpiresAt
                    device = result.device
                    lastSyncMessage = if (result.profiles.isEmpty()) {
                        "Нет доступных VPN-локаций"
                    } else {
                        "Доступно локаций: ${result.profiles.size}"
                    }
                    message = null
                    // The sync time is stored only on success, so a failure does not push back the
                    // next freshness check.
                    metadata.lastLocationsSyncAtMillis = System.currentTimeMillis()
                    scheduleServerPoll(LOCATIONS_SYNC_INTERVAL_SECONDS)
                }
            }.onFailure { error ->
                handler.post {
                    syncing.set(false)
                    syncInProgress = false
                    if (attempt != authAttempt) {
                        if (authenticated) synchronize(forceRequest = true)
                        return@post
                    }
                    val unauthorized = error is UnauthorizedException
                    // The counter bump drops other callbacks still pending. State is cleared as in
                    // logout, but no server logout is sent and no further poll is scheduled.
                    if (unauthorized) {
                        authAttempt += 1L
                        subscriptionUsable = false
                        if (status.active) disconnect()
                        sessionStore.clear()
                        metadata.clearSessionMetadata()
                        poolStore.clear()
                        profiles = emptyList()
                        selectedProfileId = null
                        authenticated = false
                        authChecking = false
                        accountEmail = ""
                        device = null
                    }
                    // The message depends on the list captured before the request, unless this
                    // failure clears the locations.
                    val forbidden = (error as? ApiException)?.statusCode == 403
                    lastSyncMessage = if (cachedProfiles.isEmpty() || unauthorized || forbidden) {
                        "Не удалось загрузить локации"
                    } else {
                        "Используются последние загруженные локации"
                    }
                    if (!unauthorized) {
                        // A 403 counts as loss of subscription: locations are removed and an
                        // active tunnel is dropped, while the session is kept and polling
                        // continues.
                        if (forbidden) {
                            subscriptionUsable = false
                            profiles = emptyList()
                            poolStore.clear()
                            if (status.active) disconnect()
                        }
                        authChecking = false
                        showError(error, "Не удалось получить данные с сервера")
                        // Waits for the server's retry hint if present, otherwise 60 seconds.
                        // scheduleServerPoll clamps this to at least one second.
                        val retryAfter = (error as? ApiException)?.retryAfterSeconds ?: 60L
                        scheduleServerPoll(retryAfter)
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker and calls account, devices, pool, then configs if needed, then
     * subscription. A device id missing from the device list raises an ordinary error, not an
     * unauthorized one, so the session is kept.
     */
    private fun syncSession(
        session: AuthSession,
        deviceId: Long,
        cachedProfiles: List<VpnProfile>
    ): SyncResult {
        val account = api.account(session.accessToken)
        val devices = api.devices(session.accessToken)
        val currentDevice = devices.firstOrNull { it.id == deviceId }
            ?: error("Это устройство недоступно для текущей сессии")

        // The stored pool etag makes the request conditional. When the pool is not Modified, the
        // cached profiles and stored metadata values stay as they are.
        val pool = api.serverPool(session.accessToken, currentDevice.id, metadata.poolEtag)
        // Expiry comes first from the session, then from the account, and a modified pool response
        // can override it.
        var subscriptionExpiresAt: String? = session.subscriptionExpiresAt ?: account.expiresAt
        var pollAfterSeconds = metadata.pollAfterSeconds
        var poolEtag: String? = metadata.poolEtag
        var configsEtag: String? = metadata.configsEtag
        var configRevision: String? = metadata.configRevision
        var localProfiles = cachedProfiles
        var poolSubscriptionUsable: Boolean? = null
        var remoteRevision: String? = null
        if (pool is PoolResponse.Modified) {
            localProfiles = mergePool(pool.profiles, cachedProfiles)
            poolSubscriptionUsable = pool.subscriptionUsable
            pool.subscriptionExpiresAt?.let { subscriptionExpiresAt = it }
            pollAfterSeconds = pool.pollAfterSeconds
            poolEtag = pool.etag
            remoteRevision = pool.configRevision
        }

        // Конфигурации запрашиваются, если у какой-то локации их нет или сменилась ревизия.
        val needsConfigs =
            localProfiles.any { it.config.isNullOrBlank() } ||
                (remoteRevision != null && remoteRevision != metadata.configRevision)
        // Set when the configs request returns 403. Any other ApiException propagates and fails
        // the whole sync.
        var profileSubscriptionForbidden = false
        if (needsConfigs) {
            try {
                val configResult = api.serverConfigs(
                    session.accessToken,
                    currentDevice.id,
                    metadata.configsEtag
                )
                when (configResult) {
                    ConfigsResponse.NotModified -> {
                        if (remoteRevision != null) {
                            // Adopting the remote revision on NotModified keeps the next sync from
                            // requesting configs again for the same revision.
                            configRevision = remoteRevision
                        }
                    }

                    is ConfigsResponse.Modified -> {
                        localProfiles = mergeConfigs(
                            localProfiles,
                            configResult.profiles,
                            configResult.complete
                        )
                        // Etag and revision are kept only for a complete response. A partial one
                        // stores null, so the next request goes out without an etag.
                        configsEtag = configResult.etag.takeIf { configResult.complete }
                        configRevision = configResult.revision.takeIf { configResult.complete }
                    }
                }
            } catch (error: ApiException) {
                if (error.statusCode != 403) throw error
                profileSubscriptionForbidden = true
            }
        }

        // Keeps the first ready profile per country code, using the country name when the code is
        // blank. Two ready "DE" profiles leave only the first, and this reduced list is what gets
        // cached.
        val ready = localProfiles
            .filter { it.isReady }
            .distinctBy { it.countryCode.ifBlank { it.country } }

        var subscription: SubscriptionData? = null
        // Unauthorized still ends the sync. Any other failure leaves subscription null, and the
        // account and session values are used instead.
        try {
            subscription = api.subscription(session.accessToken)
        } catch (error: UnauthorizedException) {
            throw error
        } catch (ignored: Throwable) {
            // Прочие ошибки запроса подписки не прерывают синхронизацию.
        }
        val resolvedStatus = subscription?.status ?: account.status
        val resolvedExpiry = subscription?.expiresAt ?: subscriptionExpiresAt
        // A configs 403 forces false. With a fresh pool, both the pool flag and the subscription
        // flag must allow use, and a missing subscription counts as allowing. For example, pool
        // true with subscription false gives false. Otherwise the subscription flag, or else the
        // stored session value, decides.
        val resolvedUsable = !profileSubscriptionForbidden && if (poolSubscriptionUsable != null) {
            poolSubscriptionUsable == true && (subscription?.usable ?: true)
        } else {
            subscription?.usable ?: session.subscriptionUsable
        }
        val refreshedSession = session.copy(
            email = account.email,
            clientStatus = resolvedStatus,
            subscriptionExpiresAt = resolvedExpiry,
            subscriptionUsable = resolvedUsable
        )
        return SyncResult(
            poolEtag = poolEtag,
            configsEtag = configsEtag,
            configRevision = configRevision,
            session = refreshedSession,
            device = currentDevice,
            profiles = ready,
            subscriptionUsable = resolvedUsable,
            subscriptionExpiresAt = resolvedExpiry,
            pollAfterSeconds = pollAfterSeconds
        )
    }

    /**
     * The remote list sets order and membership. Config and favorite carry over from cached
     * profiles with the same id, and new ids get a null config, which makes needsConfigs true.
     */
    private fun mergePool(remote: List<VpnProfile>, cached: List<VpnProfile>): List<VpnProfile> {
        return remote.map { next ->
            val old = cached.firstOrNull { it.id == next.id }
            next.copy(config = old?.config, isFavorite = old?.isFavorite == true)
        }
    }

    /**
     * Only profiles already in base are updated, and incoming ids not in base are dropped. A
     * complete response removes configs for profiles it leaves out or sends without a config,
     * while a partial one keeps their old config.
     */
    private fun mergeConfigs(
        base: List<VpnProfile>,
        incoming: List<VpnProfile>,
        complete: Boolean
    ): List<VpnProfile> {
        val byId = incoming.associateBy { it.id }
        return base.map { profile ->
            val update = byId[profile.id]
            if (update == null) {
                if (complete) profile.copy(config = null) else profile
            } else {
                profile.copy(
                    configStatus = update.configStatus,
                    configUpdatedAt = update.configUpdatedAt,
                    config = update.config ?: if (complete) null else profile.config
                )
            }
        }
    }

    private fun scheduleServerPoll(seconds: Long) {
        // Removing first leaves at most one pending server poll, whatever path scheduled it.
        handler.removeCallbacks(serverPollTask)
        handler.postDelayed(serverPollTask, seconds.coerceAtLeast(1L) * 1_000L)
    }

    private fun applyStatus(next: VpnStatus) {
        status = next
        // Selects the profile whose tunnel name matches the reported tunnel, so the screen follows
        // the real connection. While a connect or switch is under way, the user's choice stands.
        if (busy) return
        profiles.firstOrNull { it.tunnelName == next.tunnelName }?.let {
            selectedProfileId = it.id
        }
    }

    private fun showError(error: Throwable, fallback: String) {
        // An ApiException message is used as it is. Other errors use the fallback when their
        // message is null or blank.
        message = when (error) {
            is ApiException -> error.message
            else -> error.message?.takeIf { it.isNotBlank() } ?: fallback
        }
    }

    /**
     * Carries the worker's results to the main thread, where they are stored and applied.
     */
    private data class SyncResult(
        val poolEtag: String?,
        val configsEtag: String?,
        val configRevision: String?,
        val session: AuthSession,
        val device: ClientDevice,
        val profiles: List<VpnProfile>,
        val subscriptionUsable: Boolean,
        val subscriptionExpiresAt: String?,
        val pollAfterSeconds: Long
    )

    private companion object {
        /**
         * One hour between location syncs. The millisecond value is derived from it for the
         * elapsed-time check.
         */
        const val LOCATIONS_SYNC_INTERVAL_SECONDS = 3_600L
        const val LOCATIONS_SYNC_INTERVAL_MILLIS = LOCATIONS_SYNC_INTERVAL_SECONDS * 1_000L
    }
}
