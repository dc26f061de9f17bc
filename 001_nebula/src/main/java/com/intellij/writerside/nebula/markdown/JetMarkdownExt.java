/*
 * Adds source-position attributes to HTML that the flexmark renderer produces.
 * OriginalElementPosition is the renderer extension: it keeps the renderer's options holder and
 * registers two factories. One makes OriginalElementPositionProvider, which adds offset attributes
 * to elements built by the standard renderers and then cleans attribute names. The other makes
 * InlineHtmlRender, which writes inline HTML, HTML blocks and inline code itself with the
 * attributes spliced into each opening tag. Both get offsets from OffsetAttributes.forNode, using
 * the markdown text stored under ORIGINAL_CONTENT in the render options.
 */
package com.intellij.writerside.nebula.markdown;

import com.intellij.writerside.nebula.markdown.positions.OffsetAttributes;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.HtmlBlock;
import com.vladsch.flexmark.ast.HtmlInline;
import com.vladsch.flexmark.html.AttributeProvider;
import com.vladsch.flexmark.html.AttributeProviderFactory;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.IndependentAttributeProviderFactory;
import com.vladsch.flexmark.html.renderer.AttributablePart;
import com.vladsch.flexmark.html.renderer.LinkResolverContext;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.DataKey;
import com.vladsch.flexmark.util.data.MutableDataHolder;
import com.vladsch.flexmark.util.html.Attribute;
import com.vladsch.flexmark.util.html.MutableAttributes;
import com.vladsch.flexmark.util.misc.Pair;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * This extension adds the start/end offset attributes to certain elements in the processed Markdown. These
 * offsets are the <i>source</i> (i.e., pre-processed markdown) offsets (hence the origin).
 */
public class JetMarkdownExt {

    /**
     * The current originalContent markdown to process
     */
    public final static DataKey<String> ORIGINAL_CONTENT = new DataKey<>("ORIGINAL_CONTENT", "");

    /**
     * Group 1 is the optional link text, group 2 the target, and group 3 a trailing {nullable}
     * marker; [Foo](bar){nullable} gives Foo, bar and the marker, while [](bar) leaves group 1
     * null.
     */
    private final static Pattern LINK = Pattern.compile("\\[(.+?)?]\\((.+?)\\)(\\{nullable})*");

    /**
     * A null input gives "". '&' is replaced first so the entities added by the later replacements
     * are not escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    public static String escapeHtml(String origin) {
        return origin == null ? "" : origin.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    static class OriginalElementPosition implements HtmlRenderer.HtmlRendererExtension {

        @SuppressWarnings({"InstantiationOfUtilityClass", "MethodMayBeStatic"})
        static OriginalElementPosition create() {
            return new OriginalElementPosition();
        }

        MutableDataHolder options;

        @Override
        public void rendererOptions(@NotNull MutableDataHolder options) {
            // Kept so every provider made by this extension's factory reads ORIGINAL_CONTENT from
            // the same holder at render time.
            this.options = options;
        }

        @Override
        public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
            rendererBuilder.attributeProviderFactory(OriginalElementPositionProvider.Factory(this));
            rendererBuilder.nodeRendererFactory(InlineHtmlRender.Factory());
        }

    }

    /**
     * Each handler builds the final HTML text itself and hands it to addOffsetAttributes, which
     * does the writing.
     */
    static class InlineHtmlRender implements NodeRenderer {

        /**
         * Only lowercase names match, and '/' is not in the class, so closing tags such as </a>
         * are left alone; the group holds the opener without '>', such as <code.
         */
        private static final Pattern TAG_START = Pattern.compile("(<[a-z\\-][a-z0-9\\-]*)");

        /**
         * Name n and value v become n="v" with a space on each side; the value is inserted as
         * given.
         */
        private static final String ATTRIBUTE = " %s=\"%s\" ";
        /**
         * Markers which, when the node after a code span ends with them, turn off link conversion
         * for that span.
         */
        private static final Set<String> DISABLE_LINKS = Set.of("{disable-links}", "{:disable-links}");

        static NodeRendererFactory Factory() {
            return new NodeRendererFactory() {
                @NotNull
                @Override
                public NodeRenderer apply(@NotNull DataHolder options) {
                    return new InlineHtmlRender();
                }
            };
        }


        @Override
        public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
            Set<NodeRenderingHandler<?>> result = new HashSet<>();
            result.add(new NodeRenderingHandler<>(HtmlInline.class, new NodeRenderingHandler.CustomNodeRenderer<HtmlInline>() {
                @Override
                public void render(HtmlInline node, NodeRendererContext context, HtmlWriter html) {
                    addOffsetAttributes(context, String.valueOf(node.getChars()), node);
                }
            }));
            result.add(new NodeRenderingHandler<>(HtmlBlock.class, new NodeRenderingHandler.CustomNodeRenderer<HtmlBlock>() {
                @Override
                public void render(HtmlBlock node, NodeRendererContext context, HtmlWriter html) {
                    addOffsetAttributes(context, String.valueOf(node.getChars()), node);
                }
            }));
            result.add(new NodeRenderingHandler<>(Code.class, new NodeRenderingHandler.CustomNodeRenderer<Code>() {
                @Override
                public void render(Code node, NodeRendererContext context, HtmlWriter html) {
                    StringBuilder result = new StringBuilder();
                    result.append("<code>");

                    Node next = node.getNext();
                    // Example: a code span followed by a node ending in {disable-links} is written
                    // as escaped text with its backticks removed and no anchor.
                    if (next != null && DISABLE_LINKS.stream().anyMatch(link -> next.getChars().endsWith(link))) {
                        String s = String.valueOf(next.getChars());
                        BasedSequence codeContent = node.getChars();
                        for (String link : DISABLE_LINKS) {
                            if (s.endsWith(link)) {
                                //hide it
                                codeContent = node.getChars().replace(link, "");
                            }
                        }

                        result.append(escapeHtml(String.valueOf(codeContent.replace("`", ""))));
                    } else {
                        // Escaping comes before link matching, so a < or > typed in the span
                        // becomes an entity and TAG_START later sees only the generated <code> and
                        // <a> openers; the matched target and text are therefore already escaped.
                        Matcher matcher = LINK.matcher(escapeHtml(String.valueOf(node.getChars().replace("`", ""))));
                        while (matcher.find()) {
                            String nullable = (matcher.groupCount() > 2) && "{nullable}".equals(matcher.group(3)) ? " nullable=\"true\"" : "";
                            // quoteReplacement stops $ and \ in the target or text from being read
                            // as group references; [Foo](bar){nullable} becomes <a href="bar"
                            // nullable="true">Foo</a>, and without the marker group 3 is null and
                            // the attribute is left out.
                            matcher.appendReplacement(result, Matcher.quoteReplacement("<a href=\"" + matcher.group(2) + "\"" + nullable + ">" + (matcher.group(1) == null ? "" : matcher.group(1)) + "</a>"));
                        }
                        matcher.appendTail(result);
                    }

                    result.append("</code>");

                    addOffsetAttributes(context, result.toString(), node);
                }
            }));
            return result;
        }

        /**
         * Gets this node's attribute pairs from OffsetAttributes, joins them with ATTRIBUTE and
         * writes chars with that string after every opener; chars <span>x</span> with one pair (n,
         * v) gives <span n="v" >x</span>. For a code span holding one link, both <code and <a
         * receive the same attributes.
         */
        private void addOffsetAttributes(NodeRendererContext context, String chars, Node node) {
            String originalContent = ORIGINAL_CONTENT.get(context.getOptions());
            OffsetAttributes offsetAttributes = OffsetAttributes.forNode(originalContent, node);
            String replacement = offsetAttributes.toAttributesList().stream()
                    .map(attr -> String.format(ATTRIBUTE, attr.getFirst(), attr.getSecond()))
                    .collect(Collectors.joining());

            context.getHtmlWriter().append(TAG_START.matcher(chars).replaceAll("$1" + replacement));
        }
    }

    /**
     * Adds the node's offset attributes, then renames any attribute whose name holds a character
     * other than a letter, digit, '-' or '_'.
     */
    static class OriginalElementPositionProvider implements AttributeProvider {

        private final static Pattern NAME_CLEANER = Pattern.compile("[^a-zA-Z0-9\\-_]");

        private final OriginalElementPosition pos;

        OriginalElementPositionProvider(OriginalElementPosition pos) {
            this.pos = pos;
        }

        static AttributeProviderFactory Factory(OriginalElementPosition originalElementPosition) {
            return new IndependentAttributeProviderFactory() {
                @NotNull
                @Override
                public AttributeProvider apply(@NotNull LinkResolverContext context) {
                    return new OriginalElementPositionProvider(originalElementPosition);
                }
            };
        }

        @Override
        public void setAttributes(@NotNull Node node, @NotNull AttributablePart part, @NotNull MutableAttributes attributes) {
            // Read at render time, not at construction, so the holder's current content is used.
            String originalContent = ORIGINAL_CONTENT.get(pos.options);
            OffsetAttributes offsetAttributes = OffsetAttributes.forNode(originalContent, node);

            offsetAttributes.toAttributesList().forEach(offset -> attributes.addValue(offset.getFirst(), offset.getSecond()));

            // strip invalid characters from attribute names; names starting with '#' become an id
            List<Attribute> toRemove = new ArrayList<>();
            // Changes are gathered while forEach walks the attributes and applied afterwards, so
            // the set is not modified during iteration.
            List<Pair<String, String>> toAdd = new ArrayList<>();
            attributes.forEach((name, attr) -> {
                Matcher matcher = NAME_CLEANER.matcher(attr.getName());
                if (matcher.find()) {
                    String tName, tValue;
                    if (attr.getName().startsWith("#")) {
                        tName = "id";
                        // For '#' names the cleaned name becomes the id value and the old value is
                        // dropped: #intro gives id="intro" and #my.id gives id="myid".
                        tValue = matcher.replaceAll("");
                    } else {
                        // Other names keep their value and lose their invalid characters, so
                        // data:x becomes datax; a name made only of invalid characters becomes
                        // empty.
                        tName = matcher.replaceAll("");
                        tValue = attr.getValue();
                    }
                    toAdd.add(new Pair<>(tName, tValue));
                    toRemove.add(attr);
                }
            });
            toAdd.forEach(pair -> attributes.addValue(pair.getFirst(), pair.getSecond()));
            toRemove.forEach(attr -> attributes.remove(attr.getName()));
        }
    }
}
