/*
 * Handles remote navigate calls by resolving the id through BackendNavigatableHost and calling
 * navigate with requestFocus on the EDT.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackendNavigatableApi : NavigatableApi {
    override suspend fun navigate(id: Int, requestFocus: Boolean) {
        val service = service<BackendNavigatableHost>()
        val navigatable = service.getById(id)
        // An id with no live entry, including one whose weakly held Navigatable was collected, is
        // only logged at debug level.
        if (navigatable == null) {
            val message = "Navigatable with id=$id not found"
            logger<BackendNavigatableApi>().debug(message)
        }
        else {
            withContext(Dispatchers.EDT) {
                navigatable.navigate(requestFocus)
            }
        }
    }
}
