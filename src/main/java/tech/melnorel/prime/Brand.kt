package tech.melnorel.prime

/** Product identity constants. */
object Brand {
    const val APP_NAME = "Prime"
    const val SERVICE_NAME = "MELNOREL Prime"
    const val TAGLINE = "Xray · защищённое соединение"
    /** Client identifier presented to subscription providers. */
    const val USER_AGENT = "MelnoRel Connect"
}
