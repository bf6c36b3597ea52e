/*
 * Publishes the backend's highlighting registrations to a client session over the protocol. These
 * are the severity list, the non-user color schemes, and one model per color settings page. On
 * construction the host binds on the UI thread. Whenever the registry holds a
 * DefaultRegistryModel, it fires severities, schemes and an empty demo tag map, then builds page
 * models in the background. Each page model lexes the page's demo text and merges the lexer ranges
 * with the page's own tagged ranges into annotated text. Key models and page models live in
 * companion-level concurrent maps, so every host instance shares them.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.application.options.colors.highlighting.HighlightData
import com.intellij.application.options.colors.highlighting.HighlightsExtractor
import com.intellij.codeHighlighting.RainbowHighlighter
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar
import com.intellij.ide.highlighter.HighlighterFactory
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.impl.AbstractColorsScheme
import com.intellij.openapi.editor.colors.impl.EditorColorsManagerImpl
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.options.colors.RainbowColorSettingsPage
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.util.Segment
import com.jetbrains.ide.model.highlighterRegistration.AttributeDescriptorModel
import com.jetbrains.ide.model.highlighterRegistration.ColorDescriptorModel
import com.jetbrains.ide.model.highlighterRegistration.ColorSettingsPageModel
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeColorEntry
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeEntry
import com.jetbrains.ide.model.highlighterRegistration.ColorsSchemeModel
import com.jetbrains.ide.model.highlighterRegistration.DefaultRegistryModel
import com.jetbrains.ide.model.highlighterRegistration.HighlightSeverityModel
import com.jetbrains.ide.model.highlighterRegistration.HighlighterData
import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.IdeaTextAttributesKey
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.ide.model.highlighterRegistration.highlighterRegistrationHostModel
import com.jetbrains.rd.ide.editor.markup.HighlighterTextAnnotator
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.platform.daemon.toModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.concurrentMapOf
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.daemon.syntax.LexerBasedSyntaxIterator

/**
 * The UI binding started in init and the background page job both run on serviceLifetime and end
 * with it.
 */
class BackendHighlighterRegistrationsHost(private val session: ClientAppSession) : LifetimedService() {
  init {
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  /**
   * The view callback runs for each model the registry holds and ignores any that are not
   * DefaultRegistryModel. backendReady is set right after subscribing, whether or not a model has
   * arrived yet.
   */
  fun bindWithModel() {
    val registry = session.protocol.highlighterRegistrationHostModel
    registry.registry.view(serviceLifetime) { _, model ->
      if (model !is DefaultRegistryModel) return@view
      logger.debug("Preparing highlighter registrations")
      // The attribute descriptors are only requested here, the result is not used
      for (colorsSchemeWithState in ColorSettingsPage.EP_NAME.extensions) {
        colorsSchemeWithState.attributeDescriptors
      }

      model.severities.fire(severities)

      val scheme = EditorColorsManager.getInstance() as EditorColorsManagerImpl
      val allSchemes = scheme.schemeManager.allSchemes
      for (colorsScheme in allSchemes) {
        // Only AbstractColorsScheme instances are sent, because createSchemeModel reads their
        // directly defined attributes and colors. Names starting with "_@user_" are skipped.
        if (colorsScheme is AbstractColorsScheme && !colorsScheme.name.startsWith("_@user_")) {
          model.colorsScheme.fire(createSchemeModel(colorsScheme))
        }
      }

      model.demoTextTagsMap.fire(emptyList())

      // Pages are built off the UI thread. forEachExtensionSafe lets the remaining pages still be
      // fired when one page's model throws.
      serviceLifetime.launchBackground {
        ColorSettingsPage.EP_NAME.forEachExtensionSafe {
          model.colorSettingsPage.fire(createPageModel(it))
        }
      }

      logger.debug { "Submitted highlighter registrations" }
    }
    registry.backendReady.set(true)
  }

  private fun createSchemeModel(colorsScheme: AbstractColorsScheme): ColorsSchemeModel {
    // The key model is built before the null check. An entry with a null value is still dropped by
    // mapNotNull, and the inherited marker becomes the boolean flag.
    val colorsKeys = colorsScheme.directlyDefinedAttributes.mapNotNull { (key, value) ->
      val textAttributesKey = getTextAttributesKeyModel(TextAttributesKey.find(key))
      value?.let {
        ColorsSchemeEntry(textAttributesKey,
                          it === AbstractColorsScheme.INHERITED_ATTRS_MARKER,
                          it.toModel())
      }
    }
    // NULL_COLOR_MARKER is sent as a null color with the inherited flag false. The inherited
    // marker sets the flag and is still converted with toModel.
    val colors = colorsScheme.directlyDefinedColors.mapNotNull { (key, value) ->
      value?.let {
        ColorsSchemeColorEntry(key.toModel(), it === AbstractColorsScheme.INHERITED_COLOR_MARKER,
                               if (it === AbstractColorsScheme.NULL_COLOR_MARKER) null else it.toModel())
      }
    }

    return ColorsSchemeModel(colorsScheme.name, colorsKeys, colors)
  }

  /**
   * The cache is keyed by display name, so the first model built for a name is returned for every
   * later page with that name, even across hosts.
   */
  private fun createPageModel(page: ColorSettingsPage) =
    settingsPagesCache.getOrPut(page.displayName) {

      val priority = getPriority(page)
      val demoTextAndTags = getDemoText(page)

      val inlineElements = page.additionalInlineElementToDescriptorMap?.map {
        HighlighterData(it.key, getTextAttributesKeyModel(it.value))
      } ?: emptyList()

      val attributesDescriptors = page.attributeDescriptors.map {
        AttributeDescriptorModel(it.displayName, getTextAttributesKeyModel(it.key))
      }

      // A rainbow page whose descriptor map is empty falls back to the regenerated rainbow key
      // map. Pages that are not rainbow pages send no rainbow tags.
      val rainbowHighlighterTags = if (page is RainbowColorSettingsPage) {
        page.rainbowDescriptors.ifEmpty {
          RainbowHighlighter.getRainbowRegereratedKeyMap()
        }
        .map {
          HighlighterData(it.key, getTextAttributesKeyModel(it.value))
        }

      } else emptyList()

      val colorDescriptors = page.colorDescriptors.map {
        ColorDescriptorModel(it.displayName, it.key.toModel(), it.kind.toModel())
      }

      // The annotated text (second) is passed before the tag list (first), reversing the pair's
      // order.
      ColorSettingsPageModel(page.displayName,
                             priority,
                             demoTextAndTags.second,
                             demoTextAndTags.first,
                             rainbowHighlighterTags,
                             inlineElements,
                             attributesDescriptors,
                             colorDescriptors,
                             page.id)
    }

  /**
   * Combines HighlightData with Segment so one list can carry both tag-derived and lexer-derived
   * ranges into annotateWithTags.
   */
  private class MyHighlightData(start: Int, end: Int, textAttributesKey: TextAttributesKey) : HighlightData(start, end, textAttributesKey), Segment

  private fun getDemoText(colorSettingsPage: ColorSettingsPage): Pair<List<HighlighterData>, String> {
    val highlighter = HighlighterFactory.createHighlighter(colorSettingsPage.highlighter, EditorColorsManager.getInstance().globalScheme)
    // Without a lexer highlighter, the demo text is returned unchanged with its tags still in it,
    // and the tag list is empty.
    if (highlighter !is LexerEditorHighlighter) {
      return emptyList<HighlighterData>() to colorSettingsPage.demoText
    }

    val highlightsExtractor = HighlightsExtractor(
      colorSettingsPage.additionalHighlightingTagToDescriptorMap,
      colorSettingsPage.additionalInlineElementToDescriptorMap,
      colorSettingsPage.additionalHighlightingTagToColorKeyMap)

    val highlightDataList = ArrayList<HighlightData>()
    // The returned text has the tags removed, and the list gets ranges in offsets of that stripped
    // text, e.g. "<k>val</k> x" gives "val x" with a range 0 to 3.
    val text = highlightsExtractor.extractHighlights(colorSettingsPage.demoText, highlightDataList)
    val dataList = highlightDataList.map { MyHighlightData(it.startOffset, it.endOffset, it.highlightKey) }.toMutableList()

    highlighter.setText(text)
    // The iterator is bounded by the length of the text with the tags removed, which is the text
    // the highlighter holds.
    val iterator = LexerBasedSyntaxIterator(highlighter, 0, text.length)
    try {
      while (!iterator.atEnd()) {
        val textAttributeKeys = iterator.textAttributesKeys
        // Only the last key of each token is kept; tokens with no keys add nothing.
        val attributesKey = textAttributeKeys?.lastOrNull()
        if (attributesKey != null) {
          dataList.add(MyHighlightData(iterator.start, iterator.end, attributesKey))
        }
        iterator.advance()
      }
      // sortBy is stable, so ranges with equal starts keep their order: a tag range at 0 to 3
      // stays ahead of a lexer token at 0 to 3 because tag ranges were added first.
      if (dataList.size > 1) {
        dataList.sortBy { it.startOffset }
      }
    }
    finally {
      // Disposed in finally so the iterator is released even if lexing throws.
      iterator.dispose()
    }

    // One entry per range is mapped, then distinct drops repeats, so a key used by many tokens is
    // listed once.
    val tagMap = dataList.map {
      HighlighterData(getAttributeId(it.highlightKey), getTextAttributesKeyModel(it.highlightKey))
    }.distinct()
    val annotatedText = HighlighterTextAnnotator.annotateWithTags(text, dataList, compareBy<MyHighlightData> { it.startOffset },
                                                                  { getAttributeId(it.highlightKey) },
                                                                  { null })
    return tagMap to annotatedText
  }

  /**
   * Recomputed on every read from the registrar returned for a null project.
   */
  private val severities: List<HighlightSeverityModel>
    get() {
      return SeverityRegistrar.getSeverityRegistrar(null).allSeverities
        .map { HighlightSeverityModel(it.name, it.myVal) }
    }

  companion object {
    private val logger: Logger = Logger.getInstance(BackendHighlighterRegistrationsHost::class.java)

    fun createDefaultProperties(textAttributesKey: TextAttributesKey): HighlighterProperties {
      return createDefaultProperties(getAttributeId(textAttributesKey))
    }

    fun createDefaultProperties(attributeId: String, isBulkUpdatable: Boolean = false, isVerifiable: Boolean = true): HighlighterProperties {
      // The id fills both of the first two fields. isVerifiable is the fourth argument and
      // isBulkUpdatable the fifth.
      return HighlighterProperties(attributeId, attributeId, true, isVerifiable, isBulkUpdatable, false)
    }

    private val keysModelsCache = concurrentMapOf<TextAttributesKey, TextAttributesKeyModel>()

    /**
     * Fallback keys are resolved first through the same method, so for a chain A → B, B is cached
     * before A. With allowCaching false nothing in the chain is stored, but existing entries are
     * still returned. Two threads may both build a missing key, and the later write stays in the
     * map.
     */
    fun getTextAttributesKeyModel(textAttributesKey: TextAttributesKey, allowCaching: Boolean = true): TextAttributesKeyModel {
      keysModelsCache[textAttributesKey]?.let { return it }
      val keyModel = IdeaTextAttributesKey(textAttributesKey.fallbackAttributeKey?.let { getTextAttributesKeyModel(it, allowCaching) },
                                           textAttributesKey.externalName)
      if (allowCaching) {
        keysModelsCache[textAttributesKey] = keyModel
      }
      return keyModel
    }

    fun getAttributeId(key: TextAttributesKey): String {
      // A key with external name "KEYWORD" yields "IJ.KEYWORD", the same id used for tags in the
      // annotated demo text.
      return "IJ.${key.externalName}"
    }

    /**
     * Entries are added by createPageModel and never removed here.
     */
    private val settingsPagesCache = concurrentMapOf<String, ColorSettingsPageModel>()
  }
}
