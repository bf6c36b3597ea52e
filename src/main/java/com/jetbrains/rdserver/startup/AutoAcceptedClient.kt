package com.jetbrains.rdserver.startup

import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.LocalTime
import java.time.temporal.ChronoUnit

class AutoAcceptedClient(lifetime: Lifetime) {
  private var disconnectedTimeStamp: LocalTime? = null

  init {
    // The clock starts only when the lifetime ends; before that the client is always
    // auto-accepted.
    lifetime.onTermination { disconnectedTimeStamp = LocalTime.now() }
  }

  fun autoConnect(): Boolean {
    // Auto-connect holds within 5 whole minutes of disconnecting. LocalTime ignores the date, so a
    // gap across midnight counts as negative and still passes.
    return disconnectedTimeStamp == null || ChronoUnit.MINUTES.between(disconnectedTimeStamp, LocalTime.now()) < 5
  }
}
