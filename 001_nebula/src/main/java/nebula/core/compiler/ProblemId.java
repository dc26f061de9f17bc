/*
 * Defines the catalogue of problem identifiers, each carrying a localized description, a message
 * template with numbered slots, a default severity, a category name and a locality flag. The
 * interface fixes the contract and the shared defaults, and eleven nested enums, one per problem
 * family, implement it with the same four final fields. Each enum constant resolves its
 * description and template through NebulaBundle once, when its enum class is initialized, while
 * getCategoryName asks the bundle again on every call. Shorter constructors fill unset parts with
 * an empty template, DEFAULT_SEVERITY or DEFAULT_IS_LOCAL and then delegate to the four-argument
 * constructor. uniqueName returns the constant's Java name, so renaming a constant changes the
 * identifier callers see.
 */
package nebula.core.compiler;

import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.NotNull;

public interface ProblemId {
    
    /**
     * Locality flag given to every constant that passes no boolean. It is a compile-time constant,
     * so its value is inlined wherever it is read.
     */
    boolean DEFAULT_IS_LOCAL = false;
    /**
     * Severity given to every constant that passes no SeverityLevel. For example, CDE001 passes
     * only a description and true, so it ends up as ERROR.
     */
    SeverityLevel DEFAULT_SEVERITY = SeverityLevel.ERROR;
    
    /**
     * Computed once, when the interface is first initialized. The literal text {0} is passed as
     * the bundle argument rather than a real value, so the stored template keeps a {0} slot for
     * the detail of each occurrence. MRK001 and MRK009 use it as their template.
     */
    String EXPECTED = NebulaBundle.message("problem.id.expected.0", "{0}");
    /**
     * Template with one slot between double quotes: when {0} is replaced by foo, the text reads
     * "foo" with the quotes kept. Many constants that report one offending value share it.
     */
    String QUOTED_SINGLE_VALUE = "\"{0}\"";
    
    /**
     * There are only two levels. Constants that name none get ERROR through DEFAULT_SEVERITY.
     */
    enum SeverityLevel {
        INFORMATION,
        ERROR
    }
    
    /**
     * Short summary of the problem. The shown enums return bundle text fixed when the constant was
     * built.
     */
    @NotNull
    String getDescription();
    
    /**
     * Pattern with numbered slots such as {0} and {1} for the details of one occurrence. The shown
     * enums return an empty string, not null, when a constant supplies none.
     */
    @NotNull
    String getMessageTemplate();
    
    /**
     * Returns the level fixed per constant at construction. The shown implementations never change
     * it afterwards, because the backing field is final.
     */
    @NotNull SeverityLevel getDefaultSeverity();
    
    /**
     * Display name of the problem family. The shown enums look it up in NebulaBundle on every call
     * instead of storing it.
     */
    @NotNull String getCategoryName();
    
    /**
     * Per-constant flag. It is false unless the constant passes true or uses the four-argument
     * constructor with true.
     */
    boolean isLocal();
    
    /**
     * The shown enums return the constant name, for example "MRK003". Results stay distinct across
     * families only because every family uses its own letter prefix, so a new constant must not
     * reuse another family's prefix and number.
     */
    @NotNull
    String uniqueName();
    
    /**
     * Has one constant and only two constructors: the full one and a (description, severity) form.
     * A new constant here therefore cannot pass a template or a locality flag without giving all
     * four arguments.
     */
    enum ApiDocError implements ProblemId {
        /**
         * Resolves to the two-argument constructor, so its template is empty, its severity is
         * INFORMATION and its locality flag is false.
         */
        API001(
                NebulaBundle.message("problem.is.api001.request.parameter.is.not.supported"),
                SeverityLevel.INFORMATION);
        
        /**
         * Bundle text looked up once, during enum class initialization. Every later call to
         * getDescription returns this same string.
         */
        @NotNull
        private final String description;
        /**
         * Empty string when the constant gave no template. It is never null, because the shortcut
         * constructors pass "".
         */
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        /**
         * Set only through the constructor. For API001 it comes from DEFAULT_IS_LOCAL, so it is
         * false.
         */
        private final boolean isLocal;
        
        ApiDocError(@NotNull String description,
                    @NotNull String messageTemplate,
                    @NotNull SeverityLevel defaultSeverity,
                    boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
        
        /**
         * Supplies "" for the template and DEFAULT_IS_LOCAL for the flag before delegating, so
         * getMessageTemplate stays non-null.
         */
        ApiDocError(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
        
        @Override
        public @NotNull String getDescription() {
            return description;
        }
        
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
        
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
        
        @Override
        public @NotNull String getCategoryName() {
            // The bundle is asked each time this is called, not once at class initialization the
            // way description and messageTemplate are.
            return NebulaBundle.message("problem.id.vis");
        }
        
        @Override
        public boolean isLocal() {
            return isLocal;
        }
        
        @Override
        public @NotNull String uniqueName() {
            // name() is the declared constant name, so this returns "API001".
            return name();
        }
    }
    
    /**
     * Problems related to code blocks
     */
    enum CodeBlock implements ProblemId {
        /**
         * Java resolves this to the (String, boolean) overload, giving an empty template, ERROR
         * severity and locality true.
         */
        CDE001(
                NebulaBundle.message("problem.id.cde001.the.compare.element.must.contain.exactly.two.code.blocks"),
                true),
        CDE002(
                NebulaBundle.message("problem.id.cde002.not.a.valid.line.number"),
                true),
        /**
         * The literal texts {0} and {1} are passed as bundle arguments, which leaves two numbered
         * slots in the stored template for the values of each occurrence. With a String template
         * and a boolean, this picks the (String, String, boolean) overload, so the severity is
         * ERROR.
         */
        CDE003(
                NebulaBundle.message("problem.id.cde003.no.such.line"),
                NebulaBundle.message("problem.id.cde003.description.not.in.range", "{0}", "{1}"),
                true),
        /**
         * Description, template and severity with no boolean select the (String, String,
         * SeverityLevel) overload, so the template is QUOTED_SINGLE_VALUE, the severity
         * INFORMATION and the locality false.
         */
        CDE004(
                NebulaBundle.message("problem.id.cde004.cannot.read.the.source"),
                QUOTED_SINGLE_VALUE,
                SeverityLevel.INFORMATION),
        /**
         * The (String, String) overload adds both defaults, ERROR and false, to the quoted
         * single-value template.
         */
        CDE005(
                NebulaBundle.message("problem.id.cde005.cannot.read.no.fallback"),
                QUOTED_SINGLE_VALUE),
        CDE006(
                NebulaBundle.message("problem.id.cde006.code.element.cannot.be.empty"),
                true),
        CDE007(
                NebulaBundle.message("problem.id.cde007.invalid.range.specification"),
                true),
        CDE008(
                NebulaBundle.message("problem.id.cde008.no.such.symbol"),
                true),
        CDE009(
                NebulaBundle.message("problem.id.cde009.symbol.and.range.cannot.coexist"),
                true),
        CDE010(
                NebulaBundle.message("problem.id.cde010.symbol.not.found"),
                true),
        CDE011(
                NebulaBundle.message("problem.id.cde011.code.sample.contains.errors"),
                NebulaBundle.message("problem.id.cde011.description.specified.language.0.errors.1", "{0}", "{1}"),
                true),
        /**
         * Calls the four-argument constructor directly. The stored values match what the (String,
         * String, boolean) overload would give, because DEFAULT_SEVERITY is ERROR.
         */
        CDE012(
                NebulaBundle.message("problem.id.cde012.lang.not.supported"),
                QUOTED_SINGLE_VALUE,
                DEFAULT_SEVERITY,
                true),
        CDE013(
                NebulaBundle.message("problem.id.cde013.lang.not.specified"),
                true),
        CDE014(
                NebulaBundle.message("problem.id.cde014.invalid.code.block.content"),
                true),
        CDE015(
                NebulaBundle.message("problem.id.cde015.unsupported.style.value.on.the.compare.element"),
                QUOTED_SINGLE_VALUE),
        CDE016(
                NebulaBundle.message("problem.id.cde016.unknown.language.is.specified.for.a.code.block"),
                QUOTED_SINGLE_VALUE),
        CDE017(
                NebulaBundle.message("problem.id.cde017.syntax"),
                QUOTED_SINGLE_VALUE),
        /**
         * Only a description, so the single-argument constructor supplies an empty template, ERROR
         * and false. The semicolon after this constant ends the list, so new constants go before
         * it.
         */
        CDE018(
                NebulaBundle.message("problem.id.cde018.uml.block.expected")
        );
    
    
        /**
         * Each of the four fields is final and assigned only in the four-argument constructor, so
         * a constant's data cannot change after class initialization.
         */
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Java chooses among the eight constructors by the static types of the arguments. A String
         * in second place is a template, a SeverityLevel is a severity and a boolean is the
         * locality flag. So (text, true) yields an empty template, ERROR and true, while (text,
         * "x", true) keeps "x" as the template.
         */
        CodeBlock(@NotNull String description,
                  @NotNull String messageTemplate,
                  @NotNull SeverityLevel defaultSeverity,
                  boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        /**
         * Adds only the default severity. CDE003, CDE011 and CDE014-style entries that pass a
         * template and true land here.
         */
        CodeBlock(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        CodeBlock(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        /**
         * Lets a constant set both severity and locality without a template, storing "" so the
         * template stays non-null.
         */
        CodeBlock(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        /**
         * Both defaults applied. CDE005, CDE015, CDE016 and CDE017 use this form with
         * QUOTED_SINGLE_VALUE.
         */
        CodeBlock(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        CodeBlock(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        CodeBlock(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        /**
         * Used by CDE018. Every field but the description falls back to a default.
         */
        CodeBlock(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // Each call performs a fresh bundle lookup, so the result reflects the bundle at call
            // time rather than at class initialization.
            return NebulaBundle.message("problem.id.cde");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            // Returns "CDE001" for CDE001, and so on. Renaming a constant changes this string for
            // every caller that keys on it.
            return name();
        }
    }
    
    /**
     * Problems related to the content
     */
    enum Content implements ProblemId {
        /**
         * Quoted single-value template with both defaults, so ERROR and false.
         */
        CTT001(
                NebulaBundle.message("problem.id.ctt001.inappropriate.language.detected"),
                QUOTED_SINGLE_VALUE),
        /**
         * Passes {0} and {1} through the bundle call, so the template keeps two slots. The
         * SeverityLevel third argument picks the (String, String, SeverityLevel) overload, giving
         * INFORMATION and locality false.
         */
        CTT002(
                NebulaBundle.message("problem.id.ctt002.output.generated.from.this.topic.exceeds.the.threshold"),
                NebulaBundle.message("problem.id.ctt002.description.0.bytes.exceed.maximum.of.1.bytes", "{0}", "{1}"),
                SeverityLevel.INFORMATION),
        /**
         * ERROR is given explicitly, though it equals DEFAULT_SEVERITY. The stored values are the
         * same as with the two-argument form.
         */
        CTT004(
                NebulaBundle.message("problem.id.ctt004.cannot.resolve.a.variable"),
                QUOTED_SINGLE_VALUE,
                SeverityLevel.ERROR),
        /**
         * The template is a literal rather than bundle text: with values a and b it reads "a ->
         * b". The two-argument overload gives ERROR and false.
         */
        CTT005(
                NebulaBundle.message("problem.id.ctt005.variable.depends.on.itself"),
                "{0} -> {1}");
    
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Assigns all four final fields. Every other Content constructor funnels its arguments
         * here after filling defaults.
         */
        Content(@NotNull String description,
                @NotNull String messageTemplate,
                @NotNull SeverityLevel defaultSeverity,
                boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        /**
         * Keeps the given template and flag and adds DEFAULT_SEVERITY, so the resulting severity
         * is always ERROR.
         */
        Content(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        Content(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Content(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        Content(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        Content(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Content(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        /**
         * Description only. The template becomes "", the severity ERROR and the flag false.
         */
        Content(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // Looked up anew on each call, unlike description and messageTemplate, which are fixed
            // when Content is initialized.
            return NebulaBundle.message("problem.id.ctt");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            return name();
        }
    }
    
    /**
     * Problems related to the build configuration
     */
    enum Config implements ProblemId {
        /**
         * Quoted single-value template with ERROR and false from the two-argument overload.
         */
        CNF001(
                NebulaBundle.message("problem.id.cnf001.category.specified.in.seealso.is.not.declared.in.c.list"),
                QUOTED_SINGLE_VALUE),
        /**
         * The (String, SeverityLevel, boolean) overload gives an empty template, INFORMATION and
         * locality true.
         */
        CNF002(
                NebulaBundle.message("problem.id.cnf002.topic.title.cannot.be.empty"),
                SeverityLevel.INFORMATION,
                true),
        CNF003(
                NebulaBundle.message("problem.id.cnf003.invalid.buildprofiles.xml.property.value"),
                QUOTED_SINGLE_VALUE),
        /**
         * Four explicit arguments: quoted template, INFORMATION and true. The full constructor is
         * the only one that sets both a template and a non-default severity with a true flag.
         */
        CNF005(
                NebulaBundle.message("problem.id.cnf005.invalid.file.name.chars"),
                QUOTED_SINGLE_VALUE,
                SeverityLevel.INFORMATION,
                true),
        CNF006(
                NebulaBundle.message("problem.id.cnf006.specified.rule.not.found"),
                QUOTED_SINGLE_VALUE,
                SeverityLevel.INFORMATION,
                true),
        /**
         * The template is itself bundle text requested with no arguments, and both defaults apply.
         */
        CNF008(
                NebulaBundle.message("problem.id.cnf008.the.start.page.attribute.on.product.profile.cannot.be.empty"),
                NebulaBundle.message("problem.id.cnf008.description.no.default.start.page")),
        CNF009(
                NebulaBundle.message("problem.id.cnf009.global.variable.name.in.v.list.is.duplicated"),
                QUOTED_SINGLE_VALUE),
        CNF010(
                NebulaBundle.message("problem.id.cnf010.cannot.find.specified.resource.in.the.resources.folder"),
                QUOTED_SINGLE_VALUE),
        /**
         * The bundle arguments are given in reverse order, {1} first and {0} second. The first
         * value the bundle substitutes is therefore filled later by the second detail value, and
         * the second by the first.
         */
        CNF011(
                NebulaBundle.message("problem.id.cnf011.category.sort.order.is.not.a.valid.number"),
                NebulaBundle.message("problem.id.cnf011.description.cat.order.on.name", "{1}", "{0}")),
        CNF012(
                NebulaBundle.message("problem.id.cnf012.tooltip.not.found")),
        CNF013(
                NebulaBundle.message("problem.id.cnf013.cannot.reference.a.resource.as.the.r.list.file.is.missing")),
        CNF014(
                NebulaBundle.message("problem.id.cnf014.the.product.version.links.require.web.path.in.product.declaration")),
        CNF015(
                NebulaBundle.message("problem.id.cnf015.cannot.write.the.result.to.the.specified.output.directory"),
                QUOTED_SINGLE_VALUE,
                DEFAULT_SEVERITY,
                true),
        CNF016(
                NebulaBundle.message("problem.id.cnf016.redirect.map.id.is.not.unique"),
                QUOTED_SINGLE_VALUE),
        CNF017(
                NebulaBundle.message("problem.id.cnf017.cannot.read.analytics.setup"),
                QUOTED_SINGLE_VALUE),
        CNF018(
                NebulaBundle.message("problem.id.cnf018.footer.link.without.href")),
        /**
         * The description call also passes {0}, so the description text carries a slot too. The
         * template is a bare {0} without quotes: with foo it reads foo, not "foo".
         */
        CNF019(
                NebulaBundle.message("problem.id.cnf019.unknown.social.type", "{0}"),
                "{0}"
                ),
        CNF020(
                NebulaBundle.message("problem.id.cnf020.absolute.webpath"),
                QUOTED_SINGLE_VALUE),
        CNF021(
                NebulaBundle.message("problem.id.cnf021.reserved.webname"),
                QUOTED_SINGLE_VALUE
                ),
        CNF022(
                NebulaBundle.message("problem.id.cnf022.duplicated.webname"),
                QUOTED_SINGLE_VALUE
                ),
        CNF023(
                NebulaBundle.message("problem.id.cnf023.duplicated.filename"),
                QUOTED_SINGLE_VALUE),
        /**
         * Text, template and INFORMATION select the (String, String, SeverityLevel) overload, so
         * the locality flag is false.
         */
        CNF024(
                NebulaBundle.message("problem.id.cnf024.the.start.page.attribute.on.product.profile.cannot.be.empty"),
                NebulaBundle.message("problem.id.cnf024.description.use.default.start.page", "{0}"),
                SeverityLevel.INFORMATION
                ),
        /**
         * Last Config constant, ended by the semicolon. New entries must be added before it.
         */
        CNF025(
                NebulaBundle.message("problem.id.cnf025.blanc.webname"),
                QUOTED_SINGLE_VALUE
                );

        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
        
        /**
         * Stores the arguments as given. The shortcut constructors above it only supply "",
         * DEFAULT_SEVERITY or DEFAULT_IS_LOCAL for the parts left out.
         */
        Config(@NotNull String description,
               @NotNull String messageTemplate,
               @NotNull SeverityLevel defaultSeverity,
               boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
        
        /**
         * Used by constants that pass a template and a flag. The severity becomes ERROR whatever
         * the template is.
         */
        Config(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
        
        Config(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
        
        Config(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
        
        Config(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
        
        /**
         * Empty template plus the chosen severity, with the flag left false.
         */
        Config(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
        
        Config(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
        
        Config(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
        
        @Override
        public @NotNull String getDescription() {
            return description;
        }
        
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
        
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
        
        @Override
        public @NotNull String getCategoryName() {
            // The bundle is queried on every call, so repeated calls perform repeated lookups.
            return NebulaBundle.message("problem.id.cnf");
        }
        
        @Override
        public boolean isLocal() {
            return isLocal;
        }
        
        @Override
        public @NotNull String uniqueName() {
            // Returns the constant name, for example "CNF025".
            return name();
        }
    }
    
    /**
     * Problems related to the internals of the system
     */
    enum Internal implements ProblemId {
        /**
         * ERROR is passed explicitly, which selects the (String, String, SeverityLevel) overload,
         * so the locality flag is false. The template keeps one {0} slot from the literal bundle
         * argument.
         */
        INT001(
                NebulaBundle.message("problem.id.int001.error.description.template.is.not.found"),
                NebulaBundle.message("problem.id.int001.description.0.does.not.exist", "{0}"),
                SeverityLevel.ERROR),
        INT002(
                NebulaBundle.message("problem.id.int002.map.id.is.not.unique"),
                QUOTED_SINGLE_VALUE,
                SeverityLevel.ERROR),
        INT003(
                NebulaBundle.message("problem.id.int003.element.rendering.templates.are.missing")),
        /**
         * The (String, boolean) overload gives an empty template, ERROR and locality true.
         */
        INT004(
                NebulaBundle.message("problem.id.int004.unexpected.article.rendering.error"),
                true),
        INT006(
                NebulaBundle.message("problem.id.int006.json.serialization.error")),
        INT007(
                NebulaBundle.message("problem.id.int007.xml.serialization.error")),
        INT008(
                NebulaBundle.message("problem.id.int008.unexpected.html.rendering.error.cannot.produce.a.pdf"),
                true),
        /**
         * A template and true select the (String, String, boolean) overload. The severity falls
         * back to ERROR.
         */
        INT009(
                NebulaBundle.message("problem.id.int009.mermaid.error"),
                QUOTED_SINGLE_VALUE,
                true);
    
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Single place where Internal fields are assigned. The shortcut constructors differ only
         * in which defaults they fill before calling it.
         */
        Internal(@NotNull String description,
                 @NotNull String messageTemplate,
                 @NotNull SeverityLevel defaultSeverity,
                 boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        Internal(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        Internal(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Internal(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        Internal(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        Internal(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Internal(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        /**
         * Used by INT003, INT006 and INT007: empty template, ERROR, false.
         */
        Internal(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // Resolved per call through NebulaBundle rather than stored in a field.
            return NebulaBundle.message("problem.id.int");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            return name();
        }
    }
    
    /**
     * Problems related to formal syntax of the markup
     */
    enum Markup implements ProblemId {
        /**
         * Uses the shared EXPECTED template, which carries one {0} slot. The two-argument overload
         * gives ERROR and false.
         */
        MRK001(
                NebulaBundle.message("problem.id.mrk001.the.element.doesn.t.comply.with.validation.rules"),
                EXPECTED),
        MRK002(
                NebulaBundle.message("problem.id.mrk002.source.file.syntax.is.corrupted"),
                QUOTED_SINGLE_VALUE,
                true),
        MRK003(
                NebulaBundle.message("problem.id.mrk003.element.id.is.not.unique"),
                QUOTED_SINGLE_VALUE,
                true),
        MRK004(
                NebulaBundle.message("problem.id.mrk004.topic.id.doesn.t.match.the.containing.file.name"),
                true),
        MRK005(
                NebulaBundle.message("problem.id.mrk005.the.help.id.attribute.is.redundant.as.it.matches.the.primary.topic.id"),
                QUOTED_SINGLE_VALUE,
                true),
        MRK006(
                NebulaBundle.message("problem.id.mrk006.the.tooltip.attribute.is.missing.for.the.tooltip.element"),
                true),
        MRK007(
                NebulaBundle.message("problem.id.mrk007.the.resource.id.attribute.is.missing.for.the.res.element"),
                true),
        MRK008(
                NebulaBundle.message("problem.id.mrk008.the.ref.attribute.is.missing.for.the.category.element"),
                true),
        /**
         * Same EXPECTED template as MRK001 but with locality true, through the (String, String,
         * boolean) overload.
         */
        MRK009(
                NebulaBundle.message("problem.id.mrk009.element.is.not.allowed.in.the.current.context"),
                EXPECTED,
                true),
        MRK011(
                NebulaBundle.message("problem.id.mrk011.only.code.property.or.text.is.allowed.inside.an.a.element.to.define.link.text"),
                true),
        /**
         * Both slots come from the literal {0} and {1} arguments. No severity or flag is given, so
         * the result is ERROR and false.
         */
        MRK012(
                NebulaBundle.message("problem.id.mrk012.element.is.unknown"),
                NebulaBundle.message("problem.id.mrk012.element.in.mode", "{0}", "{1}")),
        MRK013(
                NebulaBundle.message("problem.id.mrk013.starting.page.title.is.empty"),
                true),
        MRK014(
                NebulaBundle.message("problem.id.mrk014.section.starting.page.description.is.empty"),
                true),
        MRK015(
                NebulaBundle.message("problem.id.mrk015.section.starting.page.must.contain.exactly.two.links.under.the.tip.group.element"),
                true),
        MRK016(
                NebulaBundle.message("problem.id.mrk016.section.starting.page.link.description.is.empty"),
                true),
        MRK017(
                NebulaBundle.message("problem.id.mrk017.section.starting.page.group.title.is.empty"),
                true),
        MRK018(
                NebulaBundle.message("problem.id.mrk018.section.starting.page.group.is.empty"),
                true),
        MRK019(
                NebulaBundle.message("problem.id.mrk019.element.is.not.allowed.on.a.section.starting.page")),
        MRK020(
                NebulaBundle.message("problem.id.mrk020.javascript.expression.specified.in.the.use.when.attribute.failed.to.execute"),
                QUOTED_SINGLE_VALUE),
        /**
         * Two-slot template built the same way as MRK012, with both defaults applied.
         */
        MRK022(
                NebulaBundle.message("problem.id.mrk022.element.cannot.be.processed.in.the.current.context"),
                NebulaBundle.message("problem.id.mrk022.description.element.in.context.of.element", "{0}", "{1}")),
        MRK023(
                NebulaBundle.message("problem.id.mrk023.section.starting.page.must.contain.a.main.group.section")),
        MRK024(
                NebulaBundle.message("problem.id.mrk024.section.starting.page.must.contain.a.highlighted.group.section")),
        MRK025(
                NebulaBundle.message("problem.id.mrk025.the.type.attribute.is.missing.on.a.link.under.the.tip.group.element")),
        MRK026(
                NebulaBundle.message("problem.id.mrk026.unknown.type.attribute.value.on.a.link.under.the.tip.group.element"),
                QUOTED_SINGLE_VALUE),
        MRK027(
                NebulaBundle.message("problem.id.mrk027.the.source.file.for.the.include.is.corrupted")),
        MRK028(
                NebulaBundle.message("problem.id.mrk028.unknown.style.attribute.value.on.a.deflist.element"),
                QUOTED_SINGLE_VALUE),
        MRK032(
                NebulaBundle.message("problem.id.mrk032.element.id.contains.whitespace.characters"),
                QUOTED_SINGLE_VALUE,
                true),
        MRK033(
                NebulaBundle.message("problem.id.mrk033.unknown.style.attribute.value.on.a.list"),
                QUOTED_SINGLE_VALUE),
        MRK034(
                NebulaBundle.message("problem.id.mrk034.the.value.of.the.columns.attribute.on.a.list.must.be.a.number.between.1.and.5"),
                QUOTED_SINGLE_VALUE),
        MRK035(
                NebulaBundle.message("problem.id.mrk035.the.value.of.the.start.attribute.on.a.list.must.be.a.valid.number"),
                QUOTED_SINGLE_VALUE),
        /**
         * The (String, SeverityLevel) overload gives an empty template, INFORMATION and false.
         */
        MRK036(
                NebulaBundle.message("problem.id.mrk036.the.start.attribute.on.a.list.is.only.valid.for.alphabet.and.decimal.list.types"),
                SeverityLevel.INFORMATION),
        MRK037(
                NebulaBundle.message("problem.id.mrk037.unknown.sorted.attribute.value"),
                QUOTED_SINGLE_VALUE),
        MRK038(
                NebulaBundle.message("problem.id.mrk038.the.value.of.the.level.attribute.on.a.chapter.must.be.a.valid.number"),
                QUOTED_SINGLE_VALUE),
        MRK039(
                NebulaBundle.message("problem.id.mrk039.unknown.style.attribute.value.on.a.procedure"),
                QUOTED_SINGLE_VALUE),
        MRK040(
                NebulaBundle.message("problem.id.mrk040.tab.with.an.empty.title")),
        MRK041(
                NebulaBundle.message("problem.id.mrk041.unknown.style.attribute.value.on.a.table"),
                QUOTED_SINGLE_VALUE),
        MRK042(
                NebulaBundle.message("problem.id.mrk042.colspan.and.rowspan.must.be.valid.numbers")),
        MRK043(
                NebulaBundle.message("problem.id.mrk043.cannot.sort.table.with.colspan.or.rowspan")),
        MRK044(
                NebulaBundle.message("problem.id.mrk044.cannot.sort.table.with.rows.of.different.length")),
        MRK045(
                NebulaBundle.message("problem.id.mrk045.sorted.attribute.must.appear.on.the.first.row.cells"),
                SeverityLevel.INFORMATION),
        MRK046(
                NebulaBundle.message("problem.id.mrk046.element.rel.inaccessible"),
                QUOTED_SINGLE_VALUE),
        MRK047(
                NebulaBundle.message("problem.id.mrk047.summary.element.has.both.rel.attribute.and.text.specified")),
        MRK048(
                NebulaBundle.message("problem.id.mrk048.summary.element.does.not.provide.any.text")),
        MRK049(
                NebulaBundle.message("problem.id.mrk049.unknown.style.attribute.value.on.format"),
                QUOTED_SINGLE_VALUE),
        MRK050(
                NebulaBundle.message("problem.id.mrk050.unknown.color.attribute.value.on.format"),
                QUOTED_SINGLE_VALUE),
        MRK051(
                NebulaBundle.message("problem.id.mrk051.all.topic.tldrs.except.the.first.are.ignored")),
        MRK052(
                NebulaBundle.message("problem.id.mrk052.web.file.name.is.empty"),
                true),
        MRK053(
                NebulaBundle.message("problem.id.mrk053.element.no.title")),
        MRK054(
                NebulaBundle.message("problem.id.mrk054.collapsible.procedure.no.title")),
        MRK055(
                NebulaBundle.message("problem.id.mrk055.unknown.caps.attribute.value")),
        MRK056(
                NebulaBundle.message("problem.id.mrk056.title.can.not.contain.inline.formatting"),
                SeverityLevel.INFORMATION),
        MRK057(
                NebulaBundle.message("problem.id.mrk057.paragraph.can.only.contain.inline")),
        MRK058(
                NebulaBundle.message("problem.id.mrk058.paragraph.image.too.big")),
        MRK059(
                NebulaBundle.message("problem.id.mrk059.paragraph.in.paragraph")),
        MRK060(
                NebulaBundle.message("problem.id.mrk060.all.chapter.tldrs.except.the.first.are.ignored"),
                true),
        /**
         * Template with one slot from the literal {0} argument, and INFORMATION severity. No
         * boolean is passed, so the locality flag is false.
         */
        MRK061(
                NebulaBundle.message("problem.id.mrk061.chapter.level.will.be.casted.to.6"),
                NebulaBundle.message("problem.id.mrk061.description.chapter.level.will.be.casted.to.6", "{0}"),
                SeverityLevel.INFORMATION);
    
        /**
         * Fields are private and final, so the only way to read them is through the ProblemId
         * getters below.
         */
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Every Markup constant ends up here. The eight constructor shapes exist so each
         * combination of template, severity and flag resolves to one overload.
         */
        Markup(@NotNull String description,
               @NotNull String messageTemplate,
               @NotNull SeverityLevel defaultSeverity,
               boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        /**
         * Chosen whenever a constant passes a template and a boolean, as MRK002, MRK003, MRK005,
         * MRK009 and MRK032 do.
         */
        Markup(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        Markup(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Markup(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        Markup(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        Markup(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Markup(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        Markup(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // Looked up on each call. Description and template, in contrast, were fixed during
            // class initialization.
            return NebulaBundle.message("problem.id.mrk");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            // Returns the constant name, for example "MRK061".
            return name();
        }
    }
    
    /**
     * Problems related to properties
     */
    enum PropertyBundle implements ProblemId {
        /**
         * Description and true give an empty template, ERROR and locality true.
         */
        PTY001(
                NebulaBundle.message("problem.id.pty001.the.property.element.must.contain.the.bundle.and.key.attributes"),
                true),
        PTY002(
                NebulaBundle.message("problem.id.pty002.property.bundle.not.found"),
                QUOTED_SINGLE_VALUE),
        PTY003(
                NebulaBundle.message("problem.id.pty003.property.not.found.in.bundle"),
                QUOTED_SINGLE_VALUE),
        PTY004(
                NebulaBundle.message("problem.id.pty004.product.specified.in.the.from.product.attribute.on.the.property.element.is.not.found"),
                QUOTED_SINGLE_VALUE),
        /**
         * Three literal arguments {0}, {1} and {2} leave three slots in the template. With no
         * severity or flag, ERROR and false apply.
         */
        PTY005(
                NebulaBundle.message("problem.id.pty005.the.specified.property.bundle.is.not.available.for.the.current.product"),
                NebulaBundle.message("problem.id.pty005.description.no.bundle.0.for.1.it.is.only.available.for.2", "{0}", "{1}", "{2}")),
        PTY006(
                NebulaBundle.message("problem.id.pty006.cannot.process.regular.expression.that.cleans.up.a.property.value")),
        /**
         * Last constant, ended by the semicolon. It gets an empty template, ERROR and false.
         */
        PTY007(
                NebulaBundle.message("problem.id.pty007.property.content.is.corrupted"));
    
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Assigns the four fields. The shorter constructors differ only in the defaults they
         * supply.
         */
        PropertyBundle(@NotNull String description,
                       @NotNull String messageTemplate,
                       @NotNull SeverityLevel defaultSeverity,
                       boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        PropertyBundle(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        PropertyBundle(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        PropertyBundle(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        /**
         * Both defaults applied. PTY002, PTY003 and PTY004 reach this with QUOTED_SINGLE_VALUE.
         */
        PropertyBundle(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        PropertyBundle(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        PropertyBundle(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        PropertyBundle(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // Fresh bundle lookup on every call.
            return NebulaBundle.message("problem.id.pty");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            return name();
        }
    }
    
    /**
     * Problems related to references to other files and resources
     */
    enum Reference implements ProblemId {
        /**
         * Quoted single-value template, ERROR and false via the two-argument overload.
         */
        REF001(
                NebulaBundle.message("problem.id.ref001.cannot.link.to.a.topic.that.is.not.included.in.the.current.product"),
                QUOTED_SINGLE_VALUE),
        REF002(
                NebulaBundle.message("problem.id.ref002.referenced.topic.doesn.t.exist"),
                QUOTED_SINGLE_VALUE),
        /**
         * Template with two slots from the literal {0} and {1} arguments. REF013 and REF014 are
         * built the same way.
         */
        REF003(
                NebulaBundle.message("problem.id.ref003.cannot.include.element.with.the.specified.id.because.it.does.not.exist"),
                NebulaBundle.message("problem.id.ref003.description.element.from.file", "{0}", "{1}")),
        REF004(
                NebulaBundle.message("problem.id.ref004.link.uses.anchor.that.does.not.exist"),
                QUOTED_SINGLE_VALUE,
                true),
        /**
         * The (String, SeverityLevel, boolean) overload gives an empty template, INFORMATION and
         * true.
         */
        REF005(
                NebulaBundle.message("problem.id.ref005.link.inside.topic.points.to.the.same.topic.without.an.anchor"),
                SeverityLevel.INFORMATION,
                true),
        REF006(
                NebulaBundle.message("problem.id.ref006.topic.not.found"),
                QUOTED_SINGLE_VALUE),
        /**
         * All four arguments are explicit: a two-slot template, INFORMATION and true.
         */
        REF007(
                NebulaBundle.message("problem.id.ref007.cannot.redirect.from.file.name.that.is.associated.with.an.existing.article"),
                NebulaBundle.message("problem.id.ref007.description.webname.points.to.article.built.from.topic", "{0}", "{1}"),
                SeverityLevel.INFORMATION,
                true),
        /**
         * Template with one slot from the literal {0} argument, and both defaults.
         */
        REF008(
                NebulaBundle.message("problem.id.ref008.link.points.to.a.topic.in.a.draft.state.that.is.not.included.in.the.current.build"),
                NebulaBundle.message("problem.id.ref008.description.link.to.draft", "{0}")),
        REF009(
                NebulaBundle.message("problem.id.ref009.cannot.include.from.topic.that.does.not.exist"),
                QUOTED_SINGLE_VALUE),
        REF010(
                NebulaBundle.message("problem.id.ref010.link.in.the.seealso.section.points.to.self"),
                true),
        REF012(
                NebulaBundle.message("problem.id.ref012.unknown.style.attribute.value.on.a.seealso.section"),
                QUOTED_SINGLE_VALUE),
        REF013(
                NebulaBundle.message("problem.id.ref013.cannot.add.cyclic.dependency"),
                NebulaBundle.message("problem.id.ref013.description.element.from.file", "{0}", "{1}")),
        REF014(
                NebulaBundle.message("problem.id.ref014.cannot.include.an.include.element"),
                NebulaBundle.message("problem.id.ref014.description.element.from.file", "{0}", "{1}"));
    
    
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Stores the arguments without checks. This is the only constructor that writes the
         * fields.
         */
        Reference(@NotNull String description,
                  @NotNull String messageTemplate,
                  @NotNull SeverityLevel defaultSeverity,
                  boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        Reference(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        Reference(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Reference(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        /**
         * Used by most two-argument Reference constants. Severity ERROR and flag false are filled
         * in.
         */
        Reference(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        Reference(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Reference(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        Reference(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // The bundle is consulted on each call instead of once at class initialization.
            return NebulaBundle.message("problem.id.ref");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            return name();
        }
    }
    
    /**
     * Problems related to the keyboard shortcuts
     */
    enum Shortcut implements ProblemId {
        /**
         * A template with one slot plus INFORMATION selects the (String, String, SeverityLevel)
         * overload, so the flag is false.
         */
        SCT001(
                NebulaBundle.message("problem.id.sct001.hard.coded.shortcut"),
                NebulaBundle.message("problem.id.sct001.description.0", "{0}"),
                SeverityLevel.INFORMATION),
        SCT002(
                NebulaBundle.message("problem.id.sct002.shortcut.is.not.defined.for.the.requested.keymap"),
                NebulaBundle.message("problem.id.sct002.description.0.in.1", "{0}", "{1}"),
                SeverityLevel.INFORMATION),
        SCT003(
                NebulaBundle.message("problem.id.sct003.shortcut.is.not.defined.for.the.requested.platform"),
                NebulaBundle.message("problem.id.sct003.description.0.in.1", "{0}", "{1}"),
                SeverityLevel.INFORMATION),
        SCT004(
                NebulaBundle.message("problem.id.sct004.the.file.containing.the.keymap.referenced.from.platforms.xml.cannot.be.found.or.is.empty"),
                QUOTED_SINGLE_VALUE,
                SeverityLevel.INFORMATION),
        /**
         * Two slots from the literal {0} and {1} arguments. No severity is passed, so this entry
         * is ERROR while its neighbours pass INFORMATION.
         */
        SCT005(
                NebulaBundle.message("problem.id.sct005.action.id.is.not.found.in.the.product.keymap"),
                NebulaBundle.message("problem.id.sct005.description.1.for.0", "{0}", "{1}")),
        SCT006(
                NebulaBundle.message("problem.id.sct006.shortcut.is.not.defined.for.layout"),
                NebulaBundle.message("problem.id.sct006.description.0.in.1", "{0}", "{1}"),
                SeverityLevel.INFORMATION),
        SCT007(
                NebulaBundle.message("problem.id.sct007.shortcut.is.not.defined.for.the.default.keymap"),
                NebulaBundle.message("problem.id.sct007.description.0.in.1", "{0}", "{1}"),
                SeverityLevel.INFORMATION),
        SCT008(
                NebulaBundle.message("problem.id.sct008.shortcut.is.not.defined.in.the.current.product.s.keymap"),
                QUOTED_SINGLE_VALUE),
        SCT009(
                NebulaBundle.message("problem.id.sct009.the.requested.keymap.cannot.be.found"),
                QUOTED_SINGLE_VALUE),
        /**
         * The (String, SeverityLevel) overload gives an empty template, INFORMATION and false. The
         * semicolon after it ends the constant list.
         */
        SCT011(
                NebulaBundle.message("problem.id.sct011.platforms.xml.file.is.corrupted"),
                SeverityLevel.INFORMATION);
    
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Canonical constructor for Shortcut. All shortcut forms delegate here after filling
         * defaults.
         */
        Shortcut(@NotNull String description,
                 @NotNull String messageTemplate,
                 @NotNull SeverityLevel defaultSeverity,
                 boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        Shortcut(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        Shortcut(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Shortcut(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        Shortcut(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        Shortcut(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        Shortcut(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        Shortcut(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // Looked up on each call through NebulaBundle.
            return NebulaBundle.message("problem.id.sct");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            return name();
        }
    }
    
    /**
     * Problems related to the Table of Contents (TOC) structure
     */
    enum TableOfContents implements ProblemId {
        /**
         * A template and true select the (String, String, boolean) overload, so the severity is
         * ERROR.
         */
        TOC001(
                NebulaBundle.message("problem.id.toc001.toc.element.points.to.an.article.that.doesn.t.exist"),
                QUOTED_SINGLE_VALUE,
                true),
        TOC002(
                NebulaBundle.message("problem.id.toc002.a.library.topic.cannot.be.referenced.as.a.toc.element"),
                true),
        /**
         * The (String, SeverityLevel) overload gives an empty template, INFORMATION and false.
         */
        TOC003(
                NebulaBundle.message("problem.id.toc003.nesting.too.deep"),
                SeverityLevel.INFORMATION),
        TOC004(
                NebulaBundle.message("problem.id.toc004.no.redirects.allowed")),
        TOC005(
                NebulaBundle.message("problem.id.toc005.no.id.allowed.on.this.element")),
        TOC006(
                NebulaBundle.message("problem.id.toc006.toc.element.id.is.duplicated"),
                QUOTED_SINGLE_VALUE,
                SeverityLevel.INFORMATION),
        /**
         * The (String, SeverityLevel, boolean) overload gives an empty template, INFORMATION and
         * true.
         */
        TOC007(
                NebulaBundle.message("problem.id.toc007.toc.title.attribute.is.redundant.as.it.matches.the.topic.title"),
                SeverityLevel.INFORMATION,
                true),
        TOC010(
                NebulaBundle.message("problem.id.toc010.ref.and.accepts.cannot.coexist"),
                SeverityLevel.INFORMATION,
                true),
        TOC011(
                NebulaBundle.message("problem.id.toc011.multiple.redirects.not.allowed"),
                QUOTED_SINGLE_VALUE,
                true),
        TOC012(
                NebulaBundle.message("problem.id.toc012.deprecated.title"),
                SeverityLevel.INFORMATION),
        TOC013(
                NebulaBundle.message("problem.id.toc013.depth.must.be.number"),
                true),
        /**
         * Last TableOfContents constant: empty template, ERROR and true from the (String, boolean)
         * overload.
         */
        TOC016(
                NebulaBundle.message("problem.id.toc016.toc.element.should.have.attribute"),
                true);
    
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Assigns the four final fields once. The shorter forms pass "" and the interface defaults
         * for what they leave out.
         */
        TableOfContents(@NotNull String description,
                        @NotNull String messageTemplate,
                        @NotNull SeverityLevel defaultSeverity,
                        boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        TableOfContents(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        TableOfContents(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        TableOfContents(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        TableOfContents(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        TableOfContents(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        TableOfContents(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        TableOfContents(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // Bundle lookup performed per call.
            return NebulaBundle.message("problem.id.toc");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            return name();
        }
    }
    
    /**
     * Problems related to visual-aid markup elements
     */
    enum VisualAid implements ProblemId {
        /**
         * Quoted single-value template with both defaults, so ERROR and false.
         */
        VIS001(
                NebulaBundle.message("problem.id.vis001.image.or.video.file.cannot.be.found"),
                QUOTED_SINGLE_VALUE),
        VIS002(
                NebulaBundle.message("problem.id.vis002.only.allowed.outside.paragraph")),
        /**
         * Three literal arguments leave slots {0}, {1} and {2} in the template. With no severity
         * or flag, ERROR and false apply.
         */
        VIS003(
                NebulaBundle.message("problem.id.vis003.logo.aspect.ratio.h.w.must.be.between.0.24.and.1.20"),
                NebulaBundle.message("problem.id.vis003.description.height.0.width.1.aspect.ratio.2", "{0}", "{1}", "{2}")),
        VIS004(
                NebulaBundle.message("problem.id.vis004.image.or.video.must.have.the.src.attribute"),
                true),
        VIS005(
                NebulaBundle.message("problem.id.vis005.origin.module.for.image.cannot.be.found.in.the.project"),
                NebulaBundle.message("problem.id.vis005.description.module.0", "{0}")),
        VIS006(
                NebulaBundle.message("problem.id.vis006.image.or.video.width.and.height.attributes.must.be.positive.integers"),
                true),
        VIS007(
                NebulaBundle.message("problem.id.vis007.unable.to.count.frames.in.a.gif.image"),
                QUOTED_SINGLE_VALUE),
        VIS008(
                NebulaBundle.message("problem.id.vis008.not.applicable.to.animations")),
        VIS009(
                NebulaBundle.message("problem.id.vis009.unknown.border.type"),
                QUOTED_SINGLE_VALUE),
        VIS010(
                NebulaBundle.message("problem.id.vis010.unknown.image.display.style"),
                QUOTED_SINGLE_VALUE),
        /**
         * Template, then INFORMATION, selects the (String, String, SeverityLevel) overload, so the
         * locality flag stays false.
         */
        VIS011(
                NebulaBundle.message("problem.id.vis011.dark.version.of.image.or.video.file.cannot.be.found"),
                QUOTED_SINGLE_VALUE,
                SeverityLevel.INFORMATION),
        VIS012(
                NebulaBundle.message("problem.id.vis012.image.file.type.is.not.supported.must.be.png.or.svg"),
                QUOTED_SINGLE_VALUE),
        VIS013(
                NebulaBundle.message("problem.id.vis013.video.file.type.is.not.supported.must.be.mp4"),
                QUOTED_SINGLE_VALUE),
        VIS014(
                NebulaBundle.message("problem.id.vis014.media.references.file.outside.project"),
                QUOTED_SINGLE_VALUE),
        /**
         * Last VisualAid constant, ended by the semicolon. Quoted template, ERROR and false.
         */
        VIS015(
                NebulaBundle.message("problem.id.vis015.image.file.type.is.not.supported"),
                QUOTED_SINGLE_VALUE);
    
    
        @NotNull
        private final String description;
        @NotNull
        private final String messageTemplate;
        @NotNull
        private final SeverityLevel defaultSeverity;
        private final boolean isLocal;
    
        /**
         * Only this constructor writes the fields. The others supply "", DEFAULT_SEVERITY or
         * DEFAULT_IS_LOCAL and delegate.
         */
        VisualAid(@NotNull String description,
                  @NotNull String messageTemplate,
                  @NotNull SeverityLevel defaultSeverity,
                  boolean isLocal) {
            this.description = description;
            this.messageTemplate = messageTemplate;
            this.defaultSeverity = defaultSeverity;
            this.isLocal = isLocal;
        }
    
        VisualAid(@NotNull String description, @NotNull String messageTemplate, boolean isLocal) {
            this(description, messageTemplate, DEFAULT_SEVERITY, isLocal);
        }
    
        VisualAid(@NotNull String description, @NotNull String messageTemplate, SeverityLevel defaultSeverity) {
            this(description, messageTemplate, defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        VisualAid(@NotNull String description, SeverityLevel defaultSeverity, boolean isLocal) {
            this(description, "", defaultSeverity, isLocal);
        }
    
        VisualAid(@NotNull String description, @NotNull String messageTemplate) {
            this(description, messageTemplate, DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        VisualAid(@NotNull String description, SeverityLevel defaultSeverity) {
            this(description, "", defaultSeverity, DEFAULT_IS_LOCAL);
        }
    
        VisualAid(@NotNull String description, boolean isLocal) {
            this(description, "", DEFAULT_SEVERITY, isLocal);
        }
    
        VisualAid(@NotNull String description) {
            this(description, "", DEFAULT_SEVERITY, DEFAULT_IS_LOCAL);
        }
    
        @Override
        public @NotNull String getDescription() {
            return description;
        }
    
        @Override
        public @NotNull String getMessageTemplate() {
            return messageTemplate;
        }
    
        @Override
        public @NotNull SeverityLevel getDefaultSeverity() {
            return defaultSeverity;
        }
    
        @Override
        public @NotNull String getCategoryName() {
            // Queried from the bundle on every call, not stored.
            return NebulaBundle.message("problem.id.vis");
        }
    
        @Override
        public boolean isLocal() {
            return isLocal;
        }
    
        @Override
        public @NotNull String uniqueName() {
            // Returns the constant name, for example "VIS015". It stays distinct from other
            // families' names only through the VIS prefix.
            return name();
        }
    }
}
