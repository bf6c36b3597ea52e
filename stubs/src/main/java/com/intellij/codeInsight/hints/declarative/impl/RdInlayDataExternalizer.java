// Stand-in for the IDE platform: writes a declarative hint for the client: provider, tooltip, look, and the texts of its tree.
package com.intellij.codeInsight.hints.declarative.impl;

import com.intellij.util.io.DataExternalizer;
import java.io.DataOutput;
import java.io.IOException;

public final class RdInlayDataExternalizer implements DataExternalizer<InlayData> {
  public static final RdInlayDataExternalizer INSTANCE = new RdInlayDataExternalizer();

  private RdInlayDataExternalizer() { }

  @Override
  public void save(DataOutput out, InlayData value) throws IOException {
    out.writeUTF(value.getProviderId());
    out.writeBoolean(value.getTooltip() != null);
    if (value.getTooltip() != null) out.writeUTF(value.getTooltip());
    out.writeBoolean(value.getDisabled());
    out.writeInt(value.getHintFormat().getFontSize());
    out.writeBoolean(value.getHintFormat().getWithBackground());
    out.writeInt(value.getTree().getSize());
    for (int i = 0; i < value.getTree().getSize(); i++) out.writeUTF(String.valueOf(value.getTree().getDataPayload(i)));
  }
}
