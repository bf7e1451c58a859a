/*
 * Lists smart-connect stages; SmartConnectState counts only PING and SPEED as running.
 */
package tech.melnorel.prime.ui

enum class SmartStage { IDLE, PING, SPEED, DONE, FAILED }
