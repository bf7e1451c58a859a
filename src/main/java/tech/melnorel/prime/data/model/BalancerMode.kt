/*
 * Four balancer modes as an enum: OFF plus three named alternatives.
 */
package tech.melnorel.prime.data.model

enum class BalancerMode { OFF, ROUND_ROBIN, LEAST_PING, RANDOM }
