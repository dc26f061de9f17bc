package nebula.core.content.article.tags;

import org.jetbrains.annotations.NotNull;

/**
 * A heading element that feeds the in-page table of contents; its data-toc value is the anchor id
 * the TOC links to.
 */
public interface DataTocProvider {
  String getId();

  default @NotNull String getDataToc() {
    return getId();
  }
}
