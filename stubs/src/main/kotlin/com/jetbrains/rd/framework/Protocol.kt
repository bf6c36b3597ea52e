// Stand-in for the protocol library: the protocol, its wire interface, identities and extension creation.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdReactiveBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass

/** Identifies a marshalled type or a protocol entity. */
data class RdId(val hash: Long) {
  companion object {
    val Null = RdId(0)

    /** A stable id derived from a name, never [Null]. */
    fun of(name: String): RdId {
      var hash = 1125899906842597L
      for (c in name) hash = 31 * hash + c.code
      return RdId(if (hash == 0L) 1 else hash)
    }
  }
}

enum class IdKind { Client, Server }

interface IIdentities {
  fun next(parent: RdId): RdId
}

/** Hands out ids that differ between the two sides: odd on the client, even on the server. */
open class Identities(val kind: IdKind) : IIdentities {
  private val counter = AtomicLong()

  override fun next(parent: RdId): RdId {
    val own = counter.incrementAndGet() * 2 + if (kind == IdKind.Client) 1 else 0
    return RdId(parent.hash * 31 + own)
  }
}

/** Something attached, directly or through its owners, to a protocol. */
interface IRdDynamic {
  val ownerProtocol: IProtocol?
}

/** The connection a protocol talks over. There is no serialising wire here: both sides share the model objects. */
interface IWire {
  val connected: IPropertyView<Boolean>

  /** Tells the wire which protocol talks over it. */
  fun protocolCreated(protocol: IProtocol) {}
}

/** Tells that an extension was created on [owner] (the protocol itself or a model). */
data class ExtCreationInfo(val name: String, val owner: IRdDynamic, val ext: Any, val isLocal: Boolean)

interface IProtocol : IRdDynamic {
  val name: String
  val serializers: Serializers
  val identities: IIdentities
  val scheduler: IScheduler
  val wire: IWire
  val lifetime: Lifetime

  /** Fired for every extension created on the protocol or on a model attached to it. */
  val extCreated: ISignal<ExtCreationInfo>

  fun <T : Any> getOrCreateExtension(name: String, clazz: KClass<T>, create: () -> T): T
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

/**
 * The protocol both sides work on. Root models are extensions: the first request for one creates it,
 * later requests hand back the same instance.
 */
class Protocol(
  override val name: String,
  override val serializers: Serializers,
  override val identities: IIdentities,
  override val scheduler: IScheduler,
  override val wire: IWire,
  override val lifetime: Lifetime,
) : IProtocol {
  private val extensions = LinkedHashMap<String, Any>()
  private val extCreatedSignal = Signal<ExtCreationInfo>()

  override val ownerProtocol: IProtocol get() = this

  init {
    wire.protocolCreated(this)
  }
  override val extCreated: ISignal<ExtCreationInfo> get() = extCreatedSignal

  override fun <T : Any> getOrCreateExtension(name: String, clazz: KClass<T>, create: () -> T): T {
    val created: T
    synchronized(extensions) {
      extensions[name]?.let { return clazz.javaObjectType.cast(it) }
      created = create()
      extensions[name] = created
      (created as? RdBindableBase)?.attachTo(this)
    }
    extCreatedSignal.fire(ExtCreationInfo(name, this, created, !RdReactiveBase.isOtherSide))
    return created
  }

  override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T =
    getOrCreateExtension(clazz.java.name, clazz, create)

  override fun toString(): String = "Protocol($name)"
}
