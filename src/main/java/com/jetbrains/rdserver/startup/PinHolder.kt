/*
 * Issues a four-digit PIN per client, keyed by a root fingerprint. Each fingerprint keeps one
 * random PIN until it is purged or cleared, and no two fingerprints get the same PIN. All map and
 * set access goes through pinsLock. assignPin must run before getPinString, which fails for a
 * fingerprint with no stored PIN.
 */
package com.jetbrains.rdserver.startup

import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import java.security.SecureRandom
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class PinHolder {

  private val pinsLock = Object()
  private val clientCachedPins = HashMap<String, Int>()
  /**
   * Holds every PIN issued since the last clear, including purged ones, so a purged PIN is not
   * handed out again before clear.
   */
  private val usedPins = IntOpenHashSet()
  private val pinsRandom = SecureRandom()

  fun purgeStoredPin(clientRootFingerprint: String) {
    synchronized(pinsLock) {
      clientCachedPins.remove(clientRootFingerprint)
    }
  }

  private fun getPinFor(clientRootFingerprint: String): Int {
    return synchronized(pinsLock) {
      val pin = clientCachedPins[clientRootFingerprint]
      if (pin == null) {
        var newPin = pinsRandom.nextInt(10000)
        // The cap keeps at least about half of the 10000 values free, so the retry loop below ends
        // quickly. Past the cap, new fingerprints fail until clear.
        if (usedPins.size > 5000) error("Too many connections, please restart CWM session")
        while (!usedPins.add(newPin)) {
          newPin = pinsRandom.nextInt(10000)
        }
        clientCachedPins[clientRootFingerprint] = newPin
        newPin
      } else {
        pin
      }
    }
  }

  fun assignPin(clientRootFingerprint: String, pinBytes: ByteArray) {
    val pinNumber = getPinFor(clientRootFingerprint)
    pinToBytes(pinNumber, pinBytes)
  }

  private fun pinToBytes(pinNumber: Int, pinBytes: ByteArray) {
    require(pinNumber in 0..9999) { "Pins should be between 0 and 9999, got $pinNumber" }
    require(pinBytes.size == 4)
    // Digits are stored least significant first: 4071 becomes [1, 7, 0, 4].
    pinBytes[0] = (pinNumber % 10).toByte()
    pinBytes[1] = (pinNumber / 10 % 10).toByte()
    pinBytes[2] = (pinNumber / 100 % 10).toByte()
    pinBytes[3] = (pinNumber / 1000 % 10).toByte()
  }

  fun getPinString(clientRootFingerprint: String): String {
    val clientPin = synchronized(pinsLock) {
      clientCachedPins[clientRootFingerprint]
    } ?: error("Client is not currently in connection process")
    val data = ByteArray(4)
    pinToBytes(clientPin, data)
    // The digits are joined in stored order with spaces, so PIN 4071 reads "1 7 0 4" and PIN 7
    // reads "7 0 0 0".
    return data.joinToString(" ")
  }

  fun clear() = synchronized(pinsLock) {
    usedPins.clear()
    clientCachedPins.clear()
  }
}
