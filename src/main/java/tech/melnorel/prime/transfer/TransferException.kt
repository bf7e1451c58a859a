/*
 * Carries the message explaining why a transfer request was refused.
 */
package tech.melnorel.prime.transfer

class TransferException(message: String) : Exception(message)
