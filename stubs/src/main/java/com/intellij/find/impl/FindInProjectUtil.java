// Stand-in for the IDE platform: Find in Files, a plain search of the text of the project's files; the search context (comments, literals) is not told apart, as there is no lexer.
package com.intellij.find.impl;

import com.intellij.find.FindModel;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.FindUsagesProcessPresentation;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class FindInProjectUtil {
  private static final Logger LOG = Logger.getInstance(FindInProjectUtil.class);

  private FindInProjectUtil() { }

  /**
   * Searches the given files first, then every other file under the project directory; stops when the processor returns false or the
   * indicator is cancelled. A regular expression that does not compile is reported and finds nothing.
   */
  public static void findUsages(FindModel findModel, Project project, ProgressIndicator indicator, FindUsagesProcessPresentation presentation,
                                Set<? extends VirtualFile> filesToStart, Processor<? super UsageInfo> consumer) {
    if (findModel.getStringToFind().isEmpty()) return;
    Pattern pattern;
    try {
      pattern = compile(findModel);
    }
    catch (PatternSyntaxException e) {
      LOG.warn("Bad pattern '" + findModel.getStringToFind() + "': " + e.getDescription());
      return;
    }
    // Every file under the project directory is searched, whatever directory, module or scope the
    // model names, unlike the platform, which keeps to them.
    Set<VirtualFile> files = new LinkedHashSet<>(filesToStart);
    VirtualFile root = ProjectUtil.guessProjectDir(project);
    if (root != null) collect(root, files);
    List<String> masks = masks(findModel.getFileFilter());
    for (VirtualFile file : files) {
      if (indicator.isCanceled()) return;
      if (file.isDirectory() || !file.isValid() || !matches(file.getName(), masks)) continue;
      Document document = FileDocumentManager.getInstance().getDocument(file);
      PsiFile psiFile = document == null ? null : PsiManager.getInstance(project).findFile(file);
      if (psiFile == null) continue;
      Matcher m = pattern.matcher(document.getCharsSequence());
      while (m.find()) {
        if (m.end() == m.start()) continue;
        if (indicator.isCanceled() || !consumer.process(new UsageInfo(psiFile, m.start(), m.end()))) return;
      }
    }
  }

  private static Pattern compile(FindModel model) {
    String regex = model.isRegularExpressions() ? model.getStringToFind() : Pattern.quote(model.getStringToFind());
    if (model.isWholeWordsOnly()) regex = "(?<![\\w$])" + regex + "(?![\\w$])";
    return Pattern.compile(regex, model.isCaseSensitive() ? Pattern.MULTILINE : Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  }

  private static void collect(VirtualFile dir, Set<VirtualFile> files) {
    for (VirtualFile child : dir.getChildren()) {
      if (child.getName().startsWith(".")) continue;
      if (child.isDirectory()) collect(child, files);
      else files.add(child);
    }
  }

  private static List<String> masks(String filter) {
    List<String> result = new ArrayList<>();
    if (filter == null) return result;
    for (String mask : filter.split(",")) {
      if (!mask.isBlank()) result.add(mask.trim());
    }
    return result;
  }

  /** A name matches when it fits some including mask (or there is none) and no '!' mask. */
  private static boolean matches(String name, List<String> masks) {
    boolean hasInclude = false;
    boolean included = false;
    for (String mask : masks) {
      boolean exclude = mask.startsWith("!");
      boolean fits = name.matches(toRegex(exclude ? mask.substring(1) : mask));
      if (exclude && fits) return false;
      if (!exclude) {
        hasInclude = true;
        included |= fits;
      }
    }
    return !hasInclude || included;
  }

  private static String toRegex(String mask) {
    StringBuilder s = new StringBuilder();
    for (char c : mask.toCharArray()) {
      s.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
    }
    return s.toString();
  }
}
