/*
 * Supplies the rule table that ElementUpdaterBase works from for inline XML tags. Each of eleven
 * tag names maps to a one-element list holding a MatchRule built from that name and "term", paired
 * with an UpdateRule that keeps the tag name and stores the term's glossary definition as copyable
 * user data under the tooltip key. The table is built once in static fields and shared by every
 * instance, and the constructor only hands the solution to the base class.
 */
package nebula.core.model.transformers;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import nebula.core.compiler.BuildDataKeys;
import nebula.core.content.glossary.GlossaryModelOwner;
import nebula.core.content.glossary.Terms;
import nebula.core.project.HelpSolution;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic tag update class
 */
public class XmlElementUpdater extends ElementUpdaterBase {
  /**
   * Because UpdateRule.to gets the same name the tag already has, update never renames the tag.
   * The tooltip text is computed only when update runs.
   */
  static final Function<String, Pair<MatchRule, UpdateRule>> TOOLTIP_RULE_GENERATOR = tagName -> Pair.create(
      MatchRule.of(tagName).with("term"),
      UpdateRule.to(tagName)
          .withKeyedData(BuildDataKeys.Engine.GLOSSARY_TOOLTIP, XmlElementUpdater::extractTooltipForTag)
  );

  /**
   * Finds the module that owns the tag's file and looks up the term attribute in that module's
   * glossary. It returns null when the module has no glossary or the glossary has no root.
   */
  @Nullable
  static String extractTooltipForTag(@NotNull XmlTag xmlTag, @NotNull HelpSolution solution) {
    final @Nullable GlossaryModelOwner glossary = solution.getModuleForFile(xmlTag.getContainingFile()).getGlossary();
    if (glossary != null) {
      final @Nullable Terms terms = glossary.getRoot();
      if (terms != null) {
        return terms.getTermDefinition(xmlTag.getAttributeValue("term"));
      }
    }
    return null;
  }
  static final Function<String, List<Pair<MatchRule, UpdateRule>>> TOOLTIP_RULES_LIST_GENERATOR = tagName -> List.of(TOOLTIP_RULE_GENERATOR.apply(tagName));

  /**
   * Keys are the tag names themselves, via Objects::toString. Set.of throws at class
   * initialisation if a name is listed twice.
   */
  private static final Map<String,List<Pair<MatchRule,UpdateRule>>> TAG_UPDATE_RULES = Set.of(
      "b", "code", "control", "emphasis", "font", "i", "ui-path", "path", "s", "tooltip", "u"
  ).stream().collect(Collectors.toMap(Objects::toString,TOOLTIP_RULES_LIST_GENERATOR));


  /**
   * instantiates updater for xml tags
   */
  public XmlElementUpdater(@NotNull HelpSolution solution) {
    super(solution);
  }

  @Override
  protected @NotNull Map<String, List<Pair<MatchRule, UpdateRule>>> getRules() {
    return TAG_UPDATE_RULES;
  }
}
