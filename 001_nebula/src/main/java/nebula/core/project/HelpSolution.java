/*
 * Models a documentation project as a set of help modules, each found under the project root and
 * indexed by module name, and answers lookups for modules, articles, images and products by
 * scanning those modules. create() must run before lookups return anything: it finds module roots,
 * reads each root's descriptor, rejects pairs of modules that depend on each other, and then
 * builds one HelpModule per root. Articles opened from PSI files are cached under a "module/file"
 * key, and render templates are loaded once per build mode into a static map shared by every
 * instance. Each instance is registered with a parent Disposable and records a creation stack
 * trace that dispose() removes.
 */
package nebula.core.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScopeBuilder;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.writerside.nebula.markdown.TransformedMarkdown;
import com.intellij.writerside.nebula.util.FileSystemUtilKt;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import nebula.core.cache.NebulaDataCache;
import nebula.core.cache.SupernovaDataCache;
import nebula.core.compiler.BuildModeInfo;
import nebula.core.compiler.CompilerUtil;
import nebula.core.config.product.ProductProfile;
import nebula.core.content.article.Article;
import nebula.core.exceptions.HelpSolutionCircularModuleDependenciesException;
import nebula.core.model.bare.HelpDescriptor;
import nebula.core.model.bare.ModuleNameAndDependencies;
import nebula.core.project.caches.NebulaCacheStorage;
import nebula.util.SdsUtil;
import nebula.util.TextUtils;
import nebula.util.Utils;
import nebula.util.WrapperUtil;

import org.apache.commons.compress.utils.FileNameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HelpSolution extends HelpSolutionComponent implements AutoCloseable {
    private static final Logger             LOG                   = Logger.getInstance(HelpSolution.class);
    /**
     * Shared by all instances and keyed by build mode id; each value maps a template's base file
     * name to its minified text. The concurrency level is set to the processor count.
     */
    private static final Map<String, Map<String, String>> TEMPLATES = new ConcurrentHashMap<>(64, 0.3f, Runtime.getRuntime()
        .availableProcessors());

    /**
     * Keyed by HelpModule.getName. It is filled by create() and emptied by forgetAllModules().
     * Because it is a HashMap, the iteration order used by the "first match" lookups below depends
     * on hashing, not on discovery order.
     */
    private final Map<String, HelpModule> helpModules = new HashMap<>();
    /**
     * Belongs to this instance despite the prefix, and dispose() disposes it.
     */
    private final SupernovaDataCache ourDataCache = new SupernovaDataCache();

    @NotNull
    private final Project project;

    private final VirtualFile root;

    private ProductProfile currentProduct;
    private HelpModule     currentProductModule;
    /**
     * Keyed by getArticleKeyForFileInModule. Only findOrCreateArticleForFile adds entries, and
     * only dispose() clears them; create() leaves them in place.
     */
    private final Map<String, Article> myArticles = new HashMap<>();
    private final int myInstanceId;
    /**
     * Maps each live instance id to an Exception that captures the stack at construction. An entry
     * stays until dispose() removes it, so the entries left are the instances not yet disposed.
     */
    private static final HashMap<Integer, Exception> ourTraces = new HashMap<>(100);
    /**
     * Incremented before use, so the first instance gets id 1.
     */
    private static final AtomicInteger myNextId = new AtomicInteger(0);

    /**
     * @deprecated use {@link #createNewInstance(Project, Disposable)} instead
     */
    @Deprecated
    protected HelpSolution(@NotNull Project project, @NotNull VirtualFile root) {
        // Uses the project as the parent Disposable, so this instance lives until the project is
        // disposed.
        this(project, root, project);
    }

    protected HelpSolution(@NotNull Project project, @NotNull VirtualFile root, @NotNull Disposable parent) {
        // Registration comes first so that disposing the parent also disposes this instance and,
        // through dispose(), its modules.
        Disposer.register(parent, this);
        this.project = project;
        this.root = root;

        // The id ties this instance to its entry in ourTraces and is released in dispose().
        myInstanceId = onInstanceCreated();

        if (LOG.isDebugEnabled()) {
            LOG.debug(this + ": <init>");
        }
    }

    @Override
    public String toString() {
        // Includes the instance id so that debug lines for construction and disposal can be
        // matched to one instance.
        return "HelpSolution:@" + Utils.$$(this) + ":" + super.toString() + "[id=" + myInstanceId + "]";
    }

    @NotNull
    @Override
    public VirtualFile getRoot() {
        return root;
    }

    @NotNull
    public static HelpSolution createNewInstance(@NotNull Project project, @NotNull Disposable parent) {
        // A project without a resolvable root cannot host modules, so this fails fast instead of
        // creating an instance with a null root.
        VirtualFile root = FileSystemUtilKt.findProjectRoot(project);
        if (root == null) {
            throw new IllegalStateException(
                "Project root not found: Unable to get a virtual file for the project root. Maybe the project is not on the specified path?");
        }
        return createNewInstance(project, root, parent);
    }

    /**
     * @deprecated use {@link #createNewInstance(Project, Disposable)} instead
     */
    @Deprecated
    @NotNull
    public static HelpSolution createNewInstance(@NotNull Project project) {
        // Same as the two-argument form, with the project acting as the parent Disposable.
        return createNewInstance(project, project);
    }

    @NotNull
    public static HelpSolution createNewInstance(@NotNull Project project,
                                                 @NotNull VirtualFile root,
                                                 @NotNull Disposable parent) {
        return new HelpSolution(project, root, parent);
    }

    /**
     * @deprecated use {@link #createNewInstance(Project, VirtualFile, Disposable)} instead
     */
    @Deprecated
    @NotNull
    public static HelpSolution createNewInstance(@NotNull Project project, @NotNull VirtualFile root) {
        // Binds the instance's lifetime to the project.
        return createNewInstance(project, root, project);
    }

    @Nullable
    public Article findOrCreateArticleForFile(@NotNull PsiFile file) {
        // The Article wraps the original file, so a PSI copy and its source map to the same
        // Article.
        PsiFile original = file.getOriginalFile();
        if (original instanceof XmlFile) {
            XmlTag rootTag = ((XmlFile) original).getRootTag();
            // An XML file counts as a topic only when its root tag is named "topic" and declares
            // at least one namespace itself; files that are not XML skip this check.
            if (rootTag == null || !"topic".equals(rootTag.getName()) || rootTag.getLocalNamespaceDeclarations().isEmpty()) {
                //not a topic file
                return null;
            }
        }
        HelpModule module = getModuleForFile(file);
        if (module == null) {
            return null; //todo log
        }
        // The key uses only the file name, so two files with the same name in one module share one
        // Article. For example, module "docs" and file "intro.topic" give the key
        // "docs/intro.topic", and computeIfAbsent keeps the first Article created for it.
        String key = getArticleKeyForFileInModule(module.getName(), file.getName());
        return myArticles.computeIfAbsent(key, (k) -> new Article(module, original));
    }

    @Nullable
    public Article findExistingArticle(@NotNull String moduleName, @NotNull String fileName) {
        String key = getArticleKeyForFileInModule(moduleName, fileName);
        return myArticles.get(key);
    }

    @Nullable
    public Article findArticle(@NotNull String moduleName, @NotNull String fileName) {
        // Checks the cache first and otherwise delegates to the named module, without adding the
        // result to the cache.
        Article existingArticle = findExistingArticle(moduleName, fileName);
        if (existingArticle != null) {
            return existingArticle;
        }
        HelpModule module = getHelpModuleByName(moduleName);
        return module == null ? null : module.findArticle(fileName);
    }

    @NotNull
    private static String getArticleKeyForFileInModule(@NotNull String moduleName, @NotNull String fileName) {
        // Builds the key from the module name, a slash and the file name, for example
        // "guide/start.md" → key "guide/start.md".
        return moduleName + "/" + fileName;
    }

    @Nullable
    public HelpModule fromPsiElement(@Nullable PsiElement element) {
        if (element == null) {
            return null;
        }
        // Resolves the containing file under a read action, as PSI access requires, and maps its
        // original file to a module.
        return Utils.readActionIfNeeded(() -> {
            PsiFile file = element.getContainingFile().getOriginalFile();
            return getModuleForFile(file);
        });
    }

    @NotNull
    public NebulaDataCache getDataCache() {
        return ourDataCache;
    }

    @NotNull
    public Map<String, String> getVelocityTemplates(BuildModeInfo forMode) {
        // Runs the loader only for a mode id not yet in TEMPLATES. If an IOException or
        // URISyntaxException occurs, it is logged and whatever was collected is still stored and
        // returned, so later calls for that mode reuse that result without reading again.
        return TEMPLATES.computeIfAbsent(forMode.getId(), (modeId) -> {
            Map<String, String> result = new HashMap<>();
            FileSystem fs = null;
            try {
                var prefix = "renderTemplates/" + forMode.getId();
                URI res = CompilerUtil.resourceUrl(this.getClass(), prefix);
                if (res == null) {
                    throw new IllegalStateException("Could not get templates URI: " + prefix);
                }

                String uriString = res.toString();
                Path pathToWalk;
                // A "!" marks a resource inside an archive, for example
                // "jar:file:/a/app.jar!/renderTemplates/web". The part before it opens a zip file
                // system, and the part after it, "/renderTemplates/web", is the directory walked
                // inside that archive.
                if (uriString.contains("!")) {
                    final String[] uriParts = uriString.split("!");
                    // The archive file system stays open until the finally block below, after the
                    // terminal forEach has read every template.
                    fs = FileSystems.newFileSystem(URI.create(uriParts[0]), Map.of("create", "true"));
                    pathToWalk = fs.getPath(uriParts[1]);
                } else {
                    pathToWalk = Paths.get(res);
                }

                // Walks every subdirectory and reads only regular files. Each file is stored under
                // its name without extension, so two files with the same base name replace each
                // other and the one visited later remains.
                Files.walk(pathToWalk).filter(p -> !Files.isDirectory(p))
                    .forEach(WrapperUtil.wrapperThrowerConsumer(source -> {
                        final var templateFileName = FileNameUtils.getBaseName(source.getFileName().toString());
                        // Minifies in sequence: line breaks become spaces, runs of whitespace
                        // collapse to one space, and whitespace between a tag end and a following
                        // tag or ${ is dropped, as is whitespace between } and <. For example,
                        // "<p>\n  ${x}\n</p>" becomes "<p> ${x} </p>" and then "<p>${x}</p>".
                        final var minifiedTemplate = TextUtils.ReplaceAll
                            .in(Files.readString(source, StandardCharsets.UTF_8)
                                .strip())
                            .what("[\\r\\n]")
                            .with(" ").perform()
                            .what("\\s+")
                            .with(" ").perform()
                            .what(">\\s+<")
                            .with("><").perform()
                            .what(">\\s+\\$\\{")
                            .with(">\\$\\{").perform()
                            .what("}\\s+<")
                            .with("\\}<").perform()
                            .toString();

                        result.put(templateFileName, minifiedTemplate);
                    }));
            } catch (IOException | URISyntaxException e) {
                // The error is logged instead of thrown, so callers always receive a map, which
                // may be empty.
                LOG.error(e);
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return result;
        });
    }

    private void forgetAllModules() {
        // Copies the modules and clears the map before disposing them, so no lookup during
        // disposal can return a module that is being disposed.
        List<HelpModule> modules = new ArrayList<>(helpModules.values());
        helpModules.clear();
        for (HelpModule next : modules) {
            Disposer.dispose(next);
        }
    }

    @NotNull
    public List<HelpModule> getHelpModules() {
        // Returns an unmodifiable snapshot, so callers can iterate while create() or dispose()
        // replaces the map.
        return List.copyOf(helpModules.values());
    }

    @NotNull
    public Project getBaseComponent() {
        return project;
    }

    @NotNull
    @Override
    public String getName() {
        return project.getName();
    }

    @Nullable
    public HelpModule getModuleForFile(@Nullable VirtualFile file) {
        // Logs the misuse but goes on with the lookup; after dispose() the map is empty, so the
        // result is null.
        if (isDisposed()) //todo remove after (isDisposed() analysis finished)
        {
            LOG.error("getModuleForFile() called for a disposed HelpSolution: " + this);
        }
        if (file == null) {
            return null;
        }

        // With a non-strict ancestor check, a module root matches itself as well as anything below
        // it. If module roots are nested, the result is the first match in map iteration order.
        for (HelpModule module : helpModules.values()) {
            if (VfsUtil.isAncestor(module.getRoot(), file, false)) {
                return module;
            }
        }
        return null;
    }

    @Nullable
    public HelpModule getModuleForFile(@Nullable PsiFile file) {
        if (file == null) {
            return null;
        }
        // A transformed Markdown PSI file is resolved back to its source Markdown file. When the
        // PSI file has no virtual file of its own, the view provider's virtual file is used
        // instead.
        PsiFile originalFile = TransformedMarkdown.findOriginalMarkdownFile(file);
        var psiFileToUse = Optional.ofNullable(originalFile).orElse(file);
        return getModuleForFile(psiFileToUse.getVirtualFile() == null
                                ? psiFileToUse.getViewProvider().getVirtualFile()
                                : psiFileToUse.getVirtualFile());
    }

    @Nullable
    public HelpModule getModuleForFile(@Nullable String file) {
        if (file == null) {
            return null;
        }
        for (HelpModule module : helpModules.values()) {
            // Asks each module to resolve the path only within its own root and returns the first
            // module that finds it.
            if (module.findFile(file, PathRequirement.of(module.getRoot())) != null) {
                return module;
            }
        }
        return null;
    }

    @NotNull
    private Set<VirtualFile> findHelpModulesRoots() {
        debug("findHelpModulesRoots: " + project);

        List<VirtualFile> excludedRoots = getExcludedRoots();

        debug("excluded roots: " + excludedRoots);

        return HelpSolutionKt.findHelpModuleRoots(root, excludedRoots);
    }

    public void create() throws HelpSolutionCircularModuleDependenciesException, IOException {
        // Makes create() repeatable: modules from an earlier call are disposed before the new scan
        // starts.
        if (!helpModules.isEmpty()) {
            forgetAllModules();
        }

        Set<VirtualFile> helpModulesRoots = findHelpModulesRoots();
        Map<String, HelpDescriptor> moduleDescriptors = new HashMap();

        for (VirtualFile moduleRoot : helpModulesRoots) {
            // A root with both files is read from writerside.cfg; project.ihp is read only when
            // writerside.cfg is absent.
            VirtualFile nextModuleFile = moduleRoot.findChild("writerside.cfg");
            if (nextModuleFile == null) {
                nextModuleFile = moduleRoot.findChild("project.ihp");
            }

            if (nextModuleFile != null) {
                // A root whose descriptor cannot be parsed, or that has no descriptor file, is
                // only logged. It is left out of the dependency check but still becomes a
                // HelpModule below, because modules are built from the roots, not from the
                // descriptors.
                HelpDescriptor nextDescriptor = SdsUtil.readObject(nextModuleFile,
                    HelpDescriptor.class,
                    SdsUtil.DataType.XML);
                if (nextDescriptor != null) {
                    // Descriptors are keyed by module name (the root directory name when none is
                    // declared), as HelpModule.getName is, and dependency names are looked up
                    // against these keys.
                    ModuleNameAndDependencies declared = nextDescriptor.getModule();
                    moduleDescriptors.put(declared != null && declared.getName() != null ? declared.getName() : moduleRoot.getName(), nextDescriptor);
                } else {
                    LOG.error("Unexpected: cannot parse module file at " + nextModuleFile);
                }
            } else {
                LOG.error("Unexpected: invalid module root suggested at " + moduleRoot);
            }
        }
        if (LOG.isDebugEnabled()) {
            debug("moduleDescriptors: " + moduleDescriptors);
        }

        //check for circular dependencies
        List<Pair<String, String>> circular = new ArrayList<>();
        // Stores each detected pair together with its reverse, so a mutual dependency found from
        // both sides is reported once. Only direct two-module cycles are checked. For example, if
        // A depends on B and B depends on A, visiting A records (B, A), and visiting B finds (A,
        // B) already present. A module listing itself produces a pair equal to its reverse, so the
        // second add returns false and it is not recorded.
        Set<Pair<String, String>> checked = new HashSet<>();

        for (HelpDescriptor descriptor : moduleDescriptors.values()) {
            ModuleNameAndDependencies thisModule = descriptor.getModule();
            if (thisModule == null) {
                continue;
            }
            Set<String> dependencies = thisModule.getDependencyNames();
            for (String dependency : dependencies) {
                HelpDescriptor depDescriptor = moduleDescriptors.get(dependency);
                ModuleNameAndDependencies depModule = depDescriptor == null ? null : depDescriptor.getModule();
                if (depModule != null && depModule.getDependencyNames().contains(thisModule.getName())) {
                    Pair<String, String> p = new Pair(dependency, thisModule.getName());
                    if (checked.add(p) && checked.add(new Pair(p.second, p.first))) {
                        circular.add(p);
                    }
                }
            }
        }

        if (!circular.isEmpty()) {
            // Thrown before any module is built, so after this failure helpModules is empty.
            throw new HelpSolutionCircularModuleDependenciesException(circular);
        }
        //end check for circular dependencies

        if (LOG.isDebugEnabled()) {
            debug("helpModulesRoots: " + helpModulesRoots);
        }
        // Each discovered root becomes a module keyed by name. When two share a name, the merge
        // function keeps the later one, m2, after logging both.
        helpModules.putAll(helpModulesRoots.stream()
            .map(file -> new HelpModule(file, this))
            .collect(Collectors.toMap(
                HelpModule::getName,
                helpModule -> helpModule,
                (m1, m2) -> {
                    LOG.warn(
                        "Found 2 modules with the same name: " + m1.toDebugString() + " vs " + m2.toDebugString() + ", first will be ignored");
                    return m2;
                }
            )));

        if (LOG.isDebugEnabled()) {
            debug("helpModules: " + helpModules);
        }
        //todo make order of modules
    }

    /**
     * Synchronized because ourTraces is a plain HashMap shared by all instances. The Exception is
     * created but never thrown; it only records where the instance was constructed. Every tenth id
     * logs the map size at debug level.
     */
    private static int onInstanceCreated() {
        //noinspection ThrowableNotThrown
        synchronized (ourTraces) {
            Exception trace = new Exception();
            int id = myNextId.incrementAndGet();
            ourTraces.put(id, trace);
            if (LOG.isDebugEnabled() && id % 10 == 0) {
                LOG.debug("Total traces size: " + ourTraces.size());
            }
            return id;
        }
    }

    private static void onInstanceRemoved(int id) {
        //noinspection ThrowableNotThrown
        synchronized (ourTraces) {
            // The check runs only with assertions enabled; the removal happens either way.
            assert ourTraces.containsKey(id) : "ID is lost: " + id;
            ourTraces.remove(id);
        }
    }

    @Override
    public void dispose() {
        if (LOG.isDebugEnabled()) {
            LOG.debug(this + " about to dispose");
        }

        // Disposes modules and clears per-instance state first, then the data cache and the
        // superclass. The trace entry is removed last, so it remains while disposal is still
        // running.
        forgetAllModules();
        myArticles.clear();
        currentProduct = null;
        currentProductModule = null;
        ourDataCache.dispose();
        super.dispose();

        onInstanceRemoved(myInstanceId);
    }

    @NotNull
    @Override
    public List<ProductProfile> productList() {
        // Collects products from every module into a new list each time it is called, in map
        // iteration order.
        return helpModules.values()
            .stream()
            .flatMap(helpModule -> helpModule.productList()
                .stream())
            .collect(Collectors.toList());
    }

    @Nullable
    public HelpModule getHelpModuleByName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        return helpModules.get(name);
    }

    @NotNull
    @Override
    public GlobalSearchScope getSearchScope() {
        return ProjectScopeBuilder.getInstance(project).buildContentScope();
    }

    @NotNull
    public HelpSolution getSolution() {
        return this;
    }

    @Nullable
    public ProductProfile getCurrentProduct() {
        return currentProduct;
    }

    public void setCurrentProduct(@NotNull String productId) {
        setCurrentProduct(getProductById(productId));
    }

    public void setCurrentProduct(@Nullable ProductProfile currentProduct) {
        // A null argument leaves the selection unchanged, so setting an unknown id through
        // setCurrentProduct(String) is ignored rather than clearing it. Re-selecting an equal
        // product does nothing.
        if (currentProduct == null || currentProduct.equals(this.currentProduct)) {
            return;
        }
        this.currentProduct = currentProduct;
        // The current module always comes from the selected product, so the two fields change
        // together.
        currentProductModule = currentProduct.getHelpModule();
    }

    @Nullable
    public HelpModule getCurrentProductModule() {
        return currentProductModule;
    }

    @Nullable
    public Article findArticle(@Nullable String fileName) {
        if (fileName == null) {
            return null;
        }
        // Searches the snapshot and returns the first module's match, in map iteration order.
        for (HelpModule module : getHelpModules()) {
            Article result = module.findArticle(fileName);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Nullable
    public PsiFile findImage(@Nullable VirtualFile file) {
        if (file == null) {
            return null;
        }
        // Only the file name is used, so an image with the same name in another module or
        // directory can be returned.
        return findImage(file.getName());
    }

    @Nullable
    public PsiFile findImage(@Nullable String fileName) {
        if (fileName == null) {
            return null;
        }
        for (HelpModule module : getHelpModules()) {
            PsiFile result = module.findImage(fileName);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public ProductProfile getProductById(@Nullable String id) {
        if (id == null) {
            return null;
        }
        // Rebuilds productList() and scans it linearly, returning the first product whose id
        // matches.
        for (ProductProfile product : productList()) {
            if (id.equals(product.getId())) {
                return product;
            }
        }
        return null;
    }

    @NotNull
    @Override
    public Project getIdeaProject() {
        return getBaseComponent();
    }

    @Override
    public boolean isValid() {
        // True when at least one module is valid; with no modules, the result is false.
        return ContainerUtil.exists(helpModules.values(), HelpModule::isValid);
    }

    @Nullable
    public ProductProfile getDefaultProduct() {
        // "First" here follows HashMap iteration order, so the default product is the first
        // product of whichever module the map yields first.
        List<HelpModule> helpModuleList = getHelpModules();
        if (!helpModuleList.isEmpty()) {
            HelpModule firstModule = helpModuleList.get(0);
            if (firstModule != null) {
                List<ProductProfile> products = firstModule.productList();
                if (!products.isEmpty()) {
                    return products.get(0);
                }
            }
        }
        return null;
    }

    @NotNull
    public NebulaCacheStorage getCacheStorage() {
        // Looked up from the project on each call instead of being held by this instance.
        return NebulaCacheStorage.getInstance(project);
    }

    @Override
    public void close() throws Exception {
        // Disposes through Disposer so that try-with-resources runs the same path as parent
        // disposal, including dispose().
        Disposer.dispose(this);
    }
}
