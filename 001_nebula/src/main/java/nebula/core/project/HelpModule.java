/*
 * Represents one help module rooted at a directory and owned by a HelpSolution. The constructor
 * creates one model owner for each configuration and content model, handing each this module. It
 * then indexes images by file name and registers the module for disposal with the solution. Most
 * lookups read the module descriptor held by the IhpModelOwner: folder sets, products, the name
 * and isValid. When the descriptor is absent, these give empty results, null or the directory
 * name.
 */
package nebula.core.project;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.writerside.nebula.project.labels.LabelsModelOwner;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import nebula.core.config.buildprofiles.BuildProfiles;
import nebula.core.config.buildscript.BuildScript;
import nebula.core.config.descriptor.Ihp;
import nebula.core.config.descriptor.IhpModelOwner;
import nebula.core.config.descriptor.SourceDescriptor;
import nebula.core.config.platforms.PlatformsModelOwner;
import nebula.core.config.product.ProductProfile;
import nebula.core.config.product.ProductProfileModelOwner;
import nebula.core.config.redirects.RedirectRules;
import nebula.core.config.resources.ResourcesModelOwner;
import nebula.core.config.variables.VariablesModelOwner;
import nebula.core.content.article.Article;
import nebula.core.content.categories.CategoriesModelOwner;
import nebula.core.content.glossary.GlossaryModelOwner;
import nebula.core.content.ignore.IgnoreCapsModelOwner;
import nebula.core.content.properties.PropMapModelOwner;
import nebula.core.model.ModelRootOwner;
import nebula.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a help project at the content root.
 */
public class HelpModule extends HelpSolutionComponent {
  @NonNls
  public static final String IMAGES_DIR = "images";
  @NonNls
  public static final String RESOURCES_DIR = "resources";
  @NonNls
  public static final String TOPICS_DIR = "topics";

  @NonNls
  public static final String PLATFORMS_XML = "platforms.xml";
  @NonNls
  public static final String REDIRECTION_RULES_XML = "redirection-rules.xml";
  @NonNls
  public static final String DEFAULT_BUILD_CONFIGURATION_FOLDER = "cfg";

  private final HelpSolution solution;
  private final PlatformsModelOwner platforms;
  private final VirtualFile root;
  private final GlossaryModelOwner glossaryModelOwner;
  private final IgnoreCapsModelOwner ignoreCapsList;
  private final CategoriesModelOwner categoriesModelOwner;
  private final ResourcesModelOwner resourcesModelOwner;
  private final IhpModelOwner ihpModelOwner;
  private final VariablesModelOwner variablesModelOwner;
  private final BuildScript buildScript;
  private final RedirectRules redirects;
  private final BuildProfiles buildProfiles;
  private final PropMapModelOwner propMapModelOwner;
  private final Map<String, VirtualFile> images = new HashMap<>();
  private final LabelsModelOwner labels;

  protected HelpModule(@NotNull VirtualFile root, @NotNull HelpSolution solution) {
    this.solution = solution;
    this.root = root;
    ihpModelOwner = new IhpModelOwner(this);
    platforms = new PlatformsModelOwner(this);
    glossaryModelOwner = new GlossaryModelOwner(this);
    ignoreCapsList = new IgnoreCapsModelOwner(this);
    categoriesModelOwner = new CategoriesModelOwner(this);
    resourcesModelOwner = new ResourcesModelOwner(this);
    variablesModelOwner = new VariablesModelOwner(this);
    buildScript = new BuildScript(this);
    redirects = new RedirectRules(this);
    buildProfiles = new BuildProfiles(this);
    propMapModelOwner = new PropMapModelOwner(this);
    labels = new LabelsModelOwner(this);

    // populate images
    findFiles(null, true, getImagesFolder()).forEach(f -> images.put(f.getName(), f));

    // Ties this module's disposal to the solution, so disposing the solution also disposes the
    // module.
    Disposer.register(solution, this);
  }

  @Override
  @NotNull
  public VirtualFile getRoot() {
    return root;
  }

  @Nullable
  public Ihp getDescriptor() {
    return ihpModelOwner.getRoot();
  }

  @NotNull
  public IhpModelOwner getDescriptorOwner() {
    return ihpModelOwner;
  }

  @NotNull
  public Map<String, ModelRootOwner.InterpolationVariable> getVariables(@Nullable String productId) {
    var variablesRoot = variablesModelOwner.getRoot(productId);
    if (variablesRoot != null) {
      var myVariables = variablesRoot.getVariables();
      getDescriptor().getDependsOnModules().forEach(m -> m.getVariables(productId).forEach(myVariables::putIfAbsent));
      return myVariables;
    } else {
      return new HashMap<>();
    }
  }

  @NotNull
  public PlatformsModelOwner getPlatforms() {
    return platforms;
  }

  @NotNull
  public BuildScript buildScripts() {
    return buildScript;
  }

  @NotNull
  public BuildProfiles getBuildProfiles() {
    return buildProfiles;
  }

  @Override
  public boolean isValid() {
    return getDescriptor() != null;
  }

  @NotNull
  public Set<PathRequirement> getImagesFolder() {
    var descriptor = getDescriptor();
    return descriptor == null ? Collections.emptySet() : pathRequirements(descriptor.getImages());
  }

  @NotNull
  public Set<PathRequirement> getResourcesFolder() {
    // Always the fixed resources child of the root, not a folder listed in the descriptor.
    var resources = getRoot().findChild(RESOURCES_DIR);
    if (resources == null) {
      return Collections.emptySet();
    }
    return Set.of(PathRequirement.of(resources));
  }

  @NotNull
  private <R extends SourceDescriptor> Set<PathRequirement> pathRequirements(@Nullable Collection<R> descriptors) {
    if (descriptors == null) {
      return Collections.emptySet();
    }

    // Maps each source entry to a folder requirement. A src of "." means the root itself, marked
    // flat. A null src is dropped. Any other src is looked up as a direct child of the root.
    // Results go into a Set, so repeats are merged by equality.
    return descriptors.stream().filter(Objects::nonNull).map(tf -> {
      String src = tf.getSrc();
      return ".".equals(src) ? PathRequirement.of(getRoot()).flat() : src == null ? null : PathRequirement.of(getRoot().findChild(src));
    }).filter(Objects::nonNull).collect(Collectors.toSet());
  }

  @NotNull
  public Set<PathRequirement> getTopicsFolder() {
    var descriptor = getDescriptor();
    return descriptor == null ? Collections.emptySet() : pathRequirements(descriptor.getTopics());
  }

  @NotNull
  public Set<PathRequirement> getSnippetsFolder() {
    var descriptor = getDescriptor();
    // When getSnippets returns null, the singleton holds null, which the nonNull filter drops, so
    // the result is empty.
    return descriptor == null ? Collections.emptySet() : pathRequirements(Collections.singleton(descriptor.getSnippets()));
  }

  @NotNull
  public HelpSolution getSolution() {
    return solution;
  }

  @NotNull
  public ResourcesModelOwner getResources() {
    return resourcesModelOwner;
  }

  @NotNull
  public CategoriesModelOwner getCategoriesOwner() {
    return categoriesModelOwner;
  }

  @Override
  @NotNull
  public List<ProductProfile> productList() {
    var descriptor = getDescriptor();
    // Resolves each product reference to its ProductProfileModelOwner, then to that owner's root
    // profile, and drops entries that are null at either step.
    return descriptor == null ? Collections.emptyList() :
      descriptor.getProducts().stream()
        .map(p -> p.getProductProfile(ProductProfileModelOwner.class))
        .filter(Objects::nonNull).map(ProductProfileModelOwner::getRoot)
        .filter(Objects::nonNull).collect(Collectors.toList());
  }

  @Override
  @Nullable
  public ProductProfile getProductById(@Nullable String id) {
    if (id == null) {
      return null;
    }
    // Rebuilds productList on each call and returns the first profile whose id matches.
    for (var profile : productList()) {
      if (profile != null && id.equals(profile.getId())) {
        return profile;
      }
    }
    return null;
  }

  @Nullable
  public ProductProfile getProductByFilename(@Nullable String filename) {
    if (filename == null) {
      return null;
    }
    for (var profile : productList()) {
      if (profile != null) {
        String filenameOfProduct = profile.getOwner().getContainerFile().getName();
        // Compares names with the extension removed, so "guide.xml" matches a product stored in
        // "guide.tree".
        if (FilenameUtils.removeExtension(filename).equals(FilenameUtils.removeExtension(filenameOfProduct))) {
          return profile;
        }
      }
    }
    return null;
  }

  @Nullable
  public RedirectRules getRedirects() {
    return redirects;
  }

  @NotNull
  @Override
  public Project getIdeaProject() {
    return this.getSolution().getBaseComponent();
  }

  @NotNull
  @Override
  public String getName() {
    // Uses the module name from the descriptor, or the root directory name when there is no
    // descriptor.
    return Optional.ofNullable(getDescriptor()).map(Ihp::getModuleName).orElse(root.getName());
  }

  @Override
  public void dispose() {
    super.dispose();
  }

  @NotNull
  @Override
  public GlobalSearchScope getSearchScope() {
    return new NebulaSearchScope(getRoot());
  }

  @Nullable
  public PsiFile findImage(@Nullable String name) {
    var image = findImageVirtualFile(name);
    return image == null ? null : psiFileFromVirtual(image);
  }

  @Nullable
  public VirtualFile findImageVirtualFile(@Nullable String name) {
    @Nullable VirtualFile virtualFile = images.get(name);
    // Entries come from the image map; a file that has since become invalid, for example by
    // deletion, yields null instead.
    return virtualFile != null && virtualFile.isValid() ? virtualFile : null;
  }

  @Nullable
  public Article findArticle(@Nullable @NonNls String name) {
    if (name == null) {
      return null;
    }
    // Searches only the folders listed as topics in the descriptor.
    var article = findFile(name, getTopicsFolder());
    return article == null ? null : Article.getInstance(solution, psiFileFromVirtual(article));
  }

  @Nullable
  public GlossaryModelOwner getGlossary() {
    return glossaryModelOwner;
  }

  @Nullable
  public IgnoreCapsModelOwner getIgnoreCapsList() {
    return ignoreCapsList;
  }

  @Nullable
  public PropMapModelOwner getPropMapOwner() {
    return propMapModelOwner;
  }

  @NotNull
  public String getLocation() {
    return root.getPath();
  }

  public String toDebugString() {
    return getClass().getSimpleName() + Utils.$$(this) + ": name: " + getName() + ", root: " + getRoot() + ": " + super.toString();
  }

  @NotNull
  public LabelsModelOwner getLabels() {
    return labels;
  }

}
