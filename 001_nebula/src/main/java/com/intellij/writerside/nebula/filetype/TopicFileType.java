/*
 * Defines the "Writerside Topic" file type as an HTML file type bound to TopicLanguage instead of
 * plain HTML. It uses the extension "topic", a localized description and a custom icon.
 * Implementing DomSupportEnabled lets DOM support apply to these files.
 */
package com.intellij.writerside.nebula.filetype;

import com.intellij.ide.highlighter.DomSupportEnabled;
import com.intellij.ide.highlighter.HtmlFileType;

import javax.swing.Icon;

import nebula.icons.NebulaIcons;
import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class TopicFileType extends HtmlFileType implements DomSupportEnabled {
  public static final TopicFileType INSTANCE = new TopicFileType();

  @NonNls
  public static final String DEFAULT_EXTENSION = "topic";
  /**
   * The dotted form is a separate literal, not built from DEFAULT_EXTENSION, so both constants
   * must be changed together.
   */
  @NonNls
  public static final String DEFAULT_TOPIC_DOTTED_EXTENSION = ".topic";

  private TopicFileType() {
    // Passing TopicLanguage gives topic files their own language while they keep the HTML file
    // type's behaviour.
    super(TopicLanguage.INSTANCE);
  }

  @NotNull
  public String getName() {
    return "Writerside Topic";
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    return getName();
  }

  @NotNull
  public String getDescription() {
    return NebulaBundle.message("lang.stardust.topic.descriptor");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return DEFAULT_EXTENSION;
  }

  @Override
  public Icon getIcon() {
    return NebulaIcons.TopicFileType;
  }
}
