package com.jetbrains.rdserver.startup

import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit

class AutoAcceptedClient(lifetime: Lifetime) {
  private var disconnectedTimeStamp: LocalTime? = null
  private var disconnectedDate: LocalDate? = null

  init {
    // The clock starts only when the lifetime ends; before that the client is always
    // auto-accepted.
    lifetime.onTermination {
      val now = LocalDateTime.now()
      disconnectedDate = now.toLocalDate()
      disconnectedTimeStamp = now.toLocalTime()
    }
  }

  fun autoConnect(): Boolean {
    // Auto-connect holds within 5 whole minutes of disconnecting. The date is taken into account,
    // so a gap across midnight is measured in full.
    val time = disconnectedTimeStamp
    val date = disconnectedDate
    return time == null || date == null ||
           ChronoUnit.MINUTES.between(LocalDateTime.of(date, time), LocalDateTime.now()) < 5
  }
}
