/*
 * Ties ignore-capitalization-list.xml of a help module to a model rooted at IgnoreForMode. It maps
 * seven tag names to constructors, so each tag becomes its own element class, which IgnoreForMode
 * then filters by class when merging entries.
 */
package nebula.core.content.ignore;

import com.intellij.psi.xml.XmlTag;

import java.util.Map;

import nebula.core.model.ModelRootOwner;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Root model element for <code>ignore-capitalization-list.xml</code> file.<br>
 */
public class IgnoreCapsModelOwner extends ModelRootOwner<IgnoreForMode> {

	@NonNls
	public static final String IGNORE_CAPS_LIST = "ignore-capitalization-list.xml";

	/**
	 * The keys are literal strings that must match the XML tag names exactly. A duplicate key
	 * would make Map.ofEntries throw when the class loads.
	 */
	@SuppressWarnings({"MagicNumber", "SizeReplaceableByIsEmpty"})
	private static final Map<String, ModelRootOwner.ElementProvider> CLASS_MAP = Map.ofEntries(
			Map.entry("item", (ElementProvider<XmlTag, Item>) Item::new),
			Map.entry("lower", (ElementProvider<XmlTag, Lower>) Lower::new),
			Map.entry("upper", (ElementProvider<XmlTag, Upper>) Upper::new),
			Map.entry("title", (ElementProvider<XmlTag, Title>) Title::new),
			Map.entry("sentence", (ElementProvider<XmlTag, Sentence>) Sentence::new),
			Map.entry("all", (ElementProvider<XmlTag, All>) All::new),
			Map.entry("ignore-for-mode", (ElementProvider<XmlTag, IgnoreForMode>) IgnoreForMode::new)

	);

	/**
	 * Create <strong>IgnoreCapsModelOwner</strong> instance.
	 *
	 * @param helpModule the {@link HelpModule} instance
	 */
	public IgnoreCapsModelOwner(@NotNull final HelpModule helpModule) {
		super(helpModule, IGNORE_CAPS_LIST);
	}

	@Override
	@NotNull
	@SuppressWarnings("rawtypes")
	public Map<String, ModelRootOwner.ElementProvider> getAdditionalElementProviders() {
		return CLASS_MAP;
	}

}
