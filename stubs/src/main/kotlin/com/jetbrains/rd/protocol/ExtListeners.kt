// Stand-in for the protocol library's IDE integration: hands protocol extensions to the listeners that plugin.xml registers for them.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.ExtCreationInfo
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.reflect.ParameterizedType

/** Told when a root model of the protocol is created. */
interface RootExtListener<M : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: M)
}

/** Told when a model is created on the solution of one of the client's projects. */
interface SolutionExtListener<M : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: M)
}

/** Told when a model is created on a parent model of the application. */
interface AppExtListener<P : Any, M : Any> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, parent: P, model: M)
}

private val ROOT_EP = ExtensionPointName<RootExtListener<*>>("com.intellij.rd.rootExtListener", RootExtListener::class.java)
private val SOLUTION_EP = ExtensionPointName<SolutionExtListener<*>>("com.intellij.rd.solutionExtListener", SolutionExtListener::class.java)
private val APP_EP = ExtensionPointName<AppExtListener<*, *>>("com.intellij.rd.appExtListener", AppExtListener::class.java)

/** The classes a listener is declared for, read from its generic interface. */
private fun typeArguments(listener: Any, listenerInterface: Class<*>): List<Class<*>> {
  var type: Class<*>? = listener.javaClass
  while (type != null) {
    for (generic in type.genericInterfaces) {
      if (generic is ParameterizedType && generic.rawType == listenerInterface) {
        return generic.actualTypeArguments.map { (it as? ParameterizedType)?.rawType as? Class<*> ?: it as Class<*> }
      }
    }
    type = type.superclass
  }
  return emptyList()
}

/**
 * Delivers the extensions created on a client's protocol: root models to [RootExtListener]s at once, models
 * of a project's solution to [SolutionExtListener]s once that project session starts delivering, models
 * created on other models to [AppExtListener]s.
 */
open class ProtocolExtListenerManagerBase(
  private val lifetime: Lifetime,
  val appSession: ClientAppSession,
  val protocol: Protocol,
  val endpoint: String,
) {
  private val projects = HashMap<Any, Pair<ClientProjectSession, Lifetime>>()
  private val pending = HashMap<Any, MutableList<ExtCreationInfo>>()

  init {
    protocol.extCreated.advise(lifetime) { info -> dispatch(info) }
  }

  private fun dispatch(info: ExtCreationInfo) {
    val (projectSession, pendingForSolution) = synchronized(this) {
      val project = projects[info.owner]
      val queue = if (project == null && isSolution(info.owner)) pending.getOrPut(info.owner) { ArrayList() } else null
      queue?.add(info)
      project?.first to queue
    }
    if (pendingForSolution == null) handleMessage(protocol, projectSession, info, info.isLocal)
  }

  private fun isSolution(owner: Any): Boolean = owner.javaClass.name == "com.jetbrains.rd.ide.model.Solution"

  /** From now on the models created on [solution] reach the listeners, those created before it first. */
  fun startDeliveringMessages(projectSession: ClientProjectSession, solution: Any) {
    val projectLifetime = LifetimeDefinition()
    lifetime.onTermination { projectLifetime.terminate() }
    Disposer.register(projectSession) { projectLifetime.terminate() }
    val queued = synchronized(this) {
      projects[solution] = projectSession to projectLifetime
      pending.remove(solution).orEmpty()
    }
    queued.forEach { handleMessage(protocol, projectSession, it, it.isLocal) }
  }

  open fun handleMessage(protocol: Protocol, projectSession: ClientProjectSession?, info: ExtCreationInfo, isLocal: Boolean) {
    val model = info.ext
    try {
      when {
        info.owner === protocol -> ROOT_EP.extensionList.forEach { listener ->
          if (typeArguments(listener, RootExtListener::class.java).firstOrNull()?.isInstance(model) == true) {
            @Suppress("UNCHECKED_CAST")
            (listener as RootExtListener<Any>).extensionCreated(lifetime, appSession, model)
          }
        }
        projectSession != null -> {
          val projectLifetime = synchronized(this) { projects[info.owner]?.second } ?: return
          SOLUTION_EP.extensionList.forEach { listener ->
            if (typeArguments(listener, SolutionExtListener::class.java).firstOrNull()?.isInstance(model) == true) {
              @Suppress("UNCHECKED_CAST")
              (listener as SolutionExtListener<Any>).extensionCreated(projectLifetime, projectSession, model)
            }
          }
        }
        else -> APP_EP.extensionList.forEach { listener ->
          val (parentClass, modelClass) = typeArguments(listener, AppExtListener::class.java).takeIf { it.size == 2 } ?: return@forEach
          if (parentClass.isInstance(info.owner) && modelClass.isInstance(model)) {
            @Suppress("UNCHECKED_CAST")
            (listener as AppExtListener<Any, Any>).extensionCreated(lifetime, appSession, info.owner, model)
          }
        }
      }
    }
    catch (e: Exception) {
      logger<ProtocolExtListenerManagerBase>().error("Extension listener failed for ${info.name} on $endpoint", e)
    }
  }
}
