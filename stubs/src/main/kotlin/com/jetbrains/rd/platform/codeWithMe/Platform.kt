// Stand-in for the protocol library's IDE integration: its message bundle and the per-project ids of objects.
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.DynamicBundle
import com.intellij.openapi.components.Service
import java.util.IdentityHashMap

object PlatformSplitBundle {
  private val bundle = DynamicBundle(PlatformSplitBundle::class.java, "messages.PlatformSplitBundle")

  fun message(key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}

/** Numbers objects: the same object always gets the same id, from any thread. */
@Service(Service.Level.PROJECT)
class ThreadSafeIdHolder {
  private val ids = IdentityHashMap<Any, Long>()

  fun getId(value: Any): Long = synchronized(ids) { ids.getOrPut(value) { ids.size + 1L } }
}
