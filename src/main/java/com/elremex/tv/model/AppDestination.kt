/*
 * Lists the top-level screens, each paired with its display title.
 */
package com.elremex.tv.model

enum class AppDestination(val title: String) {
    Home("Главная"),
    Locations("Локации"),
    Settings("Настройки"),
    Account("Аккаунт")
}
