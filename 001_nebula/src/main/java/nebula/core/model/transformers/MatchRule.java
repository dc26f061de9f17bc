/*
 * Describes which XmlTag a rule accepts. A rule can set a tag name or list of names, required
 * attributes with value predicates, forbidden attributes, an optional rule for the parent tag and
 * extra conditions on the whole tag. Rules start from of and are then refined with the with,
 * without and withCondition methods, which change this rule in place and return it for chaining.
 * matches checks the parts in that order and stops at the first failure.
 */
package nebula.core.model.transformers;

import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import nebula.util.Utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MatchRule {

    private final Set<String> name;
    private final Map<String, Function<String, Boolean>> properties = new HashMap<>();
    private final Set<String> withoutProps = new HashSet<>();
    private final List<Function<XmlTag, Boolean>> conditions = new ArrayList<>();
    private final boolean isAll;

    /**
     * Package-private and set outside the builders. When non-null, the tag's parent must also
     * match it, and a tag with no parent never does, because matches(null) is false.
     */
    MatchRule parent = null;

    private MatchRule(@NotNull String name) {
        // The name may list several tag names joined by Utils.LIST_SEPARATOR_DEFAULT. Set.of
        // throws IllegalArgumentException if the same name appears twice.
        this.name = Set.of(name.split(Utils.LIST_SEPARATOR_DEFAULT));
        // Only the exact string "*" matches any name; a "*" inside a list is treated as a plain
        // name.
        isAll = name.equals("*");
    }

    @NotNull
    public static MatchRule of(@NotNull String name) {
        return new MatchRule(name);
    }

    @NotNull
    public MatchRule with(@NotNull String propName, @NotNull String propValue) {
        // properties is keyed by attribute name, so a second with for the same attribute replaces
        // the earlier predicate.
        properties.put(propName, s -> s.equals(propValue));
        return this;
    }

    @NotNull
    MatchRule with(@NotNull String propName) {
        properties.put(propName, s -> true);
        return this;
    }

    @NotNull
    MatchRule with(@NotNull String propName, @NotNull Function<String, Boolean> propValueMatcher) {
        properties.put(propName, propValueMatcher);
        return this;
    }

    @NotNull
    MatchRule without(@NotNull String propName) {
        withoutProps.add(propName);
        return this;
    }

    @NotNull
    MatchRule withCondition(@NotNull Function<XmlTag, Boolean> condition) {
        conditions.add(condition);
        return this;
    }

    public boolean matches(@Nullable XmlTag tag) {
        if (tag == null) {
            return false;
        }
        if (!isAll && !name.contains(tag.getName())) {
            return false;
        }
        var attributes = tag.getAttributes();
        // A tag without attributes cannot hold any required attribute, so it fails early.
        if (attributes.length == 0 && !properties.isEmpty()) {
            return false;
        }
        // && binds tighter than ||, so this fails when the parent rule rejects the parent tag. It
        // also fails, independently, when any forbidden attribute is present.
        if (parent != null && !parent.matches(tag.getParentTag()) || ContainerUtil.exists(attributes, attribute -> withoutProps.contains(attribute.getName()))) {
            return false;
        } else {
            for (var n : properties.keySet()) {
                XmlAttribute a = tag.getAttribute(n);
                if (a == null) {
                    return false; // attribute is not found but value expected
                }
                String value = a.getValue();
                if (value == null) {
                    return false; // attribute is found but value isn't but expected
                }
                if (!properties.get(n).apply(value)) {
                    return false; // value is found but doesn't match
                }
            }
        }
        if (conditions.isEmpty()) {
            return true;
        }
        // Every condition must return true. With one condition returning true and another false,
        // exists finds the false one and matches returns false.
        var conditionFailed = ContainerUtil.exists(conditions, condition -> !condition.apply(tag));
        return !conditionFailed;
    }
}
