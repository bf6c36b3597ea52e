// Stand-in for the protocol library: lifetimes.
package com.jetbrains.rd.util.lifetime

import com.intellij.codeWithMe.launchingClientId
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.getLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.CancellationException

/**
 * A span of time that ends once. Actions registered with [onTermination] run in reverse order of
 * registration when it ends; nested lifetimes end with their parent.
 */
abstract class Lifetime internal constructor() {
  private enum class State { Alive, Terminating, Terminated }

  private val lock = Any()
  @Volatile private var state = State.Alive
  private var actions: ArrayList<() -> Unit>? = ArrayList()
  private var scope: CoroutineScope? = null

  internal open val isEternal: Boolean get() = false
  internal val aliveNow: Boolean get() = isEternal || state == State.Alive
  internal val terminatedNow: Boolean get() = !isEternal && state == State.Terminated

  /** Registers [action] to run when this lifetime ends; runs it at once if it has already ended. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) runAction(action)
  }

  /** Registers [action] if this lifetime is alive and tells whether it did. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (isEternal) return true
    synchronized(lock) {
      val list = actions ?: return false
      if (state != State.Alive) return false
      list.add(action)
      return true
    }
  }

  /** Runs [opening] and registers [terminationAction] only while this lifetime is alive. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!aliveNow) return null
    // In this stub, ending the lifetime does not wait for [opening] to return. The library's
    // lifetime runs it as an execution that termination waits for, and only then ends.
    val result = opening()
    if (!onTerminationIfAlive(terminationAction)) runAction(terminationAction)
    return result
  }

  /** Like [bracketIfAlive], passing the opening's result to the termination action. */
  fun <T> bracketIfAliveEx(opening: () -> T, terminationAction: (T) -> Unit): T? {
    if (!aliveNow) return null
    val result = opening()
    if (!onTerminationIfAlive { terminationAction(result) }) runAction { terminationAction(result) }
    return result
  }

  /** Like [bracketIfAlive], but a lifetime that has ended is an error for the caller. */
  fun <T> bracketOrThrow(opening: () -> T, terminationAction: () -> Unit): T {
    if (!aliveNow) throw CancellationException("Lifetime is not alive: $this")
    val result = opening()
    if (!onTerminationIfAlive(terminationAction)) runAction(terminationAction)
    return result
  }

  /** Runs [action] only while this lifetime is alive. */
  fun <T> executeIfAlive(action: () -> T): T? = if (aliveNow) action() else null

  /** A new lifetime that ends when this one ends, or earlier on its own. */
  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  /** A coroutine scope whose job is cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope
    get() {
      synchronized(lock) {
        scope?.let { return it }
        val created = CoroutineScope(SupervisorJob() + Dispatchers.Default + launchingClientId)
        scope = created
        if (!isEternal && state != State.Alive) created.cancel("Lifetime is terminated")
        else if (!isEternal) actions!!.add { created.cancel("Lifetime is terminated") }
        return created
      }
    }

  internal fun attachChild(child: LifetimeDefinition): Boolean {
    if (isEternal) return true
    synchronized(lock) {
      val list = actions ?: return false
      if (state != State.Alive) return false
      list.add(child.terminator)
      return true
    }
  }

  internal fun detachChild(child: LifetimeDefinition) {
    if (isEternal) return
    synchronized(lock) { actions?.remove(child.terminator) }
  }

  internal fun doTerminate(): Boolean {
    if (isEternal) return false
    val toRun: List<() -> Unit>
    synchronized(lock) {
      if (state != State.Alive) return false
      state = State.Terminating
      toRun = actions ?: emptyList()
      actions = null
    }
    for (i in toRun.indices.reversed()) runAction(toRun[i])
    state = State.Terminated
    return true
  }

  private fun runAction(action: () -> Unit) {
    try {
      action()
    }
    catch (e: Throwable) {
      if (e is VirtualMachineError) throw e
      LOG.log(LogLevel.Error, "Termination action failed in $this", e)
    }
  }

  override fun toString(): String = "Lifetime(${if (isEternal) "Eternal" else state.name})"

  companion object {
    private val LOG = getLogger(Lifetime::class)

    /** The lifetime that never ends. */
    val Eternal: Lifetime = EternalLifetime
    @get:JvmName("getEternalLifetime")
    val eternal: Lifetime get() = Eternal

    /** A lifetime that has already ended. */
    val Terminated: Lifetime = LifetimeDefinition().also { it.terminate() }

    /** Runs [block] with a fresh lifetime that ends when the block returns or throws. */
    inline fun <T> using(block: (Lifetime) -> T): T {
      val def = LifetimeDefinition()
      try {
        return block(def)
      }
      finally {
        def.terminate()
      }
    }
  }
}

private object EternalLifetime : Lifetime() {
  override val isEternal: Boolean get() = true
}

/** A lifetime that its owner can end with [terminate]. */
class LifetimeDefinition() : Lifetime() {
  private var parent: Lifetime? = null
  internal val terminator: () -> Unit = { terminate() }

  /** A definition nested in [parent]: it ends when the parent ends. */
  constructor(parent: Lifetime) : this() {
    this.parent = parent
    if (!parent.attachChild(this)) terminate()
  }

  val lifetime: Lifetime get() = this

  /** Ends this lifetime: nested lifetimes and actions are ended in reverse order of registration. */
  fun terminate(eventual: Boolean = false): Boolean {
    val done = doTerminate()
    if (done) parent?.detachChild(this)
    return done
  }
}

val Lifetime.isAlive: Boolean get() = aliveNow
val Lifetime.isNotAlive: Boolean get() = !aliveNow

/** A lifetime that ends as soon as either this one or [other] ends. */
infix fun Lifetime.intersect(other: Lifetime): Lifetime = defineIntersection(other)

/** Like [intersect], returning a definition that can also be ended directly. */
fun Lifetime.defineIntersection(other: Lifetime): LifetimeDefinition {
  val result = createNested()
  if (other.isEternal || result.isNotAlive) return result
  val link = other.createNested()
  link.onTermination { result.terminate() }
  result.onTermination { link.terminate() }
  return result
}

/** Hands out one lifetime at a time: [next] ends the previous one before creating a new one. */
class SequentialLifetimes(private val parent: Lifetime) {
  @Volatile private var current: LifetimeDefinition = LifetimeDefinition().also { it.terminate() }

  fun next(): LifetimeDefinition {
    terminateCurrent()
    val fresh = parent.createNested()
    current = fresh
    return fresh
  }

  fun terminateCurrent() {
    current.terminate()
  }

  val isTerminated: Boolean get() = current.isNotAlive
}
