/*
 * Turns parameter-info hints into state on an editor-attached ParameterInfoModel that a thin
 * client reads, instead of drawing a popup: a non-null parameterInfo value means "shown" and null
 * means "hidden". Each update finds the call element, runs the language handler's update in a
 * non-blocking read action, then replays every descriptor through MyParameterContext to collect
 * signatures into a Model. That Model goes to ParameterInfoListener extensions and is then
 * converted into rd model signature items by syncHintWithThinClient. Disposal is tied to the model
 * value: once it is null, the next updateComponent disposes the controller.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.hint.HintUtil
import com.intellij.codeInsight.hint.ParameterInfoControllerBase
import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterInfoListener
import com.intellij.codeInsight.hint.ParameterInfoTaskRunnerUtil
import com.intellij.codeWithMe.ClientId
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilBase
import com.intellij.ui.JBColor
import com.intellij.util.indexing.DumbModeAccessType
import com.jetbrains.rd.ide.model.HtmlRawSignatureItem
import com.jetbrains.rd.ide.model.ParameterInfoContext
import com.jetbrains.rd.ide.model.ParameterInfoContextsModel
import com.jetbrains.rd.ide.model.ParameterInfoModel
import com.jetbrains.rd.ide.model.Range
import com.jetbrains.rd.ide.model.RawParameterPresentationItem
import com.jetbrains.rd.ide.model.RichTextRawSignatureItem
import com.jetbrains.rd.ide.parameterInfo.RichTextParameterInfoUIContext
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.trace
import com.jetbrains.rdserver.editors.parameterInfoModel
import java.awt.Color
import java.util.concurrent.Callable

class BackendParameterInfoController(
        project: Project,
        editor: Editor,
        lbraceOffset: Int,
        descriptors: Array<Any>?,
        highlighted: Any?,
        parameterOwner: PsiElement?,
        handler: ParameterInfoHandler<out PsiElement, out Any>,
        showHint: Boolean,
        requestFocus: Boolean
) : ParameterInfoControllerBase(project, editor, lbraceOffset, descriptors, highlighted, parameterOwner, handler, showHint) {

    companion object {
        private val logger = getLogger<BackendParameterInfoController>()
        /**
         * Named theme colour for hint backgrounds, with the information colour as the fallback
         * when the theme does not define it.
         */
        private val BACKGROUND: Color = JBColor.namedColor("ParameterInfo.background", HintUtil.getInformationColor())
    }


    /**
     * Declared before init so it is set when showHint runs; if the editor has no model attached,
     * construction fails here.
     */
    private val parameterInfoModel: ParameterInfoModel = editor.parameterInfoModel ?: throw IllegalStateException("There is no ParameterInfoModel attached to editor $editor")

    init {
        registerSelf()
        setupListeners()
        // Called from the constructor, so the hint is published and a first update starts as soon
        // as the controller exists.
        showHint(requestFocus, mySingleParameterInfo)
    }


    /**
     * Disposable exactly when the model value is null, so hideHint is what makes the next
     * updateComponent dispose the controller.
     */
    override fun canBeDisposed(): Boolean {
        return !isHintShown(true)
    }

    /**
     * anyType is ignored; the shown state comes only from the shared model value.
     */
    override fun isHintShown(anyType: Boolean): Boolean {
        return parameterInfoModel.parameterInfo.value != null
    }

    override fun showHint(requestFocus: Boolean, singleParameterInfo: Boolean) {
        // Publishes an empty placeholder before updating; without a non-null value,
        // updateComponent would see canBeDisposed() as true and dispose at once.
        val parameterInfoModel = ParameterInfoContextsModel(ParameterInfoContext(emptyList(), 0, Range(0, 0), false, false))
        this.parameterInfoModel.parameterInfo.value = parameterInfoModel
        updateComponent()
    }

    override fun hideHint() {
        parameterInfoModel.parameterInfo.value = null
    }

    override fun moveToParameterAtOffset(offset: Int) {
        //do nothing now
    }

    override fun setPreservedOnHintHidden(value: Boolean) {
        // do nothing now
    }

    override fun isPreservedOnHintHidden(): Boolean {
        return false
    }

    /**
     * Calls the handler once per descriptor, setting context.i first so isUIComponentEnabled and
     * setUIComponentEnabled address that descriptor.
     */
    private fun updateUi(singleParameterInfo: Boolean): Model {
        val context = MyParameterContext(myParameterInfoControllerData, singleParameterInfo)
        for (i in myParameterInfoControllerData.descriptors.indices) {
            context.i = i
            val o = myParameterInfoControllerData.descriptors[i]
            // If several descriptors equal the highlighted one, the last matching index is kept.
            val isHighlighted = myParameterInfoControllerData.descriptors[i] == myParameterInfoControllerData.highlighted
            if (isHighlighted) {
                context.result.highlightedSignature = i
            }

            // Lets the handler run during indexing, limited to data that is reliable in dumb mode.
            DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(Runnable {
                myParameterInfoControllerData.handler.updateUI(o, context)
            })
        }

        return context.result
    }

    override fun updateComponent() {
        if (canBeDisposed()) {
            Disposer.dispose(this)
            return
        }

        val file = PsiUtilBase.getPsiFileInEditor(myEditor, myProject)
        // The offset captured here is compared later to expire the background task if the caret
        // moves.
        val offset = currentOffset
        val context = UpdateParameterInfoContextBase(this, offset, file)
        executeFindElementForUpdatingParameterInfo(context) { elementForUpdating: PsiElement? ->
            myParameterInfoControllerData.handler
                    .processFoundElementForUpdatingParameterInfo(elementForUpdating, context)
            if (elementForUpdating != null) {
                executeUpdateParameterInfo(elementForUpdating, context, Runnable {
                    // For example, one descriptor with currentParameterIndex 2 gives true; three
                    // descriptors, no highlighted one and index 1 gives false.
                    val knownParameter = (myParameterInfoControllerData.descriptors.size == 1 || myParameterInfoControllerData.highlighted != null) &&
                            myParameterInfoControllerData.currentParameterIndex != -1
                    if (mySingleParameterInfo && !knownParameter && isHintShown(true)) {
                        hideHint()
                    }
                    if (isPreservedOnHintHidden && knownParameter && !isHintShown(true)) {
                        AutoPopupController.getInstance(myProject)
                                .autoPopupParameterInfo(myEditor, null)
                    }
                    // Builds and publishes the UI only for a live controller whose hint is shown
                    // in a live editor, but a headless environment skips the shown and editor
                    // checks.
                    if (!myDisposed && (isHintShown(true) && !myEditor.isDisposed || ApplicationManager.getApplication().isHeadlessEnvironment)) {
                        val result = updateUi(mySingleParameterInfo)
                        result.project = myProject
                        // The published range is the parameter owner's text range, which the thin
                        // client receives as start and end offsets.
                        result.range = myParameterInfoControllerData.parameterOwner.textRange
                        result.editor = myEditor
                        for (listener in ParameterInfoListener.EP_NAME.extensionList) {
                            listener.hintUpdated(result)
                        }

                        syncHintWithThinClient(result)
                    }
                })
            } else {
                // With no element to update, the hint is cleared; isPreservedOnHintHidden here is
                // always false, so the controller is also disposed.
                hideHint()
                if (!this.isPreservedOnHintHidden) Disposer.dispose(this)
            }
        }
    }

    private fun executeUpdateParameterInfo(elementForUpdating: PsiElement, context: UpdateParameterInfoContextBase,
                                           continuation: Runnable) {
        // A different owner means the caret has left the original call, so the hint is removed and
        // the continuation never runs.
        if (context.parameterOwner != null && context.parameterOwner != elementForUpdating) {
            context.removeHint()
            return
        }

        // Runs the handler's update under a read action once documents are committed, returning
        // the element so the callback can tell completion from cancellation.
        val nonBlockingFindElement = ReadAction.nonBlocking(
                Callable<PsiElement> {
                    DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode(Runnable {
                        myParameterInfoControllerData.handler
                                .updateParameterInfo(elementForUpdating, context)
                    })
                    elementForUpdating
                })
                .withDocumentsCommitted(myProject)
                .expireWhen { canBeDisposed() || currentOffset != context.offset || !elementForUpdating.isValid }
                .expireWith(this)

        ParameterInfoTaskRunnerUtil.runTask(
                myProject,
                nonBlockingFindElement,
                { element: PsiElement? ->
                    run {
                        if (element != null && continuation != null) {
                            // UI changes collected by the context are applied before the
                            // continuation reads the updated controller data.
                            context.applyUIChanges()
                            continuation.run()
                        }
                    }
                },
                null,
                myEditor
        )
    }

    private fun syncHintWithThinClient(model: Model) {
        // Unknown signature types map to null and are dropped, so the list sent may be shorter
        // than model.signatures.
        val parameterInfoContext = ParameterInfoContext(model.signatures.mapIndexedNotNull { index, signatureItemModel ->
            when (signatureItemModel) {
                is SignatureItem -> {
                    com.jetbrains.rd.ide.model.SignatureItem(signatureItemModel.text,
                            if (!signatureItemModel.disabled) signatureItemModel.startOffsets else emptyList(),
                            if (!signatureItemModel.disabled) signatureItemModel.endOffsets else emptyList(),
                            model.current,
                            signatureItemModel.deprecated,
                            signatureItemModel.disabled)
                }
                is RawSignatureItem -> HtmlRawSignatureItem(signatureItemModel.htmlText, model.current, false, false)
                is RawSignaturePresentationItem -> {
                    com.jetbrains.rd.ide.model.RawSignaturePresentationItem(signatureItemModel.parameters.map { RawParameterPresentationItem(it.nameAndTypeHtml, it.defaultValueHtml, it.isMismatched) },
                            signatureItemModel.separator,
                            signatureItemModel.currentParameterIndex,
                            signatureItemModel.isDeprecated, false)
                }
                is RichTextSignatureItem -> signatureItemModel.richTextRawSignatureItem
                else -> {
                    logger.trace { "Unknown signature instance $signatureItemModel" }
                    null
                }
            }
        }, model.highlightedSignature.takeIf { it != -1 }, Range(model.range.startOffset, model.range.endOffset), false, false)
        val contextsModel = ParameterInfoContextsModel(parameterInfoContext)
        // Replacing the value publishes a fresh contexts model; its context is then set to the
        // same data.
        parameterInfoModel.parameterInfo.value = contextsModel
        contextsModel.context.set(parameterInfoContext)
    }

    /**
     * Collects what a handler reports for each descriptor into one Model, acting as the UI context
     * the handler writes into.
     */
    class MyParameterContext(private val myParameterInfoControllerData: ParameterInfoControllerData, private val mySingleParameterInfo: Boolean) : ParameterInfoUIContext, RichTextParameterInfoUIContext {

        /**
         * Index of the descriptor being rendered, set by updateUi before each handler call.
         */
        internal var i: Int = 0
        internal val result = Model()

        /**
         * Records offsets at the boundaries of the comma-split pieces and sets current to the last
         * piece the highlight touches. For example, with pieces spanning 0..6 and 6..12, a
         * highlight 7..12 intersects only the second, so current becomes 1. A negative start or a
         * start past the end means no highlight. A null text throws, and null is always returned.
         */
        override fun setupUIComponentPresentation(text: String?, highlightStartOffset: Int, highlightEndOffset: Int, isDisabled: Boolean, strikeout: Boolean, isDisabledBeforeHighlight: Boolean, background: Color?): String? {
            val split = StringUtil.split(text!!, ",", false)

            val plainLine = StringBuilder()

            val startOffsets = ArrayList<Int>()
            val endOffsets = ArrayList<Int>()
            val highlightRange = if (highlightStartOffset in 0..highlightEndOffset) TextRange(highlightStartOffset, highlightEndOffset) else null

            for (j in split.indices) {
                val line = split[j]
                val startOffset = plainLine.length
                startOffsets.add(startOffset)
                plainLine.append(line)
                val endOffset = plainLine.length
                endOffsets.add(endOffset)

                if (highlightRange != null && highlightRange.intersects(TextRange(startOffset, endOffset))) {
                    result.current = j
                }
            }

            result.signatures.add(SignatureItem(plainLine.toString(), strikeout, isDisabled, startOffsets, endOffsets))
            return null
        }

        override fun setupSignatureHtmlPresentation(parameters: MutableList<ParameterInfoUIContext.ParameterHtmlPresentation>, currentParameterIndex: Int, separator: String, isDeprecated: Boolean) {
            val parameterItems = parameters.map { RawSignaturePresentationItem.RawParameterPresentationItem(it.nameAndType(), it.defaultValue(), it.isMismatched()) }
            result.signatures.add(RawSignaturePresentationItem(parameterItems, currentParameterIndex, separator, isDeprecated))
            // The handler's own current index is used here, not the controller's.
            result.current = currentParameterIndex
        }

        override fun setupRawUIComponentPresentation(htmlText: String?) {
            result.signatures.add(RawSignatureItem(htmlText))
            // HTML text gives no parameter position, so current comes from the controller data's
            // current index.
            result.current = currentParameterIndex
        }

        override val needForwardRichTextSignature: Boolean
            get() = !ClientId.isCurrentlyUnderLocalId

        override fun setupRawUIComponentPresentation(richTextSignatureModel: RichTextRawSignatureItem) {
            result.signatures.add(RichTextSignatureItem(richTextSignatureModel))
            result.current = currentParameterIndex
        }

        override fun isUIComponentEnabled(): Boolean {
            return myParameterInfoControllerData.isDescriptorEnabled(i)
        }

        override fun setUIComponentEnabled(enabled: Boolean) {
            myParameterInfoControllerData.setDescriptorEnabled(i, enabled)
        }

        override fun getCurrentParameterIndex(): Int {
            return myParameterInfoControllerData.currentParameterIndex
        }

        override fun getParameterOwner(): PsiElement {
            return myParameterInfoControllerData.parameterOwner
        }

        /**
         * Counts all descriptors, including disabled ones.
         */
        override fun isSingleOverload(): Boolean {
            return myParameterInfoControllerData.descriptors.size == 1
        }

        override fun isSingleParameterInfo(): Boolean {
            return mySingleParameterInfo
        }

        override fun getDefaultParameterColor(): Color {
            return BACKGROUND
        }
    }

    /**
     * Wraps a rich text signature so it fits the Model's signature list; syncHintWithThinClient
     * unwraps it unchanged.
     */
    class RichTextSignatureItem(val richTextRawSignatureItem: RichTextRawSignatureItem) : SignatureItemModel
}
