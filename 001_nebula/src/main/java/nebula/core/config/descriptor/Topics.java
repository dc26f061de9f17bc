package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a collection of topics or sources.
 */
public class Topics extends SourceDescriptor {
  /**
   * Used as the fixed value passed to SourceDescriptor, so every Topics instance carries this one
   * text whatever name it is given.
   */
  @NonNls public static final String TOPICS = "topics";
  /**
   * Holds the same text as TOPICS but is a separate constant, so changing one leaves the other as
   * it is.
   */
  public static final String DEFAULT = "topics";

  /**
   * Constructs a new Topics object.
   *
   * @param owner       The model root owner.
   * @param tocElement  The parent toc element.
   * @param name        The name of the topics.
   * @param baseElement The base XML tag.
   */
  public Topics(@NotNull ModelRootOwner owner,
                @Nullable ModelTagElement tocElement,
                @Nullable String name,
                @NotNull XmlTag baseElement) {
    // The last argument is always TOPICS, so the name parameter never changes this value.
    super(owner, tocElement, name, baseElement, TOPICS);
  }

  /**
   * Accepts the visitor for the topics.
   *
   * @param visitor The visitor to accept.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    // Routes to visitTopics so visitors can handle topic collections apart from other source
    // descriptors.
    visitor.visitTopics(this);
  }
}
