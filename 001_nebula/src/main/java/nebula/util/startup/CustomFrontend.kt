package nebula.util.startup

import java.nio.file.Path

private val URL_WITH_SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

/**
 * The frontend named in the options: a URL such as "https://host/app/" is used as it is, anything
 * else is a local frontend build folder. Null when the options name none.
 */
internal fun customFrontend(options: StarterStopper.StartStopOptions): FrontendApp? {
    val url = options.customFrontendAppUrl ?: return null
    return if (URL_WITH_SCHEME.containsMatchIn(url)) FrontendApp.CustomFrontend(url)
    else FrontendApp.LocalFrontendBuild(Path.of(url))
}
