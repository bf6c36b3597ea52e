/*
 * Pairs each backend TabInfo with its model entry in infoToModel; updateTabs reconciles both at
 * construction and on each selection change, while tabRemoved drops one entry at a time.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.wm.impl.content.SingleContentSupplier
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tabs.TabsListener
import com.jetbrains.ide.model.uiautomation.SingleContentSupplierTabsModel
import com.jetbrains.ide.model.uiautomation.TabInfoModel

/* Keeps the tabs model in sync with the single content supplier's tabs.
 * Selection changes on the backend are pushed to the model,
 * focus change requests from the client select the matching backend tab.
 */
internal class SupplierTabsListener(
  private val supplier: SingleContentSupplier,
  private val tabsModel: SingleContentSupplierTabsModel,
) : TabsListener {

  /**
   * Only entries in this map appear in tabsModel.tabs, so every removal goes through removeTab to
   * keep both in step.
   */
  private val infoToModel = mutableMapOf<TabInfo, TabInfoModel>()

  init {
    // The list starts empty so that the insert indices used by updateTabs line up with the
    // supplier's tab order.
    tabsModel.tabs.clear()
    updateTabs()
    // Models are matched by equality; a request for a model that is not in the map selects
    // nothing.
    tabsModel.requestFocusChange.set { supplierTab ->
      for ((tabInfo, tabModel) in infoToModel) {
        if (tabModel == supplierTab) {
          supplier.tabs.select(tabInfo, true)
          break
        }
      }
    }
  }

  override fun selectionChanged(oldSelection: TabInfo?, newSelection: TabInfo?) {
    updateTabs()
    // updateTabs runs first so that a newly added selected tab already has a model; a null or
    // unmapped selection sets null.
    tabsModel.selectedTab.set(newSelection?.let { infoToModel[it] })
  }

  override fun tabRemoved(tabToRemove: TabInfo) {
    removeTab(tabToRemove)
  }

  /**
   * Moves are ignored, so existing entries keep their insertion order in the model.
   */
  override fun tabsMoved() {}

  private fun updateTabs() {
    // Example: the map holds A and B and the supplier shows [A, C]. C is inserted at index 1,
    // giving [A, C, B]; B stays unprocessed and is removed, leaving [A, C].
    val unprocessedEntries = infoToModel.keys.toMutableSet()
    supplier.tabs.tabs.forEachIndexed { index, tabInfo ->
      if (!infoToModel.contains(tabInfo)) {
        val supplierTabModel = createSupplierTab(tabInfo)
        infoToModel[tabInfo] = supplierTabModel
        tabsModel.tabs.add(index, supplierTabModel)
      }
      unprocessedEntries.remove(tabInfo)
    }
    unprocessedEntries.forEach {
      removeTab(it)
    }
  }

  private fun removeTab(tabInfo: TabInfo) {
    infoToModel.remove(tabInfo)?.let {
      tabsModel.tabs.remove(it)
    }
  }
}
