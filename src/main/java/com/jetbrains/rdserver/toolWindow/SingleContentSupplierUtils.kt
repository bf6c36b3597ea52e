/*
 * Mirrors the single content supplier of a content into the supplier model of a tab and keeps it
 * current. A property change listener reads the supplier from the content when it is created and
 * again on every property change. When the supplier differs from the last one seen, the listener
 * opens a new lifetime from a sequence. A null supplier then clears the model; any other supplier
 * gets a fresh model built from its actions and a tabs listener bound to that lifetime. The
 * listener is attached only while the outer lifetime is alive and is removed when that lifetime
 * ends.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.impl.content.SingleContentSupplier
import com.intellij.ui.content.Content
import com.intellij.ui.tabs.TabInfo
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.SingleContentSupplierModel
import com.jetbrains.ide.model.uiautomation.TabInfoModel
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes

import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

internal fun Content.addSupplierChangeListener(lifetime: Lifetime,
                                              beTab: BeTab,
                                              session: ClientAppSession) {
  val propertyChangeListener = object : PropertyChangeListener {
    // Suppliers are compared by equality, so repeated property events with an unchanged supplier
    // do nothing.
    private var currentSupplier: SingleContentSupplier? = null
    // Each next() ends the previous supplier's lifetime, which detaches its tabs listener before a
    // new one is added.
    private val supplierLifetimes = SequentialLifetimes(lifetime)

    // This runs before bracketIfAlive registers the listener, so a supplier already present is
    // published without waiting for an event.
    init {
      // Init with possible existing supplier
      checkCurrentSupplier()
    }

    override fun propertyChange(evt: PropertyChangeEvent?) {
      checkCurrentSupplier()
    }

    private fun checkCurrentSupplier() {
      val supplier = SingleContentSupplier.getSupplierFrom(this@addSupplierChangeListener)
      if (supplier == currentSupplier) return

      currentSupplier = supplier
      // This is called before the null check, so the old tabs listener is released in both
      // branches.
      val tabsLifetime = supplierLifetimes.next()
      if (supplier == null) {
        beTab.singleContentSupplier.set(null)
        return
      }

      val toolbarActions = supplier.toolbarActions
      val contentActions = supplier.contentActions

      // Actions are converted with the outer lifetime rather than tabsLifetime, and content
      // actions whose conversion returns null are dropped.
      val model: SingleContentSupplierModel = SingleContentSupplierModel(
        toolbarActions?.toBeModel(lifetime, session),
        contentActions.mapNotNull { it.toBeModel(lifetime, session) },
      )

      val listener = SupplierTabsListener(supplier, model.tabsModel)
      // The nested disposable is disposed when tabsLifetime ends, either on the next supplier
      // change or at the end of the outer lifetime.
      supplier.tabs.addListener(listener, tabsLifetime.createNestedDisposable())
      beTab.singleContentSupplier.set(model)
    }
  }

  lifetime.bracketIfAlive({ addPropertyChangeListener(propertyChangeListener) },
                          { removePropertyChangeListener(propertyChangeListener) })
}

/**
 * A tab without an icon gives a model with a null icon.
 */
internal fun createSupplierTab(tabInfo: TabInfo) =
  TabInfoModel(tabInfo.text, tabInfo.icon?.toModel())
