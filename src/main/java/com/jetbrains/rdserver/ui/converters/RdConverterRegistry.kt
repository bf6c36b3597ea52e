/*
 * Turns Swing components into BeControl models through converters registered by class. toBeModel
 * returns early for components marked to be skipped, for direct transfer, or for a model already
 * stored on the component. Otherwise the companion convert tries one applicable conversion handler
 * and then falls back to the converter, and any exception becomes an error model. The result is
 * wrapped in a fixed order, may be stored in the session's ConverterStorage, and is then passed to
 * converter extensions.
 */
package com.jetbrains.rdserver.ui.converters

import com.google.gson.Gson
import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.ClassExtension
import com.intellij.ui.RemoteTransferUIManager
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.ui.bindable.ExtensionStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil

import java.awt.Component

import javax.swing.JComponent

class RdConverterRegistry private constructor() : ClassExtension<RdConverter<Any>>("com.intellij.rdserver.converter") {
  fun toBeModel(component: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    if (component is JComponent) {
      // A skip marker replaces the component with an empty spacer, and no converter runs.
      if (component.getClientProperty("BE_CONTROLS_SKIP") == true) {
        return BeSpacer()
      }
      // The substitution marker is ignored in the LUX context.
      if (trackOptions.conversionSettings.conversionContext != BeConversionContext.LUX &&
          component.getClientProperty("BE_CONTROLS_SUBSTITUTED_MARKER") == true) {
        return BeSpacer()
      }

      if (RemoteTransferUIManager.isForceDirectTransfer(trackOptions.session, component)) {
        // A null direct-transfer result falls through to normal conversion.
        component.toDirectTransferModel(trackOptions, lifetime)?.let { return it }
      }


      // A model already stored on the component is returned as is, with no wrapping, storing or
      // extensions.
      val componentModel = component.getClientProperty("BE_CONTROL_MODEL") as? BeControl
      if (componentModel != null) {
        return componentModel
      }
    }

    var model = convert(component, trackOptions, lifetime)
    if (component is JComponent) {
      // Store owner
      component.putClientProperty("BE_OWNER_ID", trackOptions.conversionSettings.parentHierarchyId)

      // Each step wraps the result of the step before, so action behaviours are innermost and size
      // constraints are outermost.
      model = ActionConverterUtil.wrapWithActionBehaviors(trackOptions, component, model, lifetime)

      model = ComponentConverterUtil.withBorder(model, component, trackOptions.conversionSettings.conversionContext)

      model = ComponentConverterUtil.withSizeConstraints(model, component, trackOptions.conversionSettings.conversionContext)
    }


    ClientId.withExplicitClientId(trackOptions.session.clientId) {
      // Models that already have a dataId, and models in a TREE_GRID context, are not stored.
      if (model.dataId.valueOrNull == null && shouldStoreComponent(trackOptions)) {
        ConverterStorage.getInstance(trackOptions.session).storeComponent(component, model, lifetime)
      }
    }

    ExtensionStorage.getInstance(trackOptions.session).applyConverterExtensions(component, model)

    return model
  }

  private fun shouldStoreComponent(trackOptions: TrackOptions): Boolean {
    return trackOptions.conversionSettings.conversionContext != BeConversionContext.TREE_GRID
  }

  companion object {
    private val rdConverterRegistry = RdConverterRegistry()

    internal fun getInstance(): RdConverterRegistry {
      return rdConverterRegistry
    }

    private val EP = ClassExtension<BeConversionHandler<Component>>("com.intellij.rdserver.conversionHandler")

    private fun <T : Component> convert(clazz: Class<T>, c: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
      // A missing converter throws here. The public convert catches this and returns an error
      // model.
      val converter = getInstance().forClass(clazz)
                      ?: throw RuntimeException("Cannot find converter for class ${c.javaClass}")

      // first try to handle component using registered conversion handlers backed by EPs
      val handlers = EP.forKey(clazz).filter { it.isApplicable(c, trackOptions.session) }
      // The assertion only logs, so conversion goes on with the first matching handler.
      logger.assertTrue(handlers.size <= 1, "Multiple handlers found for the component: [${handlers.joinToString()}]")

      val firstHandler = handlers.firstOrNull()
      if (firstHandler != null) {
        // The handler gets the converter so that it can delegate. A null result falls back to the
        // converter.
        val beControl = firstHandler.convert(c, trackOptions, lifetime, converter)
        if (beControl != null) {
          return beControl
        }
      }

      // then fall back to the converter itself
      return converter.convert(c, trackOptions, lifetime)
    }

    fun convert(c: Component, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
      return try {
        ClientId.withExplicitClientId(trackOptions.session.clientId) {
          convert(c.javaClass, c, trackOptions, lifetime)
        }
      }
      catch (e: Exception) {
        logger.error("Failed to convert $c", e)
        val icon = AllIcons.General.Error
        ComponentConverter.createErrorModel(c, lifetime, icon) { SplitBackendBundle.message("converters.convert.error", it) }
      }
    }

    private val logger = Logger.getInstance(RdConverterRegistry::class.java)

    val gson: Gson by lazy { Gson() }
  }
}
