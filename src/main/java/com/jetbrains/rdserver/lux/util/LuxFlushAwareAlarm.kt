/*
 * Watches a Lux component adapter for drawing operations that pile up while no flush is reported
 * for longer than the configured interval. notifyFlush records the time of the last flush.
 * inspect, run on the alarm, compares that time with now and, when commands are stuck on a bound
 * adapter, logs the window's paint manager, buffer strategy, vsync and root-pane true double
 * buffering. It can then repair each of these and force a flush. Each check reschedules the next
 * until the alarm is disposed, and init schedules the first one when the feature is enabled.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

internal class LuxFlushAwareAlarm(
  private val adapter: LuxComponentAdapter,
) : Alarm(adapter.disposable) {

  /**
   * Starts at construction, so the first check measures from when the alarm was created.
   */
  private var lastFlushTime: Instant = Instant.now()

  /**
   * Callers must invoke this on every flush; otherwise each check after the interval treats
   * collected commands as stuck.
   */
  fun notifyFlush() {
    lastFlushTime = Instant.now()
  }

  private fun inspect() {
    val now = Instant.now()
    val msFromLastFlush = now.toEpochMilli() - lastFlushTime.toEpochMilli()
    val commands = adapter.drawOperationsCollected()

    // With the default 100 ms interval, a flush 250 ms ago plus 5 collected commands on a bound
    // adapter triggers the diagnostics; with 0 commands or an unbound adapter only rescheduling
    // happens.
    if (adapter.isBound && commands > 0 && msFromLastFlush > flushAwareIntervalMs) {
      val window = adapter.window!!
      val rootPane = (window as RootPaneContainer).rootPane
      val repaintManager = RepaintManager.currentManager(window)!!

      val paintManagerProperty = repaintManager.javaClass.kotlin.memberProperties.firstOrNull { it.name == "paintManager" }
        .also {
          @Suppress("UNCHECKED_CAST")
          (it as? KProperty1<Any, Any?>)?.isAccessible = true
        }
      val paintManagerValue = paintManagerProperty?.get(repaintManager)
      // Keeps only the simple class name, e.g. javax.swing.BufferStrategyPaintManager becomes
      // BufferStrategyPaintManager, which the repair step compares against.
      val paintManagerClassName = paintManagerValue!!.javaClass.name.split(".").last()
      val bufferStrategy = window.bufferStrategy
      val vsyncRequested = SwingUtilities3.isVsyncRequested(window)

      // Null when there is no root pane or the field is not found, so the repair below acts only
      // on an explicit false.
      val useTrueBuffering = rootPane?.let {
        val trueDoubleBuffering = it.javaClass.kotlin.memberProperties
          .firstOrNull { it.name == "useTrueDoubleBuffering" }
          .also { it?.isAccessible = true }
        trueDoubleBuffering?.get(rootPane) as? Boolean
      }

      if (flushAwareInformEnabled) {
        val message = """
        No flush commands for $msFromLastFlush ms. $commands commands stuck. ${if (flushAwareForceFlush) "Force flush." else ""}
        To disable this message set system property $FLUSH_AWARE_INFORM_KEY to false.
        To change force flush interval set system property $FLUSH_AWARE_INTERVAL_KEY to desired value in ms.
        Possible reasons: disabled double buffering, disabled VSync for host window, disabled true double buffering for root pane or just slow rendering.
        PaintManager=$paintManagerClassName
        BufferStrategy=$bufferStrategy
        VSync: $vsyncRequested
        True double buffering for rootPane: $useTrueBuffering
        """.trimIndent()

        logger.warn(message)
      }

      if (flushAwareAutoRecovery) {
        logger.info("Trying to fix...")

        logger.info("Checking paint manager...")
        // Any other paint manager class is replaced by a fresh BufferStrategyPaintManager created
        // through its non-public constructor.
        if (paintManagerClassName != "BufferStrategyPaintManager") {
          logger.info("Wrong paint manager. Setting it to BufferStrategyPaintManager")
          val constructor = Class.forName("javax.swing.BufferStrategyPaintManager").getDeclaredConstructor()
            .also { it.isAccessible = true }
          val bufferStrategyPaintManager = constructor.newInstance()
          repaintManager.setField("paintManager", bufferStrategyPaintManager)
        }

        logger.info("Checking buffer strategy...")
        if (bufferStrategy == null) {
          logger.info("Buffer strategy is null. Creating new one.")
          // Two buffers, giving double buffering for the window.
          window.createBufferStrategy(2)
        }

        logger.info("Checking VSync...")
        if (!vsyncRequested) {
          logger.info("VSync is disabled. Enabling it.")
          SwingUtilities3.setVsyncRequested(window, true)
        }

        logger.info("Checking true double buffering...")
        // False can only come from a value read off a non-null root pane, so rootPane is present
        // here.
        if (useTrueBuffering == false) {
          logger.info("True double buffering is disabled. Enabling it.")
          rootPane.setField("useTrueDoubleBuffering", true)
        }
      }

      // Runs after the repairs, so the forced flush uses the corrected painting setup.
      if (flushAwareForceFlush) {
        adapter.flush()
      }
    }

    // Keeps polling once per interval while the alarm lives; after disposal no new request is
    // added.
    if (!isDisposed) {
      schedule(flushAwareIntervalMs)
    }
  }

  private fun schedule(delayMillis: Int) {
    // ModalityState.any() lets checks run even while a modal dialog is showing.
    addRequest({ inspect() }, delayMillis, ModalityState.any())
  }

  init {
    // When disabled, nothing is ever scheduled and notifyFlush only updates the timestamp.
    if (flushAwareEnabled) {
      schedule(flushAwareFirstFlushDelayMs)
    }
  }


  companion object {
    private const val FLUSH_AWARE_ENABLED_KEY = "lux.flushAware.enabled"
    private const val FLUSH_AWARE_INFORM_KEY = "lux.flushAware.informEnabled"
    private const val FLUSH_AWARE_INTERVAL_KEY = "lux.flushAware.intervalMs"
    private const val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = "lux.flushAware.firstFlushDelayMs"
    private const val FLUSH_AWARE_FORCE_FLUSH_KEY = "lux.flushAware.forceFlush"
    private const val FLUSH_AWARE_AUTO_RECOVERY = "lux.flushAware.autoRecovery"
    /**
     * Missing boolean properties default to true, and any value other than "true"
     * (case-insensitive) reads as false; unparsable integers fall back to 100 ms for the interval
     * and 2000 ms for the first delay.
     */
    private val flushAwareEnabled = System.getProperty(FLUSH_AWARE_ENABLED_KEY)?.toBoolean() ?: true
    private val flushAwareInformEnabled = System.getProperty(FLUSH_AWARE_INFORM_KEY)?.toBoolean() ?: true
    private val flushAwareIntervalMs = System.getProperty(FLUSH_AWARE_INTERVAL_KEY)?.toIntOrNull() ?: 100
    private val flushAwareFirstFlushDelayMs = System.getProperty(FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY)?.toIntOrNull() ?: 2000
    private val flushAwareForceFlush = System.getProperty(FLUSH_AWARE_FORCE_FLUSH_KEY)?.toBoolean() ?: true
    private val flushAwareAutoRecovery = System.getProperty(FLUSH_AWARE_AUTO_RECOVERY)?.toBoolean() ?: true

    private val logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)
  }
}
