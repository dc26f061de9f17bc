/*
 * Root owner for a help module's r.list file. It registers an extra element provider in CLASS_MAP
 * that maps the "resources" tag name to the Resources constructor, which
 * getAdditionalElementProviders hands to the base owner.
 */
package nebula.core.config.resources;

import com.intellij.psi.xml.XmlTag;

import java.util.Map;

import nebula.core.model.ModelRootOwner;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ResourcesModelOwner extends ModelRootOwner<Resources>
{
	private static final Map<String, ElementProvider> CLASS_MAP = Map.<String, ElementProvider>ofEntries(
			Map.entry("resources", ((ElementProvider<XmlTag, Resources>) Resources::new))
	);
	@NonNls public static final String R_LIST = "r.list";

	public ResourcesModelOwner(@NotNull HelpModule helpModule)
	{
		super(helpModule, R_LIST);
	}

	@Override
	public @NotNull Map<String, ElementProvider> getAdditionalElementProviders()
	{
		return CLASS_MAP;
	}
}
