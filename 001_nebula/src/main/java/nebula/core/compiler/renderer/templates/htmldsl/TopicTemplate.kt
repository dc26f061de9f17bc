/*
 * Renders a documentation topic as a complete HTML page, returned as one string. `render` first
 * builds a `Data` object, which gathers every page value from the current product, build profiles,
 * version control and the topic's own tags, and reports markup and config problems along the way.
 * The `head` and `body` helpers then read only from that object and the topic tree.
 * `DataArticleProps` is turned into JSON with Gson and handed to the page through a body
 * attribute. Library topics skip nearly all of this: `Data` reports a problem for them and leaves
 * its fields null or false.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import com.google.gson.Gson
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.changes.ChangesUtil
import com.intellij.openapi.vcs.diff.DiffMixin
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.writerside.nebula.javascript.MermaidJs
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.html.FlowOrMetaDataOrPhrasingContent
import kotlinx.html.HTML
import kotlinx.html.a
import kotlinx.html.article
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.h3
import kotlinx.html.head
import kotlinx.html.header
import kotlinx.html.html
import kotlinx.html.id
import kotlinx.html.link
import kotlinx.html.main
import kotlinx.html.meta
import kotlinx.html.script
import kotlinx.html.section
import kotlinx.html.style
import kotlinx.html.title
import kotlinx.html.unsafe
import kotlinx.html.stream.appendHTML
import nebula.core.compiler.BuildDataKeys
import nebula.core.compiler.Favicons
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.ArticleRenderUtils
import nebula.core.compiler.renderer.templates.Template
import nebula.core.config.buildprofiles.BuildProfiles
import nebula.core.config.product.TocElement
import nebula.core.content.article.Article
import nebula.core.content.article.tags.A
import nebula.core.content.article.tags.CodeBlock
import nebula.core.content.article.tags.SeeAlso
import nebula.core.content.article.tags.Tldr
import nebula.core.content.article.tags.Topic
import nebula.core.content.article.tags.startingPage.section.SectionStartingPage
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.util.Utils
import nebula.util.ensureEndsWith
import nebula.util.i18n.NebulaBundle
import nebula.util.startup.FrontendApp

/**
 * A fresh `Data` is built on every `render` call, so two topics never share page values.
 */
class TopicTemplate : Template<Topic>() {
     override val elementName = "topic"

    /**
     * Everything the page needs is computed up front in `Data`, so a config problem is reported
     * before any markup is written. The doctype line goes in by hand because the HTML builder only
     * appends elements after it.
     */
    override fun render(renderer: Renderer, element: Topic): String {
        val data = Data(element, renderer)

        val sb = StringBuilder()
        // The doctype is written as raw text, followed by a newline, ahead of the `html` root
        // element.
        sb.append("<!DOCTYPE html SYSTEM \"about:legacy-compat\">")
        sb.append("\n")

        // With pretty printing off, the output has no added whitespace between tags.
        sb.appendHTML(prettyPrint = false).html {

            notNullAttribute("lang", data.targetLang)
            notNullAttribute("data-colors-preset", data.colorPreset)
            notNullAttribute("data-primary-color", data.primaryColor)

            head(this, element, data)
            body(this, element, data, renderer)
        }

        return sb.toString()
    }

   /**
    * Fills `head` in a fixed order: charset, robots, build meta, canonical link, raw analytics and
    * custom meta, title, two JSON data blocks, the stylesheet, favicons, then the OpenGraph,
    * Twitter and schema blocks, each between marker comments.
    */
   private fun head(html: HTML, element: Topic, data: Data) {
        html.head {
            // The charset is declared twice, once as an `http-equiv` Content-Type and once as a
            // `charset` meta.
            meta {
                attributes.put("http-equiv", "Content-Type")
                attributes.put("content", "text/html; charset=UTF-8")
            }
            meta(charset = "UTF-8")

            // This flag is looked up by the product's status in `Data`, and defaults to false.
            if (data.USE_NOINDEX) {
                meta(name = "robots", content = "noindex")
            }

            notNullMeta("keywords", data.keywords)
            notNullMeta("built-on", data.builtOn)
            notNullMeta("build-number", data.buildNumber)
            // `canonicalMeta` is non-null only when the product enables canonicals, and then it
            // equals `ogUrl`.
            if (data.canonicalMeta != null) {
                link {
                    rel = "canonical"
                    href = data.canonicalMeta!!
                    attributes["data-react-helmet"] = "true"
                }
            }

            // Both raw blocks are written without escaping; `Data` has already turned blank
            // strings into null, so a blank value emits nothing.
            data.analyticsHeadScript?.let { unsafe(TopicHeadRawWriter(it)) }

            data.customMeta?.let { unsafe(TopicHeadRawWriter(it)) }

            if (data.title != null) {
                title(data.title!!)
            }

            // The two JSON blocks are found by their `id` attributes, so those ids must stay as
            // they are.
            script(type = "application/json") {
                attributes["id"] = "virtual-toc-data"
                unsafe(TocDataJsonWriter(element))
            }

            script(type = "application/json") {
                attributes["id"] = "topic-shortcuts"
                unsafe(TopicKeymapJsonWriter(element))
            }

            // `FRONTEND_APP_URL` always ends in a slash in the non-library case, so the file name
            // is appended straight after it.
            link(rel = "stylesheet", href = data.FRONTEND_APP_URL + "app.css")

            if (data.webDescription != null) meta(name = "description", content = data.webDescription!!)

            // The default icon set is used only when the product defines no custom favicons.
            // Otherwise each custom entry becomes one icon link carrying its own type, sizes and
            // path.
            if (data.USE_DEFAULT_FAVICONS) {
                link {
                    rel = "apple-touch-icon"
                    sizes = "180x180"
                    href = "https://vendor.example/apple-touch-icon.png"
                }
                link {
                    rel = "icon"
                    type = "image/png"
                    sizes = "32x32"
                    href = "https://vendor.example/favicon-32x32.png"
                }
                link {
                    rel = "icon"
                    type = "image/png"
                    sizes = "16x16"
                    href = "https://vendor.example/favicon-16x16.png"
                }
                // Preview builds leave out the manifest link.
                if (!data.isPreview) {
                    link {
                        rel = "manifest"
                        href = "site.webmanifest"
                    }
                }
                meta(name = "msapplication-TileColor", content = "#000000")
                meta(
                    name = "msapplication-TileImage",
                    content = "https://resources.vendor.example/storage/ui/favicons/mstile-144x144.png"
                )
                meta(
                    name = "msapplication-square70x70logo",
                    content = "https://resources.vendor.example/storage/ui/favicons/mstile-70x70.png"
                )
                meta(
                    name = "msapplication-square150x150logo",
                    content = "https://resources.vendor.example/storage/ui/favicons/mstile-150x150.png"
                )
                meta(
                    name = "msapplication-wide310x150logo",
                    content = "https://resources.vendor.example/storage/ui/favicons/mstile-310x150.png"
                )
                meta(
                    name = "msapplication-square310x310logo",
                    content = "https://resources.vendor.example/storage/ui/favicons/mstile-310x310.png"
                )
            } else {
                // If the favicon block or its list is null, no icon links are written at all.
                data.CUSTOM_FAVICONS_BLOCK?.getList()?.forEach {
                    link {
                        attributes["rel"] = "icon"
                        attributes["type"] = it.type
                        attributes["sizes"] = it.sizes
                        attributes["href"] = it.path
                    }

                }
            }
            // `ogMetaImage` defaults to an empty string from the build profile when `og-image` is
            // unset.
            meta(name = "image", content = data.ogMetaImage)

            // The marker comments group the social and schema metadata; each Begin marker is
            // paired with its End marker.
            unsafe(OpenGraphBeginComment)

            //// OpenGraph ////

            ogMeta("og:title", data.title.orEmpty())
            // For the title, image, site name and URL, a null value becomes an empty content
            // attribute through `orEmpty`.
            ogMeta("og:description", "")
            ogMeta("og:image", data.ogMetaImage.orEmpty())
            ogMeta("og:site_name", data.productName.orEmpty())
            ogMeta("og:type", "website")
            ogMeta("og:locale", "en_US")
            ogMeta("og:url", data.ogUrl.orEmpty())

            unsafe(OpenGraphEndComment)

            unsafe(TwitterCardBeginComment)

            //// Twitter ////

            meta(name = "twitter:card", content = "summary_large_image")
            // `ogTwitter` fills both the site and creator tags.
            meta(name = "twitter:site", content = data.ogTwitter)
            meta(name = "twitter:title", content = data.title)
            meta(name = "twitter:description", content = "")
            meta(name = "twitter:creator", content = data.ogTwitter)
            meta(name = "twitter:image:src", content = data.ogMetaImage)

            unsafe(TwitterCardEndComment)

            unsafe(SchemaWebPageComment)

            // The values are interpolated straight into the JSON text, so a null appears as the
            // word null. The title is HTML-escaped there.
            script(type = "application/ld+json") {
                // `WebPageSchemaWriter` and `WebSiteSchemaWriter` read their values from `data`.
                unsafe(WebPageSchemaWriter(data))
            }

            unsafe(SchemaWebSiteComment)

            script(type = "application/ld+json") {
                unsafe(WebSiteSchemaWriter(data))
            }

            unsafe(SchemaEndComment)


            unsafe(MermaidThemesComment)


            if (!data.hasMermaid && !data.isPreview) {}

            // Mermaid CSS is inlined only in preview builds, and only when it is not blank.
            if (data.isPreview) {
                style {
                    val css = data.mermaidCss
                    if (!css.isNullOrBlank()) +css
                }
            }
        }
    }

    /**
     * OpenGraph tags are keyed by a `property` attribute, not `name`, which is why the plain
     * `meta(name, content)` builder is not used here.
     */
    private fun FlowOrMetaDataOrPhrasingContent.ogMeta(property: String, propertyContent: String) {
        meta {
            attributes["property"] = property
            content = propertyContent
        }
    }

    /**
     * A null value writes no meta tag at all. An empty but non-null string is still written.
     */
    private fun FlowOrMetaDataOrPhrasingContent.notNullMeta(name: String, content: String?) {
        content?.also { meta(name, content) }
    }

    /**
     * The body always carries data attributes and the `app.js` script. The server-rendered article
     * wrapper is added only for pages that are not starting pages.
     */
    private fun body(html: HTML, element: Topic, data: Data, renderer: Renderer) {
        html.body {
            // `data-id` and `data-main-title` come straight from the topic, not from `Data`, so
            // they are set for library topics too.
            attributes["data-id"] = element.id
            attributes["data-main-title"] = element.finalTitle


            // `data-article-props` holds the Gson JSON of the microformat list and See Also
            // categories. `data-breadcrumbs` holds breadcrumb URLs joined by three slashes.
            data.dataArticleProps?.also { attributes["data-article-props"] = it }
            data.breadcrumbs?.also { attributes["data-breadcrumbs"] = it }
            // Starting pages get `data-template=section-page` plus a `data-topic` JSON id;
            // ordinary articles get only `data-template=article`.
            data.dataPageAttributes.forEach { (key, value) -> attributes[key] = value }
            // When browser edits are on but no URL was computed, the attribute is set to an empty
            // string rather than left out.
            if (data.browserEdit) attributes["data-edit-url"] = data.browserEditUrl.orEmpty()
            // `sections` is non-null only when there are two or more distinct sections, for
            // example `[web;mobile]`. The label defaults to an empty string.
            if (!data.sections.isNullOrBlank()) {
                attributes["data-section-switcher"] = data.sections
                attributes["data-sections-label"] = (data.sectionsLabel ?: "")
            }
            // The analytics body HTML is written raw, through `AnalyticsBodyWriter`, at the start
            // of the body.
            if (!data.analyticsBodyHtml.isNullOrBlank()) {
                unsafe(AnalyticsBodyWriter(data))
            }


            // Starting pages skip the whole wrapper, so their body holds only the attributes above
            // and the script.
            if (!data.isStartingPage) {
                div(classes = "wrapper") {
                    main(classes = "panel _main") {
                        header(classes = "panel__header") {
                            div(classes = "container") {
                                // For example, product `Docs` and version `2.1` give `Docs 2.1
                                // Help`. A null part becomes an empty string, which leaves a
                                // double space.
                                h3 {
                                    +((data.productName ?: "") + " " + (data.version ?: "") + " Help")
                                }
                                div(classes = "panel-trigger") {}
                            }
                        }
                        section(classes = "panel__content") {
                            div(classes = "container") {
                                article(classes = "article") {
                                    // The article starts with its shortcut switcher marked
                                    // inactive.
                                    attributes["data-shortcut-switcher"] = "inactive"
                                    h1 {
                                        id = (element.owner as Article).id
                                        notNullAttribute(
                                            "data-annotations-ids",
                                            element.annotationsIdsJoined
                                        )
                                        notNullAttribute("data-label-id", data.availability)
                                        +(element.finalTitle ?: "")
                                    }

                                    // The topic's child tags are rendered here, between the
                                    // heading and the footer blocks.
                                    includeChildren(renderer, element)

                                    // `lastModified` is the VCS revision date or the build start
                                    // time, formatted in GMT by `DATE_FORMAT`.
                                    div(classes = "last-modified") {
                                        +("Last modified: " + data.lastModified)
                                    }
                                    div {
                                        attributes["data-feedback-placeholder"] = "true"
                                    }
                                    // The bottom navigation container is always written. Each link
                                    // inside it appears only when its `webName` is not blank; a
                                    // missing title gives empty link text.
                                    div(classes = "navigation-links _bottom") {
                                        if (!data.previousLink.isNullOrBlank()) {
                                            a(classes = "navigation-links__prev") {
                                                href = data.previousLink!!
                                                +(data.previousTitle ?: "")
                                            }
                                        }

                                        if (!data.nextLink.isNullOrBlank()) {
                                            a(classes = "navigation-links__next") {
                                                href = data.nextLink!!
                                                +(data.nextTitle ?: "")
                                            }
                                        }
                                    }
                                }
                                div {
                                    id = "disqus_thread"
                                }
                            }
                        }
                    }
                }
            }


            // `FRONTEND_APP_URL` is also used for `app.css` in the head, so both files come from
            // the same base URL.
            script(src = data.FRONTEND_APP_URL + "app.js") {}
        }
    }

    /**
     * Collects all page values in one pass of its `init` block. Topics with the property
     * `is-library` set to `true` take the else branch, where every field is null, false or empty.
     * All other topics need a current product; without one the constructor throws
     * `IllegalStateException`.
     */
    class Data(element: Topic, renderer: Renderer) {
        private val GSON = Gson()

        /**
         * On a starting page, any direct child tag whose name is outside this set is reported as
         * MRK019.
         */
        private val ALLOWED_STARTING_PAGE_TAGS: Set<String> =
            setOf("section-starting-page", "title", "help-id")

        /**
         * When this system property is set, its value is used as `builtOn` unchanged.
         */
        private val SYSTEM_PROPERTY_OVERRIDE_BUILT_ON_TIMESTAMP =
            "VelocityBasedRenderer.override.builton.timestamp"
        private val SYSTEM_PROPERTY_OVERRIDE_BUILD_NUMBER = "VelocityBasedRenderer.override.build.number"
        private val SPECIAL_VALUE_OVERRIDE_BUILD_NUMBER_NULL = "<null>"
        private val SYSTEM_ENV_BUILD_NUMBER = "BUILD_NUMBER"
        /**
         * Day, full month name and four-digit year, always in GMT whatever the machine's zone is.
         */
        private val DATE_FORMAT: SimpleDateFormat

        init {
            DATE_FORMAT = SimpleDateFormat("dd MMMMM yyyy")
            DATE_FORMAT.timeZone = TimeZone.getTimeZone("GMT")
        }

        /**
         * Read before the `init` block below runs, since property initializers and `init` blocks
         * run in source order.
         */
        val solution = renderer.getSolution()
        /**
         * True when any descendant code block has the MERMAID language.
         */
        val hasMermaid: Boolean
        val mermaidCss: String?
        val isPreview: Boolean
        /**
         * Analytics strings that are empty or only spaces are stored as null, so the head and body
         * checks need only test for null.
         */
        val analyticsBodyHtml: String?
        val analyticsHeadScript: String?
        val isStartingPage: Boolean
        /**
         * Looked up by `currentProduct.status` in the product's noindex rules. A missing map or
         * status gives false.
         */
        val USE_NOINDEX: Boolean
        val USE_DEFAULT_FAVICONS: Boolean
        /**
         * Null means the product has no custom favicons, which turns `USE_DEFAULT_FAVICONS` on.
         */
        val CUSTOM_FAVICONS_BLOCK: Favicons?

        val FRONTEND_APP_URL: String?

        val builtOn: String?
        val buildNumber: String?

        val ogMetaImage: String?
        val ogTwitter: String?
        val ogUrlRoot: String?
        val ogUrl: String?
        val canonicalMeta: String?
        val targetLang: String?

        val customMeta: String?
        val webDescription: String?
        val dataArticleProps: String?
        val breadcrumbs: String?

        val browserEdit: Boolean
        /**
         * Either the override URL plus the file name, or the build profile's edit URL plus the
         * file's path relative to the module root.
         */
        val browserEditUrl: String?
        val sections: String?

        val lastModified: String?
        val colorPreset: String?
        val primaryColor: String?
        val version: String?
        val previousLink: String?
        val previousTitle: String?
        val nextLink: String?
        val nextTitle: String?
        val keywords:String?
        val title:String?

        val productName:String?
        val sectionsLabel:String?
        val dataPageAttributes:Map<String,String>
        val availability:String?
        init {
            val problemHolder = renderer.problemHolder
            // Only the exact string `true` marks a library topic; any other value, or none, takes
            // this branch.
            if (element.getProperty("is-library") != "true") {
                val currentProduct = solution.currentProduct
                    ?: throw IllegalStateException("Could not get current product")
                val productId = currentProduct.id
                val startStopOptions = renderer.startStopOptions

                val startStopOptionsOut = startStopOptions.outputStream
                val generationInput = renderer.generationInput
                // Scans every descendant, not only direct children.
                hasMermaid = element.descendantElementsAsList.filterIsInstance<CodeBlock>()
                    .any { it.language == CodeBlock.LanguageType.MERMAID }
                mermaidCss = MermaidJs.css
                // The preview flag controls the manifest link and the inlined Mermaid CSS.
                isPreview = generationInput.isForPreview

                // Errors stored in the analytics setup are forwarded to the problem holder. Its
                // HTML and script are kept only if they are not blank.
                val analyticsSetup = currentProduct.getUserData(BuildDataKeys.ContentSettings.ANALYTICS_SETUP)
                analyticsBodyHtml = analyticsSetup?.bodyHtml?.takeIf {
                    !StringUtil.isEmptyOrSpaces(it)
                }
                analyticsHeadScript = analyticsSetup?.headScript?.takeIf {
                    !StringUtil.isEmptyOrSpaces(it)
                }
                analyticsSetup?.errors?.forEach(problemHolder::addProblem)

                // A page is a starting page when it has at least one `SectionStartingPage` child.
                isStartingPage = element.getChildren(SectionStartingPage::class.java).isNotEmpty()
                if (isStartingPage) {
                    element.childElementsAsList.filter {
                        it.elementName !in ALLOWED_STARTING_PAGE_TAGS
                    }.forEach {
                        problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK019, it))
                    }

                    // The `data-topic` value is derived from the topic id by
                    // `Utils.jsonIdFromTopicId`.
                    val startingPageJsonName = Utils.jsonIdFromTopicId(element.id)
                    dataPageAttributes = mapOf(
                        "data-topic" to startingPageJsonName,
                        "data-template" to "section-page"
                    )
                } else {
                    dataPageAttributes = mapOf("data-template" to "article")
                }

                val customFavIcons = currentProduct
                    .getUserData(BuildDataKeys.BuildProperties.CUSTOM_FAVICONS)
                // For example, rules mapping the status to true turn on the robots noindex meta;
                // an unlisted status falls back to false.
                USE_NOINDEX = currentProduct
                    .getUserData(BuildDataKeys.NoIndexHandling.USE_NOINDEX_RULES)
                    ?.get(currentProduct.status)
                        ?: false
                USE_DEFAULT_FAVICONS = customFavIcons == null
                CUSTOM_FAVICONS_BLOCK = customFavIcons
                builtOn = computeBuiltOnTimeStamp()
                buildNumber = computeBuildNumber()
                // The result always ends with exactly one slash added at most, since
                // `ensureEndsWith` is applied again on top of `computeFrontendAppUrl`.
                FRONTEND_APP_URL = ensureEndsWith(computeFrontendAppUrl(renderer), "/")

                val buildProfiles: BuildProfiles = element.owner.helpModule.buildProfiles
                // Both OpenGraph values default to an empty string when the build profile has no
                // entry.
                ogMetaImage = buildProfiles.getString(productId, "og-image", "")
                ogTwitter = buildProfiles.getString(productId, "og-twitter", "")

                // A missing web root is treated as an empty string, so the URLs below start with
                // the product path part.
                val share =
                    currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_ROOT) ?: ""
                // Example: web root `root/` and path part `help` give `root` plus `help`, and a
                // slash is appended to give `roothelp/`. A trailing slash that is already there is
                // kept as it is.
                ogUrlRoot = ((share).removeSuffix("/") + currentProduct.getUserData(
                        BuildDataKeys.ContentSettings.WEB_PATH_PRODUCT_PART
                    )).let {
                        if (it.endsWith("/")) {
                            it
                        } else {
                            "$it/"
                        }
                    }

                // A build version that is blank or only spaces adds nothing; otherwise it is added
                // with a trailing slash. For example, version `2.1` adds `2.1/`.
                val ogUrlVersion = if (StringUtil.isEmptyOrSpaces(
                        currentProduct.getUserData(
                            BuildDataKeys.ContentSettings.BUILD_VERSION
                        )
                    )
                ) "" else currentProduct.getUserData(BuildDataKeys.ContentSettings.BUILD_VERSION) + "/"
                // Unlike `ogUrlRoot`, the web root is used as it is here. Example: `root/` +
                // `help/` + `2.1/` + `intro.html` gives `root/help/2.1/intro.html`.
                ogUrl = (share + currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_PATH_PRODUCT_PART)
                        + ogUrlVersion + generationInput.findWebName(element.owner.name))

                // Only an explicit true for the canonicals setting enables the canonical link;
                // null counts as false.
                canonicalMeta =
                    if (currentProduct.getUserData(BuildDataKeys.ContentSettings.BUILD_CANONICALS) == true) ogUrl else null

                // The target language code defaults to `en-US` when none is set.
                targetLang = if (startStopOptions.targetLangCode != null) {
                    startStopOptions.targetLangCode
                } else {
                    "en-US"
                }

                // Every property whose name starts with `meta-`, including `meta-keywords`, is
                // formatted by `MetaTagFormatter` and joined with the platform line separator.
                customMeta = element.propertyNames
                    .filter { it.startsWith("meta-") }
                    .joinToString(separator = System.lineSeparator(), transform = MetaTagFormatter(element))

                // A web summary that is empty or only spaces gives no description meta.
                webDescription = element.webSummaryText?.takeIf { !StringUtil.isEmptyOrSpaces(it) }

                // Only the first `Tldr` supplies the microformat list. Each extra one is reported
                // as MRK051 and otherwise ignored.
                val tldrList = element.getChildren(Tldr::class.java)
                val microFormat =
                    if (tldrList.isEmpty()) emptyList() else tldrList[0]
                        .getMicroformatListWrappingInlineElements(renderer)
                if (tldrList.size > 1) {
                    tldrList.drop(1).forEach {
                        problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Markup.MRK051, it))
                    }
                }

                // Only the first See Also tag anywhere in the topic is used for categories and
                // style.
                val seeAlsoTag =
                    element.getDescendantElementsByType(SeeAlso::class.java).firstOrNull()
                // Categories are collected only when a See Also tag exists and the help module has
                // a categories root; otherwise the list stays empty and the JSON leaves out
                // `seeAlso`.
                val categories = mutableListOf<DataArticleProps.Category>().apply {
                    if (seeAlsoTag != null) {
                        val ownedCategories = seeAlsoTag.getDescendantElementsByName("category")
                        val helpCategories = element.owner.helpModule.categoriesOwner.root

                        if (helpCategories != null) {
                            for (ownedCategory in ownedCategories) {
                                // A category without `ref` is reported as MRK008 and skipped.
                                val ref: String? = ownedCategory.getRawProperty("ref")
                                if (ref != null) {
                                    // Position 1 is used whenever the order cannot be read or the
                                    // category is unknown.
                                    var position = 1
                                    // An unknown ref is reported as CNF001 but still produces a
                                    // category, titled with the bundle's placeholder name.
                                    val foundCategory = helpCategories.getDeclaredElementById(ref)
                                    val category: DataArticleProps.Category =
                                        if (foundCategory != null) {
                                            try {
                                                // A non-numeric `order`, such as `first`, is
                                                // reported as CNF011 with the ref and the raw value,
                                                // and the position stays 1.
                                                position = foundCategory.getProperty("order")!!.toInt()
                                            } catch (pfe: NumberFormatException) {
                                                problemHolder.addProblem(
                                                    RuntimeProblem.fromTemplate(
                                                        ProblemId.Config.CNF011,
                                                        ownedCategory,
                                                        ref, foundCategory.getProperty("order")
                                                    )
                                                )
                                            }
                                            DataArticleProps.Category(
                                                foundCategory.getProperty("name"),
                                                position
                                            )
                                        } else {
                                            problemHolder.addProblem(
                                                RuntimeProblem.fromTemplate(
                                                    ProblemId.Config.CNF001, ownedCategory,
                                                    ref
                                                )
                                            )
                                            DataArticleProps.Category(
                                                NebulaBundle.message("seealso.syntetic.category.name"),
                                                position
                                            )
                                        }

                                    // Links whose target article is this same topic are reported
                                    // as REF010 and left out. Links with no resolved target are
                                    // kept.
                                    for (linkTag: A in ownedCategory.getChildren(A::class.java)) {
                                        if (linkTag.targetArticle != null) {
                                            if (linkTag.targetArticle == element.owner) {
                                                problemHolder.addProblem(
                                                    RuntimeProblem.fromTemplate(
                                                        ProblemId.Reference.REF010, linkTag
                                                    )
                                                )
                                                continue
                                            }
                                        }

                                        // The three-argument `Link` constructor copies the
                                        // description into both `tooltip` and `description`.
                                        category.links += DataArticleProps.Category.Link(
                                            linkTag.usableHref,
                                            linkTag.simpleTitle,
                                            linkTag.description
                                        )
                                    }

                                    // Categories whose links were all filtered out, or that had
                                    // none, are dropped.
                                    if (category.links.isNotEmpty()) {
                                        add(category)
                                    }
                                } else { // category ref is missing
                                    problemHolder.addProblem(
                                        RuntimeProblem.fromTemplate(
                                            ProblemId.Markup.MRK008,
                                            ownedCategory
                                        )
                                    )
                                }
                            }
                        } // No See Also categories defined in help root
                        // Sorting runs after all categories are added, using the ordering defined
                        // by `CategoryOrderComparator`.
                        sortWith(CategoryOrderComparator())
                    }
                }
                // Falls back to `SeeAlso.STYLE_DEFAULT` when the topic has no See Also tag or the
                // tag has no style.
                val seeAlsoStyle = seeAlsoTag?.style ?: SeeAlso.STYLE_DEFAULT

                // Empty microformat or category lists become null inside `DataArticleProps`, so
                // Gson leaves them out of the JSON.
                val dataArticleProps = DataArticleProps(microFormat, categories, seeAlsoStyle.value)
                val json = GSON.toJson(dataArticleProps)
                // Not escaped here: the HTML builder escapes attribute values itself.
                this.dataArticleProps = json

                val tocElement: TocElement?
                tocElement = element.owner.getUserData(currentProduct.getServiceKey<TocElement>())
                // The TOC entry is looked up through the product's service key. Without one,
                // breadcrumbs, navigation links and the browser-edit override check are all
                // skipped.
                val breadcrumbElements = tocElement?.ancestors
                // Ancestors with no parent, and `snippet` and `include` entries, are left out.
                // Each remaining `topic` property is turned into a URL where a word followed by
                // `.md` or `.html` becomes `.html`. For example, `intro.md` becomes `intro.html`.
                // The URLs are joined with `///`.
                breadcrumbs = breadcrumbElements?.filter {
                    !(it.parent == null || it.elementName == "snippet" || it.elementName == "include")
                }?.joinToString(separator = "/".repeat(3)) { tocElement ->
                    currentProduct.getUserData(BuildDataKeys.ContentSettings.WEB_ROOT) + "/" + currentProduct.getUserData(
                        BuildDataKeys.ContentSettings.WEB_PATH_PRODUCT_PART
                    ) + tocElement.getProperty("topic").orEmpty().replace(
                        """(\w+)\.(html|md)""".toRegex(),
                        "$1" + ".html"
                    )
                } ?: ""


                // Browser edits need both a help module and the `enable-browser-edits` build
                // profile flag, which defaults to false.
                val helpModule = currentProduct.helpModule
                if (helpModule != null && helpModule.buildProfiles.getBoolean(
                        productId,
                        "enable-browser-edits",
                        false
                    )
                ) {
                    val pathToModuleRoot = VfsUtilCore.getRelativePath(element.containerFile, helpModule.root)
                    browserEdit = true
                    // The override applies only when its `forElements` contains this TOC entry's
                    // topic. The URL is then the override URL plus the bare file name, with no
                    // folder path.
                    val override = currentProduct.getUserData(BuildDataKeys.ContentSettings.BROWSER_EDIT_URL_OVERRIDE)
                    if (override != null && tocElement != null && override.forElements.contains(tocElement.topic)) {
                        browserEditUrl = override.url + element.containerFile.name
                    } else {
                        // For example, profile URL `edit/` and a file at `topics/intro.md` under
                        // the module root give `edit/topics/intro.md`.
                        browserEditUrl =
                            helpModule.buildProfiles.getString(productId, "browser-edits-url", "") +
                                    pathToModuleRoot
                    }
                } else {
                    browserEdit = false
                    browserEditUrl = null
                }
                // Section names from all declared descendants are trimmed and deduplicated, so `
                // web` and `web` count once. A single distinct section gives null.
                sections = element
                    .declaredDescendantElements
                    .flatMap { elem: ModelTagElement -> elem.sectionsSet }
                    .map { s: String -> s.trim() }
                    .distinct()
                    .takeIf { it.size > 1 }
                    ?.joinToString(";", "[", "]")

                // Previous and next links come from the topic's position in the TOC. A topic that
                // is not in the TOC has none.
                if (tocElement != null) {
                    val prevArticle =
                        ArticleRenderUtils.getPrevFileNameAndTitle(generationInput, tocElement)
                    previousLink = prevArticle?.webName
                    previousTitle = prevArticle?.title

                    val nextArticle =
                        ArticleRenderUtils.getNextFileNameAndTitle(generationInput, tocElement)
                    nextLink = nextArticle?.webName
                    nextTitle = nextArticle?.title
                    // A topic that is in the TOC but has a blank title is reported as CNF002.
                    if (StringUtil.isEmptyOrSpaces(element.title)) {
                        problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.Config.CNF002, element))
                    }
                } else {
                    previousLink = null
                    previousTitle = null
                    nextLink = null
                    nextTitle = null
                }

                // Starts as the build start time. It is replaced only when VCS dating is on and
                // the build has no target language.
                var generationStamp = startStopOptions.startTimestamp

                if (currentProduct.getUserData(BuildDataKeys.ContentSettings.USE_VCS) == true
                    && startStopOptions.targetLangCode == null
                ) {
                    // Each failed lookup, whether no VCS, no diff provider or no revision
                    // description, prints a line to the start/stop output and keeps the start
                    // timestamp.
                    val vcs = ChangesUtil.getVcsForFile(
                        element.containerFile,
                        element.owner.helpSolution.ideaProject
                    )
                    if (vcs != null) {
                        val diffProvider = vcs.diffProvider
                        if (diffProvider != null) {
                            // The diff provider is cast to `DiffMixin` to read the current
                            // revision date of the topic file.
                            val vcsRevisionDescription = (diffProvider as DiffMixin).getCurrentRevisionDescription(
                                element.containerFile
                            )
                            if (vcsRevisionDescription != null) {
                                generationStamp = vcsRevisionDescription.revisionDate
                            } else {
                                startStopOptionsOut.println(
                                    "No revision description for file " + element.containerFile.name
                                )
                            }
                        } else {
                            startStopOptionsOut.println("No diff provider for file " + element.containerFile.name)
                        }
                    } else {
                        startStopOptionsOut.println("No VCS for file " + element.containerFile.name)
                    }
                }
                // The stamp is stored on the owning article before formatting, so other code can
                // read the same value through `LAST_MODIF_STAMP`.
                element.owner
                    .putUserData(BuildDataKeys.Engine.LAST_MODIF_STAMP, generationStamp)
                lastModified = DATE_FORMAT.format(generationStamp)
                colorPreset = currentProduct.getUserData(BuildDataKeys.ContentSettings.COLOR_PRESET)
                primaryColor = currentProduct.getUserData(BuildDataKeys.ContentSettings.PRIMARY_COLOR)
                // The raw value of the `instance-version` context variable is interpolated for
                // this topic. Interpolation errors are added to the topic, and the unwrapped
                // result becomes `version`.
                var productVersionRaw = (element.contextVariables.getOrDefault(
                    "instance-version",
                    null
                ) as ModelRootOwner.InterpolationVariable).getRawValue(element)

                version = element.interpolateString(productVersionRaw)
                    .unwrapErrors { element.addError(it) }

                // Blank or missing keywords give null, so `notNullMeta` writes no keywords tag.
                val kw = element.getProperty("meta-keywords")
                keywords = if (!kw.isNullOrBlank()) kw else null

                // `finalTitle` must be non-null here, or the `!!` throws.
                val articleTitle = element.finalTitle!!
                // The article title, or the product name when that title is blank.
                title = if (articleTitle.isNotBlank()) articleTitle else currentProduct.name
                this.productName = currentProduct.name
                // The label is set only when the topic has a `switcher-label` property; otherwise
                // it is null.
                this.sectionsLabel = if (element.hasProperty("switcher-label")) element.getProperty("switcher-label") else null
                // The availability is written as `data-label-id` on the heading when it is not
                // null.
                availability = ArticleRenderUtils.getAvailability(element)
            } else {
                // Library topics are reported as TOC002 against their TOC entry. Every field still
                // has to be assigned, because `val` properties need a value on each branch.
                problemHolder.addProblem(RuntimeProblem.fromTemplate(ProblemId.TableOfContents.TOC002, element.associatedTocElement))
                hasMermaid = false
                mermaidCss = null
                isPreview = false
                analyticsBodyHtml = null
                analyticsHeadScript = null
                isStartingPage = false
                USE_NOINDEX = false
                USE_DEFAULT_FAVICONS = false
                CUSTOM_FAVICONS_BLOCK = null
                FRONTEND_APP_URL = null
                builtOn = null
                buildNumber = null
                ogMetaImage = null
                ogTwitter = null
                ogUrlRoot = null
                ogUrl = null
                canonicalMeta = null
                targetLang = null
                customMeta = null
                webDescription = null
                dataArticleProps = null
                breadcrumbs = null
                browserEdit = false
                browserEditUrl = null
                sections = null
                lastModified = null
                colorPreset = null
                primaryColor = null
                version = null
                previousLink = null
                previousTitle = null
                nextLink = null
                nextTitle = null
                keywords = null
                title = null
                productName = null
                sectionsLabel = null
                dataPageAttributes = emptyMap()
                availability = null
            }
        }

        /**
         * Takes the frontend URL for this build and preview mode and makes sure it ends with a
         * slash.
         */
        private fun computeFrontendAppUrl(renderer: Renderer): String {
            return ensureEndsWith(
               FrontendApp.computeFrontendUrl(renderer.startStopOptions, renderer.generationInput).url,
                "/"
            )
        }

        /**
         * The override system property is returned as it is, without checking its format.
         * Otherwise the current local time is used in ISO local date-time form.
         */
        private fun computeBuiltOnTimeStamp(): String {

            return System.getProperty(SYSTEM_PROPERTY_OVERRIDE_BUILT_ON_TIMESTAMP)
                ?: LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        }

        /**
         * The system property takes priority over the `BUILD_NUMBER` environment variable, and the
         * special value `<null>` forces no build number.
         */
        private fun computeBuildNumber(): String? {

            val buildNumberOverride = System.getProperty(SYSTEM_PROPERTY_OVERRIDE_BUILD_NUMBER)
            // An override of `<null>` gives null even when `BUILD_NUMBER` is set. Any other
            // override is used as it is.
            return if (buildNumberOverride != null) {
                if (SPECIAL_VALUE_OVERRIDE_BUILD_NUMBER_NULL == buildNumberOverride) null else buildNumberOverride
            } else {
                // With no override, the result is the environment value, or null if that variable
                // is unset.
                System.getenv(SYSTEM_ENV_BUILD_NUMBER)
            }
        }


        /**
         * Gson serializes this class into `data-article-props`. The field names `seeAlsoStyle`,
         * `microFormat` and `seeAlso` become the JSON keys.
         */
        class DataArticleProps(
            microFormat: List<String>,
            seeAlso: MutableList<Category>?,
            seeAlsoStyle: String
        ) {

            private val seeAlsoStyle: String

            private val microFormat: List<String>?
            private val seeAlso: MutableList<Category>?

            init {
                this.seeAlsoStyle = seeAlsoStyle
                // An empty list is stored as null, so Gson omits the key instead of writing an
                // empty array.
                this.microFormat = if (microFormat.isEmpty()) null else microFormat
                // Null and empty category lists are both stored as null.
                this.seeAlso = if (seeAlso == null || seeAlso.isEmpty()) null else seeAlso
            }

            /**
             * `links` stays mutable so that links can be appended after the category is built.
             */
            class Category {
                private var title: String?
                val links: MutableList<Link>
                @Transient
                val order: Int

                /**
                 * Unlike the two-argument constructor, this one keeps the caller's link list as it
                 * is.
                 */
                constructor(title: String, links: MutableList<Link>, order: Int) {
                    this.title = title
                    this.links = links
                    this.order = order
                }

                /**
                 * Starts with an empty `ArrayList` that the See Also loop fills.
                 */
                constructor(title: String?, order: Int) {
                    this.title = title
                    this.links = ArrayList()
                    this.order = order
                }

                /**
                 * Gson serializes these private fields as the link's JSON. A null `tooltip` or
                 * `description` is left out.
                 */
                class Link {
                    private var url: String?
                    private var text: String
                    private var tooltip: String?
                    private var description: String?

                    constructor(url: String, text: String) {
                        // This constructor leaves both `tooltip` and `description` null.
                        this.url = url
                        this.text = text
                        this.tooltip = null
                        this.description = null
                    }

                    /**
                     * The same `tooltip` value is stored in `description` too, so both JSON keys
                     * hold the same text.
                     */
                    constructor(url: String?, text: String, tooltip: String?) {
                        this.url = url
                        this.text = text
                        this.tooltip = tooltip
                        this.description = tooltip
                    }
                }
            }
        }
    }

}
