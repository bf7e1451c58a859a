/*
 * Enumerates four states: idle, connecting, connected and error.
 */
package tech.melnorel.prime.ui.components

enum class OrbState { IDLE, CONNECTING, CONNECTED, ERROR }
