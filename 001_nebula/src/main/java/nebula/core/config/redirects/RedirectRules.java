/*
 * Root owner for a help module's redirection-rules.xml model, which TocElement searches for rule
 * elements when resolving accepts-web-file-names-ref ids.
 */
package nebula.core.config.redirects;

import nebula.core.model.ModelRootOwner;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NotNull;

public class RedirectRules extends ModelRootOwner
{

	public RedirectRules(@NotNull HelpModule helpModule)
	{
		super(helpModule, "redirection-rules.xml");
	}

}
