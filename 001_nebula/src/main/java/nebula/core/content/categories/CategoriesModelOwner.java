/*
 * Ties the c.list file of a help module to a model whose root type is Categories. It supplies one
 * extra tag-to-constructor mapping, so that categories tags are built as Categories elements.
 */
package nebula.core.content.categories;

import com.intellij.psi.xml.XmlTag;

import java.util.Map;

import nebula.core.model.ModelRootOwner;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Root model element for <code>c.list</code>  file.
 */
public class CategoriesModelOwner extends ModelRootOwner<Categories> {

	@NonNls public static final String CATEGORIES = "categories", C_LIST = "c.list";

	/**
	 * Map.ofEntries builds an immutable map that every instance shares. A repeated key would make
	 * it throw when the class is initialised.
	 */
	@SuppressWarnings({"MagicNumber", "SizeReplaceableByIsEmpty"})
	private static final Map<String, ModelRootOwner.ElementProvider> CLASS_MAP = Map.ofEntries(
			Map.entry(CATEGORIES, (ElementProvider<XmlTag, Categories>) Categories::new)
	);

	/**
	 * Create <strong>CategoriesModelOwner</strong> instance.
	 *
	 * @param helpModule the {@link HelpModule} instance
	 */
	public CategoriesModelOwner(@NotNull final HelpModule helpModule) {
		super(helpModule, C_LIST);
	}

	@Override
	@NotNull
	@SuppressWarnings("rawtypes")
	public Map<String, ModelRootOwner.ElementProvider> getAdditionalElementProviders() {
		return CLASS_MAP;
	}

}
