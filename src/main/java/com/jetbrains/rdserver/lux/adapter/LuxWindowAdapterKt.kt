/*
 * Converts a window's rounded-corner parameters from WindowRoundedCornersManager into model
 * values. The manager's result may be either an array or a single value. Each element is mapped by
 * its runtime type, and unsupported values are dropped, so the list may be empty.
 */
@file:JvmName("LuxWindowAdapterKt")

package com.jetbrains.rdserver.lux.adapter

import com.intellij.ui.WindowRoundedCornersManager
import com.jetbrains.rd.ide.model.LxRoundedCornerParam
import com.jetbrains.rd.ide.model.LxRoundedCornerParamColor
import com.jetbrains.rd.ide.model.LxRoundedCornerParamFloat
import com.jetbrains.rd.ide.model.LxRoundedCornerParamInt
import com.jetbrains.rd.ide.model.LxRoundedCornerParamString
import com.jetbrains.rd.platform.colors.toModel

import java.awt.Color
import java.awt.Window

/**
 * For example, an array holding a String and a Color yields two params. A single Int 8 yields one
 * param, and null yields an empty list.
 */
fun Window.getRoundedCornerParams(): List<LxRoundedCornerParam> {
  return when (val params = WindowRoundedCornersManager.getRoundedCornersParams(this)) {
    is Array<*> -> params.mapNotNull { roundedCornerParamToLx(it) }
    else -> listOfNotNull(roundedCornerParamToLx(params))
  }
}

/**
 * Colors are converted with toModel. Any other type, such as a Double or null, maps to null.
 */
private fun roundedCornerParamToLx(param: Any?): LxRoundedCornerParam? {
  return when (param) {
    is String -> LxRoundedCornerParamString(param)
    is Int -> LxRoundedCornerParamInt(param)
    is Float -> LxRoundedCornerParamFloat(param)
    is Color -> LxRoundedCornerParamColor(param.toModel())
    else -> null
  }
}
