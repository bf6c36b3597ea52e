/*
 * Gives Navigatable objects integer ids for remote use, keeping an identity-keyed object-to-id map
 * and an id-to-object map in step, both holding the object weakly.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.openapi.components.Service
import com.intellij.pom.Navigatable
import com.intellij.util.containers.CollectionFactory
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.IntObjectMap

@Service
class BackendNavigatableHost {
  private val id2Navigatable: IntObjectMap<Navigatable> = ContainerUtil.createIntKeyWeakValueMap()
  private val navigatable2Id: MutableMap<Navigatable, Int> = CollectionFactory.createWeakIdentityMap(100, 0.75f)
  private var lastId: Int = 0

  @Synchronized
  fun register(navigatable: Navigatable): Int =
    navigatable2Id.getOrPut(navigatable) {
      // Ids start at 1 and only increase, and an object already registered by identity keeps its
      // first id.
      lastId++
      id2Navigatable.put(lastId, navigatable)
      lastId
    }

  @Synchronized
  fun getById(id: Int): Navigatable? = id2Navigatable[id]
}
