package com.jetbrains.rdserver.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.awt.Rectangle
import java.util.WeakHashMap
import javax.swing.JComponent

/**
 * Runs what a client asks of host components while knowing where the client shows them, so that
 * popups opened from a client's click are placed by the client's screen (see
 * [com.jetbrains.rdserver.ui.contextProviders.BeBackendCustomContextProvider]).
 */
@Service(Service.Level.APP)
class BackendClientComponentHost {
  /**
   * Weak keys, so a component dropped while an action still holds its bounds is not kept alive by
   * this map.
   */
  private val screenBounds = WeakHashMap<JComponent, Rectangle>()

  /**
   * Runs [action] with [bounds] as the client's screen bounds of [component]; without bounds the
   * action runs as is.
   */
  fun withScreenBounds(component: JComponent, bounds: Rectangle?, action: () -> Unit) {
    // Without bounds, whatever bounds an outer call set for the component stay in place.
    if (bounds == null) return action()
    val previous = screenBounds.put(component, bounds)
    try {
      action()
    }
    finally {
      // Puts back the outer call's bounds, so nested calls on one component unwind in order. A
      // component that had none is removed, not mapped to null.
      if (previous == null) screenBounds.remove(component) else screenBounds[component] = previous
    }
  }

  /** The client's screen bounds of the component while an action of [withScreenBounds] runs on it. */
  fun getScreenBounds(component: JComponent): Rectangle? = screenBounds[component]

  companion object {
    @JvmStatic
    fun getInstance(): BackendClientComponentHost = service()

    /**
     * Without this name, the property's getter would be getInstance and clash with the function
     * above on the JVM.
     */
    @get:JvmName("instance")
    val instance: BackendClientComponentHost get() = getInstance()
  }
}
