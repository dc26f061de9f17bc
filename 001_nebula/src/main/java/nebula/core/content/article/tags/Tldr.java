/*
 * Models a tldr block whose children are rendered one by one into a list of HTML fragments for a
 * microformat. Block output is kept as rendered, and inline output gets a paragraph wrapper with a
 * generated id.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import nebula.core.compiler.renderer.Renderer;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.model.RandomIdProvider;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Tldr extends ModelTagElement {

  @NonNls
  public static final String TLDR = "tldr";

  public Tldr(@NotNull ModelRootOwner owner,
              @Nullable ModelTagElement parent,
              @Nullable String product,
              @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  /**
   * Each child is rendered and trimmed, and blank results are skipped. Output starting with '<' is
   * kept as is. Anything else is wrapped in a paragraph with an id from RandomIdProvider, so a
   * text child rendering "Run it" becomes a p element around "Run it". Renderer exceptions
   * propagate to the caller.
   */
  public List<String> getMicroformatListWrappingInlineElements(@NotNull Renderer renderer) throws Exception {
    RandomIdProvider idProvider = RandomIdProvider.getInstance();
    List<String> microformatList = new ArrayList<>();
    for (ModelBaseElement child : getChildren()) {
      String contents = renderer.process(child).trim();
      if (contents.isEmpty()) {
        continue;
      }
      if (contents.startsWith("<")) {
        microformatList.add(contents);
      } else {
        // inline content is wrapped into a paragraph
        microformatList.add("<p id=\"" + idProvider.provideIdFor(child) + "\">" + contents + "</p>");
      }
    }
    return microformatList;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitTldr(this);
  }
}
