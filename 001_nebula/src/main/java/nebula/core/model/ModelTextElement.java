/*
 * Represents a text node of the model, backed by an XmlText. Its text content is built from the
 * raw source text: each CDATA section is swapped for its HTML-escaped body, then variables are
 * interpolated in the requested scope, and finally the caps modifier is applied. Interpolation
 * problems are reported on the content parent, except when the direct parent is a CodeBlock.
 */
package nebula.core.model;

import com.intellij.psi.xml.XmlText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nebula.core.content.article.tags.CodeBlock;
import nebula.core.problems.MayBeProblem;
import nebula.util.CapsUtils;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"ClassHasNoToStringMethod", "SuspiciousRegexArgument"})
public class ModelTextElement extends ModelBaseElement<XmlText> implements ModelTextRepresentation {

    // The lazy match with DOTALL lets a body span lines and ends each section at its first "]]>".
    private static final Pattern CDATA = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL);

    ModelTextElement(@NotNull ModelTagElement parent, @Nullable String product, @NotNull XmlText baseElement) {
        super(parent.owner, parent, product, baseElement);
    }

    @Override
    public boolean isInlineElement() {
        // Text always counts as inline content.
        return true;
    }

    @Override
    public @NotNull String getTextContent(ModelRootOwner.InterpolationVariable.Scope useVarScope,
                                          @NotNull CapsUtils.CapsModifier capsModifier) {
        @Nullable String raw = getTextContentNoVars();
        var elementForError = getContentParent();
        MayBeProblem<String> stringMayBeProblem = interpolateString(raw, null, useVarScope);
        // inside a code block interpolation problems are not reported
        String interpolated = parent instanceof CodeBlock
                ? stringMayBeProblem.getResult()
                : stringMayBeProblem
                .unwrapErrors(elementForError::addError);
        // The modifier runs after interpolation, so substituted variable values are capitalized
        // too.
        return capitalize(interpolated, capsModifier);
    }

    @Override
    public @NotNull String getTextContentNoVars() {
        // Each CDATA section is replaced by its HTML-escaped body, so "<![CDATA[a<b]]>" becomes
        // "a&lt;b". quoteReplacement keeps "$" and "\" in the body literal.
        return CDATA.matcher(getRawTextContent()).replaceAll(match ->
                Matcher.quoteReplacement(StringEscapeUtils.escapeHtml4(match.group(1))));
    }

    @Override
    public @NotNull String getRawTextContent() {
        // Returns the text exactly as in the source, with CDATA markers still in place.
        return getBaseElement().getText();
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitTextElement(this);
    }
}
