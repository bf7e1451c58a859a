/*
 * Enumerates the three routing modes; declaration order sets each constant's ordinal.
 */
package tech.melnorel.prime.data.model

enum class RoutingMode { GLOBAL, RULES, DIRECT }
