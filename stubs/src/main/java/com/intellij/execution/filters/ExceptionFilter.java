// Stand-in for the IDE platform: the stack-trace filter; it links each "(File.ext:line)" place to that line of the project's top-level file of that name.
package com.intellij.execution.filters;

import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExceptionFilter implements Filter {
  private static final Pattern PLACE = Pattern.compile("\\((\\w[\\w.-]*\\.\\w+):(\\d+)\\)");

  @Override
  public Result applyFilter(String line, int entireLength) {
    int lineStart = entireLength - line.length();
    List<ResultItem> items = new ArrayList<>();
    Matcher m = PLACE.matcher(line);
    while (m.find()) {
      String name = m.group(1);
      int lineNumber = Integer.parseInt(m.group(2)) - 1;
      HyperlinkInfo info = project -> {
        VirtualFile dir = ProjectUtil.guessProjectDir(project);
        VirtualFile file = dir == null ? null : dir.findChild(name);
        if (file != null) new OpenFileDescriptor(project, file, Math.max(lineNumber, 0), 0).navigate(true);
      };
      items.add(new ResultItem(lineStart + m.start(1), lineStart + m.end(2), info,
                               EditorColorsManager.getInstance().getGlobalScheme().getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES), null));
    }
    return items.isEmpty() ? null : new Result(items);
  }
}
