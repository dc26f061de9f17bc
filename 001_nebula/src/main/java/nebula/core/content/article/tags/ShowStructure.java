/*
 * Models the show-structure tag, which sets how deep a page's table of contents goes and which
 * element names it lists. Both values come from attributes through lazy values built in
 * initializeCustomFieldsAndValidate, and each falls back to a Topic default when its attribute is
 * absent.
 */
package nebula.core.content.article.tags;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.LazyValue;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowStructure extends ModelTagElement {
  public @NonNls static final String SHOW_STRUCTURE = "show-structure";

  private LazyValue<Set<String>> namesForToc;

  private LazyValue<Integer> depth;


  public ShowStructure(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  @Override
  protected void initializeCustomFieldsAndValidate() {
    super.initializeCustomFieldsAndValidate();

    depth = LazyValue.create(() -> {
      String strDepth = getProperty("depth");
      // A blank depth is treated as absent and gives Topic.DEFAULT_TOC_DEPTH without an error.
      if (!StringUtil.isEmptyOrSpaces(strDepth)) {
        try {
          int ownDepth = Integer.parseInt(strDepth);
          // Depths above 3 record TOC003 but are still returned, so depth="5" yields 5; zero and
          // negative numbers pass with no check.
          if (ownDepth > 3) {
            addError(RuntimeProblem.fromTemplate(ProblemId.TableOfContents.TOC003, this));
          }
          return ownDepth;
        } catch (NumberFormatException e) {
          // Non-numeric text such as "two" records TOC013 and falls through to the default depth.
          addError(RuntimeProblem.fromTemplate(ProblemId.TableOfContents.TOC013, this));
        }
      }
      return Topic.DEFAULT_TOC_DEPTH;
    });

    namesForToc = LazyValue.create(
      () -> Optional.ofNullable(getProperty("for"))
        .map(s -> "none".equals(s) ? Collections.<String>emptySet() : Utils.splitToNameSet(s, Utils.LIST_SEPARATOR_DEFAULT))
        .orElse(Topic.DEFAULT_ITEMS_FOR_TOC)
    );
  }

  public int getDepth() {
    return depth.getValue();
  }

  public @NotNull Set<String> getNamesForToc() {
    return namesForToc.getValue();
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitShowStructure(this);
  }
}
