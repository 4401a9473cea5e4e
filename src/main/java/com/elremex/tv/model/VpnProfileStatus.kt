/*
 * Derives readiness and a display status label from a profile's availability, config status and
 * config text.
 */
package com.elremex.tv.model

val VpnProfile.isReady: Boolean
    get() = availability == "active" && configStatus == "active" && !config.isNullOrBlank()

val VpnProfile.statusLabel: String
    get() = when {
        isReady -> "Доступен"
        configStatus == "provisioning" -> "Подготовка"
        availability == "unavailable" -> "Недоступен"
        else -> "Нет конфига"
    }
