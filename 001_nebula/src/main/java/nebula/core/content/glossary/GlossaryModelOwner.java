/*
 * Ties glossary.xml of a help module to a model rooted at Terms. It registers constructors for the
 * terms and term tags, so those tags are built as Terms and Term elements.
 */
package nebula.core.content.glossary;

import com.intellij.psi.xml.XmlTag;

import java.util.Map;

import nebula.core.model.ModelRootOwner;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Root model element for <code>glossary.xml</code>  file.
 */
public class GlossaryModelOwner extends ModelRootOwner<Terms> {

	/**
	 * The keys come from the element classes' own tag constants, so changing a constant changes
	 * which tag is matched. The immutable map is shared by every owner instance.
	 */
	@SuppressWarnings({"MagicNumber", "SizeReplaceableByIsEmpty"})
	private static final Map<String, ModelRootOwner.ElementProvider> CLASS_MAP = Map.ofEntries(
			Map.entry(Term.TERM, (ElementProvider<XmlTag, Term>) Term::new),
			Map.entry(Terms.TERMS, (ElementProvider<XmlTag, Terms>) Terms::new)
	);

	@NonNls public static final String GLOSSARY_XML = "glossary.xml";

	/**
	 * Create <strong>GlossaryModelOwner</strong> instance.
	 *
	 * @param helpModule the {@link HelpModule} instance
	 */
	public GlossaryModelOwner(@NotNull HelpModule helpModule) {
		super(helpModule, GLOSSARY_XML);
	}

	@Override
	@NotNull
	@SuppressWarnings("rawtypes")
	public Map<String, ModelRootOwner.ElementProvider> getAdditionalElementProviders() {
		return CLASS_MAP;
	}

}
