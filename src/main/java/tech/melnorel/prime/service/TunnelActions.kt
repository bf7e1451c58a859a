/*
 * Intent action names for the tunnel start, stop and restart commands.
 */
package tech.melnorel.prime.service

object TunnelActions {
    const val ACTION_START = "tech.melnorel.prime.action.TUNNEL_START"
    const val ACTION_STOP = "tech.melnorel.prime.action.TUNNEL_STOP"
    const val ACTION_RESTART = "tech.melnorel.prime.action.TUNNEL_RESTART"
}
