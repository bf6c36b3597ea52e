package com.jetbrains.rdserver.startup

import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

class AutoAcceptedClient(lifetime: Lifetime) {
  private var disconnectedTimeStamp: LocalDateTime? = null

  init {
    // The clock starts only when the lifetime ends; before that the client is always
    // auto-accepted.
    lifetime.onTermination { disconnectedTimeStamp = LocalDateTime.now() }
  }

  fun autoConnect(): Boolean {
    // Auto-connect holds within 5 whole minutes of disconnecting. The date is taken into account,
    // so a gap across midnight is measured in full.
    return disconnectedTimeStamp == null || ChronoUnit.MINUTES.between(disconnectedTimeStamp, LocalDateTime.now()) < 5
  }
}
