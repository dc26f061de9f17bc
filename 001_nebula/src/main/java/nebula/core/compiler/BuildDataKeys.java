/*
 * Declares the typed Key constants that carry build settings, grouped into nested classes by area:
 * content transformations, delivered artifacts, noindex rules, engine data, content settings and
 * build properties. Each constant comes from Key.create, which returns a distinct Key on every
 * call, so lookups must use these constants; the string passed to Key.create is only the key's
 * name. A string-name lookup in NebulaDataCache makes its own Key through getUniqueKey and does
 * not reach values stored under these constants.
 */
package nebula.core.compiler;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Date;
import java.util.Map;

import nebula.core.config.buildprofiles.AnalyticsSetup;
import nebula.core.config.buildprofiles.BuildProfiles;

public class BuildDataKeys {

	public static class ContentTransformations {

		public static final Key<Boolean> FORCE_H_TO_CHAPTER = Key.create("content.transformation.xml.force.h.to.chapter");

	}

	public static class DeliveredArtifacts {

		public static final Key<Boolean> WITH_TOD = Key.create("artifacts.with.tod");
		public static final Key<Boolean> WITH_PDF = Key.create("artifacts.with.pdf");
		public static final Key<Boolean> WITH_SEPARATE_IMAGES_ZIP = Key.create("artifacts.with.separate.images.zip");
		public static final Key<Boolean> WITH_FORMATTED_ZIP = Key.create("artifacts.with.formatted.zip");

	}

	public static class NoIndexHandling {

		/**
		 * The key holds the whole name-to-flag map as a single value.
		 */
		public static final Key<Map<String, Boolean>> USE_NOINDEX_RULES = Key.create("noindex.tag.generation.rules");

	}

	public static class Engine {

		public static final Key<Date> LAST_MODIF_STAMP = Key.create("article.last.modification");

		public static final Key<String> GLOSSARY_TOOLTIP = Key.create("article.tag.glossary.tooltip");

	}

	public static class ContentSettings {

		public static final Key<String> BUILD_VERSION = Key.create("build.version");

		/**
		 * Product prefix to be used in url paths
		 */
		public static final Key<String> WEB_PATH_PRODUCT_PART = Key.create("web.path.product.part");

		/**
		 * Image path prefix
		 */
		public static final Key<String> IMAGE_PATH_OVERRIDE = Key.create("image.path.prefix");

		/**
		 * The key name differs from the constant name; only the constant instance identifies this
		 * key.
		 */
		public static final Key<String> RELATIVE_LINK_URL_PREFIX = Key.create("relative.links.to.absolute.prefix.converter");
		public static final Key<BuildProfiles.BrowserEditOverrideUrl> BROWSER_EDIT_URL_OVERRIDE = Key.create("browser.edit.url.override.urls");


		public static final Key<String> WEB_ROOT = Key.create("product.web.root");

		public static final Key<Boolean> BUILD_CANONICALS = Key.create("content.build.canonicals");
		public static final Key<Boolean> USE_VCS = Key.create("content.use.vcs");

		public static final Key<String> COLOR_PRESET = Key.create("content.color.preset");
		public static final Key<String> PRIMARY_COLOR = Key.create("content.color.primary");

		public static final Key<VirtualFile> PRODUCT_LOGO = Key.create("product.logo");

		public static final Key<AnalyticsSetup> ANALYTICS_SETUP = Key.create("analytics.setup");

	}

	public static class BuildProperties {

		/**
		 * Url prefix used to generate sitemap entries in the build process
		 */
		public static final Key<String> WITH_SITEMAP_PREFIX = Key.create("generate.sitemap.in.build");

		public static final Key<Favicons> CUSTOM_FAVICONS = Key.create("aritcle.use.custom.favicons");

		/**
		 * Typed Integer, so a value stored under this key must be an Integer, not another numeric
		 * type.
		 */
		public static final Key<Integer> MAX_SEARCH_HITS = Key.create("config.json.max.number.of.hits");

	}
}
