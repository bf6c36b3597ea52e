/*
 * Answers the controller client's request for the backend's searchable settings options. When an
 * app session starts for the controller, a suspend handler is bound to the protocol's option
 * request. Each request initializes the registrar and flattens its storage, which maps a group
 * name to option descriptions, into one list of protocol options.
 */
package com.jetbrains.rdserver.options

import com.intellij.ide.ui.search.OptionDescription
import com.intellij.ide.ui.search.SearchableOptionsRegistrar
import com.intellij.ide.ui.search.SearchableOptionsRegistrarImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.jetbrains.codeWithMe.model.SearchableOption
import com.jetbrains.codeWithMe.model.remoteSearchableOptions
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol

private class BackendSearchableOptionsSessionListener: RemoteClientSessionListener {
  companion object {
    private val logger = logger<BackendSearchableOptionsSessionListener>()
  }

  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // Only the controller session gets the handler; any other session returns without binding
    // anything.
    if (!session.isController)
      return

    val remoteOptions = session.protocol.remoteSearchableOptions
    remoteOptions.requestOptions.setSuspendPreserveClientId { _, _ ->
      collectOptions()
    }
  }

  private suspend fun collectOptions(): List<SearchableOption> {
    val application = ApplicationManager.getApplication() as ComponentManagerEx
    val searchableOptionsRegistrar = application.getServiceAsync(SearchableOptionsRegistrar::class.java)
    // The storage and initialize calls are reached only on the implementation class, so any other
    // registrar type yields a warning and an empty list.
    if (searchableOptionsRegistrar !is SearchableOptionsRegistrarImpl) {
      logger.warn("SearchableOptionsRegistrarImpl was expected but ${searchableOptionsRegistrar::class.java} was received." +
                  "Search won't be available for some settings")
      return emptyList()
    }

    // The storage is read right after this, so initialization has to come first.
    searchableOptionsRegistrar.initialize()

    val result = mutableListOf<SearchableOption>()
    for ( (groupName, options) in searchableOptionsRegistrar.storage) {
      for (option in options) {
        result += option.toRemoteOption(groupName)
      }
    }

    return result
  }

  private fun OptionDescription.toRemoteOption(groupName: String): SearchableOption {
    // Two group names are sent: the map key passed in as the parameter and this description's own
    // groupName property.
    return SearchableOption(groupName, path, hit, configurableId ?: "", groupName = this.groupName)
  }
}
