/*
 * Lists speed-test stages; SpeedTestState counts only PING and DOWNLOAD as running.
 */
package tech.melnorel.prime.ui

enum class SpeedStage { IDLE, PING, DOWNLOAD, DONE, FAILED }
