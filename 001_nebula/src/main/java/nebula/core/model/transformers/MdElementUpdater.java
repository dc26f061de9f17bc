/*
 * Maps tag names produced from markdown onto the target tag set, for ElementUpdaterBase to apply
 * by taking the first matching pair per tag. The static initializer fills one shared map, and most
 * tags get a single unconditional rule. a, code and blockquote get match rules that choose among
 * variants by attribute, and dd gets a value updater that pulls in its dt. Finally, tooltip,
 * control, path and emphasis receive a rule that applies only when a term attribute is present.
 * Every instance returns the same map.
 */
package nebula.core.model.transformers;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.content.article.tags.ListTag;
import nebula.core.project.HelpSolution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MdElementUpdater extends ElementUpdaterBase {

    /**
     * The pair accepts the tag only when it has a term attribute, with any value. Its UpdateRule
     * targets the same tag name and carries keyed data under the glossary tooltip key, built by
     * XmlElementUpdater.extractTooltipForTag.
     */
    static final Function<String, Pair<MatchRule, UpdateRule>> TOOLTIP_RULE_GENERATOR = tagName ->
            new Pair<>(MatchRule.of(tagName).with("term"),
                    UpdateRule.to(tagName).withKeyedData(BuildDataKeys.Engine.GLOSSARY_TOOLTIP, XmlElementUpdater::extractTooltipForTag));

    static final Function<String, List<Pair<MatchRule, UpdateRule>>> TOOLTIP_RULES_LIST_GENERATOR = tagName ->
            List.of(TOOLTIP_RULE_GENERATOR.apply(tagName));


    /**
     * The lists stored here come from List.of and cannot be modified, which is why the tooltip
     * step below builds a new list instead of adding to an existing one.
     */
    private static final Map<String, List<Pair<MatchRule, UpdateRule>>> TAG_UPDATE_RULES = new HashMap<>();

    static {
        TAG_UPDATE_RULES.put("kbd", oneRule(UpdateRule.to("shortcut")));
        TAG_UPDATE_RULES.put("del", oneRule(UpdateRule.to("s")));
        TAG_UPDATE_RULES.put("h1", oneRule(UpdateRule.to("h2")));
        TAG_UPDATE_RULES.put("dd", oneRule(UpdateRule.to("def").withValueUpdater(def -> {

            // The title text comes from the nearest preceding sibling tag when it is the dt. Its
            // children's raw text, markup included, becomes a title placed first inside the def.
            var dt = PsiTreeUtil.getPrevSiblingOfType(def, XmlTag.class);
            // With no dt directly before the dd, the def gets no title. Once dt tags have been
            // deleted, for instance by ElementRemover, no title is made either.
            if (dt != null && "dt".equals(dt.getName())) {
                StringBuilder tagText = new StringBuilder();
                for (XmlTagChild ch : PsiTreeUtil.getChildrenOfTypeAsList(dt, XmlTagChild.class)) {
                    tagText.append(ch.getText());
                }
                // The title is placed before the def's existing content; an empty def just
                // receives it.
                var title = def.createChildTag("title", "", tagText.toString(), false);
                var children = PsiTreeUtil.getChildrenOfTypeAsList(def, XmlTagChild.class);
                if (children.isEmpty()) {
                    def.add(title);
                } else {
                    def.addBefore(title, children.get(0));
                }
            }

        })));
        TAG_UPDATE_RULES.put("dl", oneRule(UpdateRule.to("deflist")));
        TAG_UPDATE_RULES.put("th", oneRule(UpdateRule.to("td")));
        TAG_UPDATE_RULES.put("em", oneRule(UpdateRule.to("i")));
        TAG_UPDATE_RULES.put("strong", oneRule(UpdateRule.to("b")));
        // Pairs are tried in order. An a without href but with name is updated to anchor. An a
        // whose href starts with # stays an a, gets an anchor attribute and has href listed for
        // removal. Any other a matches neither pair and is left as is.
        TAG_UPDATE_RULES.put("a", List.of(
                new Pair<>(MatchRule.of("a").without("href").with("name"), UpdateRule.to("anchor").with("name")),
                new Pair<>(MatchRule.of("a").with("href", href -> href.startsWith("#")), UpdateRule
                        .to("a").with("anchor").without("href").withPropUpdater("anchor", xmlTag -> {
                            String href = xmlTag.getAttributeValue("href");
                            // The rule matched only because href starts with "#", so substring(1)
                            // drops exactly that character; href="#setup" gives "setup".
                            return href == null ? "" : href.substring(1);
                        }))));
        TAG_UPDATE_RULES.put("ul", oneRule(UpdateRule.to("list")));
        // An ordered list gets decimal style and type. start defaults to "1" when missing or
        // blank, so <ol start="3"> keeps 3.
        TAG_UPDATE_RULES.put("ol", oneRule(UpdateRule.to("list")
                .with("style", ListTag.ListStyle.DECIMAL.getValue())
                .with("type", ListTag.ListStyle.DECIMAL.getValue())
                .withPropUpdater("start", xmlTag -> {
                    String start = xmlTag.getAttributeValue("start");
                    return StringUtil.isEmptyOrSpaces(start) ? "1" : start;
                })
        ));
        // Only code tags with a class attribute match, so code without a class is untouched.
        TAG_UPDATE_RULES.put("code", onePairOf(MatchRule.of("code").with("class"),
                UpdateRule.to("code").with("lang").without("class").with("style", "block").withPropUpdater("lang", tag -> {
                    XmlAttribute codeClass = tag.getAttribute("class");
                    var codeLang = "text";
                    if (codeClass != null) {
                        // The language is the text after the first dash, so
                        // class="language-kotlin" gives kotlin. A class with no dash, or nothing
                        // after it, keeps "text".
                        var s = StringUtil.substringAfter(codeClass.getValue(), "-");
                        if (!StringUtil.isEmptyOrSpaces(s)) {
                            codeLang = s;
                        }
                    }
                    return codeLang;
                })));
        // Only the exact styles warning, note and tip are matched, and a blockquote without a
        // style becomes tip. One with any other style matches no pair and is left unchanged.
        TAG_UPDATE_RULES.put("blockquote", List.of(
                Pair.create(MatchRule.of("blockquote").with("style", "warning"), UpdateRule.to("warning").without("style")),
                Pair.create(MatchRule.of("blockquote").with("style", "note"), UpdateRule.to("note").without("style")),
                Pair.create(MatchRule.of("blockquote").with("style", "tip"), UpdateRule.to("tip").without("style")),
                Pair.create(MatchRule.of("blockquote").without("style"), UpdateRule.to("tip"))
        ));

        // The term rule is appended after any rules already present for the name, so those rules
        // are tried first.
        Set.of("tooltip", "control", "path", "emphasis").forEach(tagName -> {
            var existingRules = TAG_UPDATE_RULES.get(tagName);
            if (existingRules != null) {
                var newRules = new ArrayList<>(existingRules);
                newRules.add(TOOLTIP_RULE_GENERATOR.apply(tagName));
                TAG_UPDATE_RULES.put(tagName, newRules);
            } else {
                TAG_UPDATE_RULES.put(tagName, TOOLTIP_RULES_LIST_GENERATOR.apply(tagName));
            }
        });

    }

    public MdElementUpdater(HelpSolution solution) {
        super(solution);
    }

    @Override
    @NotNull
    protected Map<String, List<Pair<MatchRule, UpdateRule>>> getRules() {
        return TAG_UPDATE_RULES;
    }

    private static List<Pair<MatchRule, UpdateRule>> oneRule(@NotNull UpdateRule updateRule) {
        // A null MatchRule makes ElementUpdaterBase apply the rule to every tag with that name.
        return onePairOf(null, updateRule);
    }

    private static List<Pair<MatchRule, UpdateRule>> onePairOf(@Nullable MatchRule matchRule, @NotNull UpdateRule updateRule) {
        return List.of(Pair.create(matchRule, updateRule));
    }
}
