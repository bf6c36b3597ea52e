/*
 * Turns IDE completion lookup elements into protocol completion items for a remote client, and
 * later maps an id sent back by the client to its lookup element to build a custom preview.
 * convertToProtocolAsync runs the conversion in a non-blocking read action on the application
 * executor. attachProtocolItems renders each element and gives it a new id from the shared
 * counter. It also records the id-to-element pair in a map kept on a holder under
 * REMOTE_COMPLETION_ID_KEY. getCustomPreview reads that map from the lookup, so an id resolves
 * only if its items were converted with that lookup as the holder.
 */
package com.jetbrains.rdserver.completion

import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.codeInsight.completion.command.getCustomPreviewHolder
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.intellij.codeInsight.lookup.LookupElementInsertStopper
import com.intellij.codeInsight.lookup.LookupElementInteractivity
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.isSeparator
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement
import com.intellij.modcommand.ActionContext
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.CompletionPresentationPart
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ui.completion.RdLookupItemBase
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.completionItemText
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Shared by every conversion; incrementAndGet makes the first id 1, and ids keep rising across
 * lookups instead of restarting per list.
 */
private val idCounter: AtomicInteger = AtomicInteger(0)
private val REMOTE_COMPLETION_ID_KEY: Key<MutableMap<Int, LookupElement>> = Key.create<MutableMap<Int, LookupElement>>("remote.completion.id.key")

/**
 * An empty list resolves at once without scheduling work; otherwise the lookup is passed as the
 * holder, and the arranger stays null, so every prefix comes out null.
 */
fun convertToProtocolAsync(items: List<LookupElement>, lookup: LookupImpl?): Promise<List<CompletionItem>> =
  if (items.isEmpty()) Promises.resolvedPromise(emptyList())
  else ReadAction.nonBlocking<List<CompletionItem>> { attachProtocolItems(items, lookup).map { it.first } }.submit(AppExecutorUtil.getAppExecutorService())

/**
 * When holder is null, the map is created but never stored, so ids from that call cannot be
 * resolved later; an existing map is reused, so ids from earlier calls on the same holder stay
 * resolvable.
 */
private fun attachProtocolItems(
  items: List<LookupElement>,
  holder: UserDataHolder? = null,
  arranger: LookupArranger? = null
): List<Pair<CompletionItem, LookupElement>> {
  // Ids are assigned locally to lookup elements and sent to the client, which refers to an item by its id.
  val completionIdToLookupElement: MutableMap<Int, LookupElement> =
    holder?.getUserData(REMOTE_COMPLETION_ID_KEY) ?: mutableMapOf<Int, LookupElement>().also {
      holder?.putUserData(REMOTE_COMPLETION_ID_KEY, it)
    }

  // checkCanceled lets a cancelled read action stop between items instead of rendering the whole
  // list.
  return items.mapIndexed { i, item ->
    ProgressManager.checkCanceled()

    val presentation = LookupElementPresentation()
    var speculativeInsert: String? = null
    // An element with an expensive renderer is drawn with that renderer, and its lookup string is
    // also sent as the speculative insert text; other elements leave it null.
    if (item.expensiveRenderer != null) {
      speculativeInsert = item.lookupString
      item.expensiveRenderer!!.renderElement(item, presentation)
    } else {
      item.renderElement(presentation)
    }

    val matcher = arranger?.itemMatcher(item)
    // Only a CamelHumpMatcher supplies a prefix string; any other matcher, or no arranger, gives
    // null.
    val prefix = (matcher as? CamelHumpMatcher)?.toString()
    val interactivity = item.getUserData(LookupElementInteractivity.KEY)
    // With no interactivity data the insert handler counts as non-interactive, so the flag sent
    // below is true.
    val interactive = when (interactivity) {
      null -> false
      else -> interactivity.isInsertHandlerInteractive(item)
    }
    val itemType = if (item is LiveTemplateLookupElement) CompletionItemType.TemplateItem else CompletionItemType.Default
    val itemId = idCounter.incrementAndGet()
    completionIdToLookupElement[itemId] = item

    // The count items.size - i gives the first item the largest value and the last item 1, for
    // example 3, 2, 1 for three items, so the input order can be rebuilt.
    CompletionItem(
      presentation.itemText ?: item.lookupString,
      presentation.toCompletionPresentation(),
      presentation.typeText,
      presentation.icon?.toModel(),
      itemId,
      items.size - i,
      itemType,
      emptyList(),
      prefix,
      0,
      !interactive,
      item.isWorthShowingInAutoPopup,
      determineFilterMask(item),
      speculativeInsert,
      item.getCustomPreviewHolder() != null,
      item.`as`(LookupElementInsertStopper::class.java) != null,
      isSeparator(item),
    ) to item
  }
}

/**
 * Only RdLookupItemBase items carry a mask; every other element gets 0.
 */
private fun determineFilterMask(lookupElement: LookupElement): Int {
  val actualItem = getRdLookupItem(lookupElement)
  return actualItem?.completionItem?.filterMask ?: 0
}

/**
 * Unwraps just one decorator level; a decorator around another decorator yields null.
 */
private fun getRdLookupItem(lookupElement: LookupElement): RdLookupItemBase? {
  return when (lookupElement) {
    is RdLookupItemBase -> lookupElement
    is LookupElementDecorator<*> -> lookupElement.delegate as? RdLookupItemBase
    else -> null
  }
}

/**
 * The item text part, when present, uses strikeout over underline and bold over italic; tail parts
 * take strikeout from the whole presentation but italic from each fragment, and every part shares
 * the type-grayed flag.
 */
private fun LookupElementPresentation.toCompletionPresentation(): CompletionPresentationModel {
  val self = this
  return completionItemText {
    self.itemText?.let { text ->
      append(CompletionPresentationPart(
        text,
        self.isTypeGrayed,
        when {
          isStrikeout -> EffectStyle.StrikeOut
          isItemTextUnderlined -> EffectStyle.StraightUnderline
          else -> EffectStyle.None
        },
        when {
          isItemTextBold -> FontStyle.Bold
          isItemTextItalic -> FontStyle.Italic
          else -> FontStyle.Regular
        }
      ))
    }
    for (tailFragment in self.tailFragments) {
      append(CompletionPresentationPart(
        tailFragment.text,
        self.isTypeGrayed,
        when {
          isStrikeout -> EffectStyle.StrikeOut
          else -> EffectStyle.None
        },
        when {
          tailFragment.isItalic() -> FontStyle.Italic
          else -> FontStyle.Regular
        }
      ))
    }
  }
}

suspend fun getCustomPreview(
  lifetime: Lifetime,
  session: ClientProjectSession,
  editor: Editor,
  lookup: Lookup,
  id: Int
): IntentionPreviewInfo? {
  if (lookup !is LookupImpl) return null
  val psiFile = lookup.psiFile ?: return null
  // Dead lifetimes and disposed objects are rejected before the read action is started.
  if (lifetime.isNotAlive || session.project.isDisposed || editor.isDisposed) return null

  // The read runs only once the project's documents are committed.
  return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
    // An unknown id, or a lookup whose items were never converted with it as holder, yields null.
    val lookupElement = lookup.getUserData(REMOTE_COMPLETION_ID_KEY)?.get(id) ?: return@constrainedReadAction null
    val holder = lookupElement.getCustomPreviewHolder()

    return@constrainedReadAction holder?.preview(ActionContext.from(editor, psiFile))
  }
}
