package tech.melnorel.prime.ui

/** Screens with the [title] shown for each. */
enum class PrimeScreen(val title: String) {
    /**
     * The order differs from PrimeDest, so ordinals of same-named entries don't correspond.
     */
    SUBSCRIPTION("Подписка"),
    LOGS("Журнал"),
    SETTINGS("Настройки"),
    ADVANCED("Продвинутые настройки"),
    ABOUT("О приложении"),
    LICENSES("Лицензии открытого ПО"),
    SPEED("Измерить скорость"),
}
