/*
 * Two core modes, VPN and PROXY, with no default declared here.
 */
package tech.melnorel.prime.data.model

enum class CoreMode { VPN, PROXY }
