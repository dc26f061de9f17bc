/*
 * Captures a tag element's title, id and element name when constructed, along with the article
 * that owns it. The values are copied once and never change afterwards.
 */
package nebula.core.compiler.renderer.article;

import nebula.core.content.article.Article;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NotNull;

public class ArticleTitlesData {

  @NotNull
  private final String title;
  @NotNull
  private final String anchor;
  @NotNull
  private final String type;

  @NotNull
  private final transient Article article;

  public ArticleTitlesData(final @NotNull ModelTagElement element) {
    this.title = element.getTitle();
    this.anchor = element.getId();
    this.type = element.getElementName();
    // The owner is cast to Article, so an element owned by anything else fails here with a
    // ClassCastException.
    this.article = (Article)element.getOwner();
  }

  public @NotNull String getTitle() {
    return title;
  }

  public @NotNull String getAnchor() {
    return anchor;
  }

  public @NotNull String getType() {
    return type;
  }

  public @NotNull Article getArticle() {
    return article;
  }
}
