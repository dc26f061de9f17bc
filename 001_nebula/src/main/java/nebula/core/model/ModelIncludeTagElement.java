/*
 * Builds the model children of an include tag by resolving a source owner, its root, the included
 * element and that element's XML tag, then creating a fresh model element for that tag under this
 * include. createIncludedChildren stops at the first lookup that fails and returns an empty list,
 * reporting a problem on the current root unless the tag's "nullable" property is "true". An
 * included tag that is already the base of an ancestor is treated as a recursive include. Elements
 * named in UNWRAP_ELEMENTS are replaced by their children, and an include that resolves to another
 * include is rejected.
 */
package nebula.core.model;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nebula.core.compiler.ProblemId;
import nebula.core.compiler.RuntimeProblem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A model element representing an include tag
 */
public class ModelIncludeTagElement extends ModelTagElement {
  /**
   * Tag name that ModelRootOwner.createModelElement maps to this class before consulting any
   * additional element provider.
   */
  @NonNls public static final String INCLUDE = "include";
  @NonNls public static final String ELEMENT_ID = "element-id";
  /**
   * Attribute naming an explicit origin module, read by ModelRootOwner when collecting origin
   * modules.
   */
  @NonNls public static final String ORIGIN = "origin";
  @NonNls public static final String SNIPPET = "snippet";
  @NonNls public static final String FROM = "from";

  ModelIncludeTagElement(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  @NotNull
  public List<ModelTagElement> getInclusionPath() {
    // Prepends this include so the nearest include comes first, e.g. a parent path [A] becomes
    // [this, A]; the result is read-only.
    List<ModelTagElement> path = new ArrayList<>(super.getInclusionPath());
    path.add(0, this);
    return Collections.unmodifiableList(path);
  }

  @Override
  @NotNull protected List<ModelBaseElement> getProcessedChildren() {
    boolean letsThrow = true;
    if (letsThrow) {
      throw new IllegalStateException("This method should not be called for include in WRS, source inclusion should now call createIncludedChildren");
    }
    return Collections.emptyList();
  }

  @NotNull
  protected List<ModelBaseElement> createIncludedChildren() {
    XmlTag currentXmlTag = getBaseElement();

    ModelTagElement currentRoot = owner.getRoot(product);
    String includedSourceFileId = owner.getIncludeSourceKey(currentXmlTag);

    // A missing property or any value other than exactly "true" keeps problems reported; "true"
    // turns every failure below except REF014 into a silent empty result.
    boolean nonNullable = !"true".equals(getProperty("nullable"));

    ModelRootOwner<?> includedSourceRootOwner = owner.getIncludeSource(currentXmlTag);
    if(includedSourceRootOwner == null){
      addError(nonNullable, ProblemId.Reference.REF009, this, currentRoot, includedSourceFileId);
      return List.of();
    }
    ModelTagElement includedSourceRoot = includedSourceRootOwner.getRoot(product);
    if(includedSourceRoot == null){
      addError(nonNullable, ProblemId.Markup.MRK027,this, currentRoot, includedSourceFileId);
      return List.of();
    }
    String rawElementId = includedSourceRootOwner.getIncludeElementKey(currentXmlTag);
    // Interpolation problems in the element id are reported on the current root, not on this
    // include.
    String includedElementId = interpolateString(rawElementId).unwrapErrors(currentRoot::addError);
    ModelTagElement includedElement = findIncludedElementById(includedSourceRoot, includedElementId);
    if(includedElement == null){
      addError(nonNullable, ProblemId.Reference.REF003,this, currentRoot, includedElementId, includedSourceFileId);
      return List.of();
    }
    XmlTag includedXmlTag = includedElement.getBaseElement();
    if(includedXmlTag == null){
      addError(nonNullable, ProblemId.Markup.MRK027,this, currentRoot, includedElementId, includedSourceFileId);
      return List.of();
    }
    // an ancestor already based on the included tag means a recursive include
    if(ContainerUtil.exists(getAncestors(), ancestorElement -> ((ModelTagElement)ancestorElement).getBaseElement() == includedXmlTag)){
      addError(nonNullable, ProblemId.Reference.REF013,this, currentRoot, includedElementId, includedSourceFileId);
      return List.of();
    }

    // Passing this include as parent places the new copy under the include rather than under its
    // parent in the source file.
    ModelTagElement addedSourceElement = (ModelTagElement) owner.createModelElement(includedXmlTag, this, product);
    return getFilteredUnwrappedElements(addedSourceElement, currentRoot, includedSourceFileId);
  }

  @NotNull
  private List<ModelBaseElement> getFilteredUnwrappedElements(ModelTagElement addedSourceElement, ModelTagElement currentRoot, String includedSourceFileId) {
    List<ModelBaseElement> result = new ArrayList<>();
    if(matchesFilter(addedSourceElement)){
      // The wrapper itself is dropped, so its children are lifted into this include and its errors
      // are copied to the current root to keep them visible.
      if(UNWRAP_ELEMENTS.contains(addedSourceElement.getElementName())){
        result.addAll(addedSourceElement.getChildren());
        addedSourceElement.getErrors().forEach(currentRoot::addError);
      }
      else if(addedSourceElement.getElementName().equals(INCLUDE)){
        // Always reported, regardless of "nullable", and nothing is added to the result.
        addError(true, ProblemId.Reference.REF014, this, currentRoot, addedSourceElement.getId(), includedSourceFileId);
      } else {
        result.add(addedSourceElement);
      }
    }
    return result;
  }

  @Nullable
  private static ModelTagElement findIncludedElementById(ModelTagElement includedSourceRoot, String includedElementId) {
    ModelTagElement includedElement = includedSourceRoot.getDeclaredElementById(includedElementId);
    if(includedElement == null){
      includedElement = includedSourceRoot.getDeclaredElementByIncludeId(includedElementId);
    }
    return includedElement;
  }

  /**
   * With isError false the problem is discarded; otherwise it is stored on errorHostTag, the
   * current root, while brokenElement is only used to build the message.
   */
  private static void addError(boolean isError, ProblemId problemId, @NotNull ModelBaseElement<?> brokenElement, ModelTagElement errorHostTag, String... arguments) {
    if(isError) {
      errorHostTag.addError(RuntimeProblem.fromTemplate(problemId, brokenElement, arguments));
    }
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitIncludeTagElement(this);
  }
}
