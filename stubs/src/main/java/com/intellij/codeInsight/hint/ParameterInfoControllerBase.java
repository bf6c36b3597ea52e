// Stand-in for the IDE platform: the controller of a parameter info hint; it registers with its editor, follows caret and text changes, and leaves showing to subclasses.
package com.intellij.codeInsight.hint;

import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Controller for a parameter info hint that keeps the descriptors, the highlighted one and the
 * owner element in its data object, adds itself to its editor's list and redraws on caret and
 * document events; unlike the platform's controller, this stub never calls the handler on its own,
 * so everything it shows comes from what subclasses do in updateComponent.
 */
public abstract class ParameterInfoControllerBase implements Disposable {
  private static final Key<List<ParameterInfoControllerBase>> ALL_CONTROLLERS = Key.create("ParameterInfoControllerBase.ALL_CONTROLLERS");

  protected final Project myProject;
  protected final Editor myEditor;
  protected final int myLbraceOffset;
  protected final ParameterInfoControllerData myParameterInfoControllerData;
  protected final boolean mySingleParameterInfo;
  protected boolean myDisposed;

  public ParameterInfoControllerBase(Project project, Editor editor, int lbraceOffset, Object[] descriptors, Object highlighted,
                                     PsiElement parameterOwner, ParameterInfoHandler<? extends PsiElement, ?> handler, boolean showHint) {
    myProject = project;
    myEditor = editor;
    myLbraceOffset = lbraceOffset;
    mySingleParameterInfo = !showHint;
    myParameterInfoControllerData = new ParameterInfoControllerData(handler);
    myParameterInfoControllerData.descriptors = descriptors == null ? new Object[0] : descriptors;
    myParameterInfoControllerData.highlighted = highlighted;
    myParameterInfoControllerData.parameterOwner = parameterOwner;
  }

  /** The controllers of an editor, oldest first. */
  public static List<ParameterInfoControllerBase> getAllControllers(Editor editor) {
    List<ParameterInfoControllerBase> list = editor.getUserData(ALL_CONTROLLERS);
    return list == null ? List.of() : new ArrayList<>(list);
  }

  protected void registerSelf() {
    List<ParameterInfoControllerBase> list = myEditor.getUserData(ALL_CONTROLLERS);
    if (list == null) myEditor.putUserData(ALL_CONTROLLERS, list = new CopyOnWriteArrayList<>());
    list.add(this);
    List<ParameterInfoControllerBase> registered = list;
    Disposer.register(this, () -> registered.remove(this));
  }

  /** Caret moves and text changes update the hint. */
  protected void setupListeners() {
    myEditor.getCaretModel().addCaretListener(new CaretListener() {
      @Override
      public void caretPositionChanged(CaretEvent event) { if (!myDisposed) updateComponent(); }
    }, this);
    myEditor.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent event) { if (!myDisposed) updateComponent(); }
    }, this);
  }

  public int getCurrentOffset() { return myEditor.getCaretModel().getOffset(); }

  /** The element the hint is for, while it is valid and the caret is inside it; there is no language to find another one. */
  protected void executeFindElementForUpdatingParameterInfo(UpdateParameterInfoContextBase context, Consumer<? super PsiElement> elementConsumer) {
    // The platform gets this element by asking the handler's findElementForUpdatingParameterInfo
    // with the context. This stub never consults the handler and only checks whether the offset
    // lies within the owner's range, ends included, so a call that is nested inside the owner
    // still keeps the outer owner.
    PsiElement owner = myParameterInfoControllerData.parameterOwner;
    TextRange range = owner == null || !owner.isValid() ? null : owner.getTextRange();
    boolean inside = range != null && range.getStartOffset() <= context.getOffset() && context.getOffset() <= range.getEndOffset();
    elementConsumer.accept(inside ? owner : null);
  }

  public abstract boolean canBeDisposed();

  public abstract boolean isHintShown(boolean anyType);

  public abstract void showHint(boolean requestFocus, boolean singleParameterInfo);

  public abstract void hideHint();

  public abstract void moveToParameterAtOffset(int offset);

  public abstract void setPreservedOnHintHidden(boolean value);

  public abstract boolean isPreservedOnHintHidden();

  public abstract void updateComponent();

  @Override
  public void dispose() { myDisposed = true; }

  /** What the handler works out while the hint is updated. */
  public static class UpdateParameterInfoContextBase implements UpdateParameterInfoContext {
    private final ParameterInfoControllerBase controller;
    private final int offset;
    private final PsiFile file;
    private final PsiElement parameterOwner;

    public UpdateParameterInfoContextBase(ParameterInfoControllerBase controller, int offset, PsiFile file) {
      this.controller = controller;
      this.offset = offset;
      this.file = file;
      this.parameterOwner = controller.myParameterInfoControllerData.parameterOwner;
    }

    @Override
    public int getOffset() { return offset; }

    @Override
    public PsiElement getParameterOwner() { return parameterOwner; }

    @Override
    public void removeHint() {
      controller.hideHint();
      if (!controller.isPreservedOnHintHidden()) Disposer.dispose(controller);
    }

    /** The owner found during the update becomes the hint's owner. */
    public void applyUIChanges() { controller.myParameterInfoControllerData.parameterOwner = parameterOwner; }
  }

  /** The presentation of the hint, as handlers fill it in. */
  public static class Model {
    public final List<SignatureItemModel> signatures = new ArrayList<>();
    public int current = -1;
    public int highlightedSignature = -1;
    public TextRange range;
    public Editor editor;
    public Project project;
  }

  public interface SignatureItemModel { }

  public static class SignatureItem implements SignatureItemModel {
    public final String text;
    public final boolean deprecated;
    public final boolean disabled;
    public final List<Integer> startOffsets;
    public final List<Integer> endOffsets;

    public SignatureItem(String text, boolean deprecated, boolean disabled, List<Integer> startOffsets, List<Integer> endOffsets) {
      this.text = text;
      this.deprecated = deprecated;
      this.disabled = disabled;
      this.startOffsets = startOffsets;
      this.endOffsets = endOffsets;
    }
  }

  public static class RawSignatureItem implements SignatureItemModel {
    public final String htmlText;

    public RawSignatureItem(String htmlText) { this.htmlText = htmlText; }
  }

  public static class RawSignaturePresentationItem implements SignatureItemModel {
    public final List<RawParameterPresentationItem> parameters;
    public final int currentParameterIndex;
    public final String separator;
    public final boolean isDeprecated;

    public RawSignaturePresentationItem(List<RawParameterPresentationItem> parameters, int currentParameterIndex, String separator, boolean isDeprecated) {
      this.parameters = parameters;
      this.currentParameterIndex = currentParameterIndex;
      this.separator = separator;
      this.isDeprecated = isDeprecated;
    }

    public static class RawParameterPresentationItem {
      public final String nameAndTypeHtml;
      public final String defaultValueHtml;
      public final boolean isMismatched;

      public RawParameterPresentationItem(String nameAndTypeHtml, String defaultValueHtml, boolean isMismatched) {
        this.nameAndTypeHtml = nameAndTypeHtml;
        this.defaultValueHtml = defaultValueHtml;
        this.isMismatched = isMismatched;
      }
    }
  }
}
