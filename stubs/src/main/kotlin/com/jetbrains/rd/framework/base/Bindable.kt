// Stand-in for the protocol library: the base classes of protocol models.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.framework.ExtCreationInfo
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.util.reactive.ViewableList
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

/**
 * A model object: it has named reactive children, extensions created on first request, and an owner
 * through which it reaches its protocol.
 */
abstract class RdBindableBase : IRdDynamic {
  /** The named children of this model in declaration order, then its extensions as they are created. */
  protected val bindableChildren: ViewableList<Pair<String, Any?>> = ViewableList()

  /** [bindableChildren], for the library's own helpers. */
  internal val namedChildren: ViewableList<Pair<String, Any?>> get() = bindableChildren

  private val extensions = LinkedHashMap<String, Any>()
  @Volatile private var owner: IRdDynamic? = null

  override val ownerProtocol: IProtocol? get() = owner?.ownerProtocol

  /** Where this model sits, for logs: the names of the children that lead to it from the topmost model that owns it. */
  val location: String
    get() = (owner as? RdBindableBase)?.let { o -> o.location + "/" + (o.bindableChildren.firstOrNull { it.second === this }?.first ?: javaClass.simpleName) }
            ?: javaClass.simpleName

  /** The protocol this model is bound to, or null while it is not. */
  val protocol: IProtocol? get() = ownerProtocol

  /** Whether the model is part of a protocol's models (put there, or created by the other side). */
  val isBound: Boolean get() = ownerProtocol != null

  internal fun attachTo(newOwner: IRdDynamic) {
    if (owner != null || newOwner === this) return
    owner = newOwner
    // The models a model holds in its constructor's fields are part of it, as its declared children are.
    for (field in heldFields.get(javaClass)) attachValue(field.get(this))
  }

  private companion object {
    /** The fields of a model class (up to this base) that may hold models. */
    val heldFields = object : ClassValue<List<java.lang.reflect.Field>>() {
      override fun computeValue(type: Class<*>): List<java.lang.reflect.Field> =
        generateSequence(type) { it.superclass }.takeWhile { it != RdBindableBase::class.java }
          .flatMap { it.declaredFields.asSequence() }
          .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && (RdBindableBase::class.java.isAssignableFrom(it.type) || Collection::class.java.isAssignableFrom(it.type)) }
          .onEach { it.isAccessible = true }
          .toList()
    }
  }

  /** Declares a named child of this model: `val items = bindableChild("items", RdList<Item>())`. */
  protected fun <T> bindableChild(name: String, child: T): T {
    attachValue(child)
    bindableChildren.add(name to child)
    return child
  }

  /** Makes this model the owner of a model value stored in it (directly or in a list). */
  internal fun attachValue(value: Any?) {
    when (value) {
      is RdBindableBase -> value.attachTo(this)
      is Collection<*> -> value.forEach { (it as? RdBindableBase)?.attachTo(this) }
    }
  }

  /** Returns the extension [name], creating it with [create] on the first request. */
  fun <T : Any> getOrCreateExtension(name: String, clazz: KClass<T>, create: () -> T): T {
    val created: T
    synchronized(extensions) {
      extensions[name]?.let { return clazz.javaObjectType.cast(it) }
      created = create()
      extensions[name] = created
      attachValue(created)
    }
    bindableChildren.add(name to created)
    ownerProtocol?.extCreated?.fire(ExtCreationInfo(name, this, created, !RdReactiveBase.isOtherSide))
    return created
  }

  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T = getOrCreateExtension(clazz.java.name, clazz, create)

  /**
   * A deep copy: a new instance made through the primary constructor from the (cloned) values of the
   * properties named like its parameters, whose reactive children then get clones of this one's state.
   */
  open fun deepClone(): RdBindableBase {
    val type = this::class
    val constructor = type.primaryConstructor ?: type.constructors.minByOrNull { it.parameters.size }
                      ?: throw IllegalStateException("$type has no constructor to clone with")
    constructor.isAccessible = true
    val properties = type.memberProperties.associateBy { it.name }
    val args = HashMap<KParameter, Any?>()
    for (parameter in constructor.parameters) {
      val property = properties[parameter.name]
      when {
        property != null -> {
          property.isAccessible = true
          args[parameter] = property.getter.call(this).deepClonePolymorphic()
        }
        parameter.isOptional -> {}
        parameter.type.isMarkedNullable -> args[parameter] = null
        else -> throw IllegalStateException("Cannot clone $type: no property for constructor parameter ${parameter.name}")
      }
    }
    val clone = constructor.callBy(args)
    val cloneChildren = clone.bindableChildren.toList()
    for ((name, child) in bindableChildren.toList()) {
      val target = cloneChildren.firstOrNull { it.first == name }?.second
      when {
        target != null -> if (child is RdReactiveBase && target is RdReactiveBase && child !== target) child.copyStateTo(target)
        child != null && synchronized(extensions) { name in extensions } ->
          clone.getOrCreateExtension(name, Any::class) { child.deepClonePolymorphic() }
      }
    }
    return clone
  }
}

/** A model object with state that changes; tells whether the change being delivered was made on this side. */
abstract class RdReactiveBase : RdBindableBase() {
  @Volatile var isLocalChange: Boolean = false
    protected set

  /** Runs [action] (a change and its notifications) marked as a change of this side, unless made from the other side. */
  protected fun <T> localChange(action: () -> T): T {
    val before = isLocalChange
    isLocalChange = !isOtherSide
    try {
      return action()
    }
    finally {
      isLocalChange = before
    }
  }

  /** Copies this object's state, cloned, into [target] of the same kind. */
  internal open fun copyStateTo(target: RdReactiveBase) {}

  companion object {
    private val otherSide = ThreadLocal.withInitial { false }

    internal val isOtherSide: Boolean get() = otherSide.get()

    /**
     * Runs [action] as the other side of the protocol: the changes it makes are delivered with
     * [isLocalChange] false, as changes received from the peer would be.
     */
    fun <T> fromOtherSide(action: () -> T): T {
      val before = otherSide.get()
      otherSide.set(true)
      try {
        return action()
      }
      finally {
        otherSide.set(before)
      }
    }
  }
}

/** The base of models that are extensions of the protocol or of other models. */
abstract class RdExtBase : RdReactiveBase()

/** A deep copy of models (and lists of them); other values are immutable and returned as they are. */
@Suppress("UNCHECKED_CAST")
fun <T> T.deepClonePolymorphic(): T = when (this) {
  is RdBindableBase -> deepClone() as T
  is List<*> -> map { it.deepClonePolymorphic() } as T
  else -> this
}
