// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class LoadTextUtil {
  public static CharSequence loadText(VirtualFile file) {
    if (file instanceof LightVirtualFile light) return light.getContent();
    try {
      String text = new String(file.contentsToByteArray(), file.getCharset());
      if (text.startsWith("\uFEFF")) text = text.substring(1);
      return text.replace("\r\n", "\n").replace('\r', '\n');
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
