// Stand-in for the IDE platform: the markup model a document shares between all its editors, one per project.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DocumentMarkupModel {
  private static final Key<Map<Project, MarkupModelEx>> MODELS = Key.create("DocumentMarkupModel.models");

  private DocumentMarkupModel() { }

  public static MarkupModel forDocument(Document document, Project project, boolean create) {
    synchronized (document) {
      Map<Project, MarkupModelEx> models = document.getUserData(MODELS);
      if (models == null) {
        if (!create) return null;
        models = new HashMap<>();
        document.putUserData(MODELS, models);
      }
      MarkupModelEx model = models.get(project);
      if (model == null && create) models.put(project, model = new MarkupModelImpl(document));
      return model;
    }
  }

  public static List<MarkupModelEx> getExistingMarkupModels(Document document) {
    synchronized (document) {
      Map<Project, MarkupModelEx> models = document.getUserData(MODELS);
      return models == null ? List.of() : new ArrayList<>(models.values());
    }
  }
}
