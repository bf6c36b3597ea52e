/*
 * Pairs a navigatable value with its transfer object counterpart.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.pom.Navigatable
import com.jetbrains.rd.platform.codeWithMe.navigation.NavigatableDto

internal data class ValueDtoPair(val value: Navigatable, val dto : NavigatableDto)
