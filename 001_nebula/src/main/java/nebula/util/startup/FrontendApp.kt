/*
 * Models where the frontend app is loaded from: fixed hosted locations, a local build packed into
 * the archive, or any given URL. computeFrontendUrl picks one, letting a custom frontend derived
 * from the start options override the preview-based default.
 */
package nebula.util.startup

import nebula.core.compiler.GenerationInput
import java.nio.file.Path

sealed class FrontendApp {
    object Preview: FrontendApp() {
        override val url: String = "/writerside-app/"
    }
    
    object WritersideFrontend: FrontendApp() {
        override val url: String = "https://resources.jetbrains.com/writerside/apidoc/6.6.6-b205/"
    }
    
    object InternalFrontend : FrontendApp() {
        override val url: String = "https://resources.jetbrains.com/storage/help-app/v6/"
    }
    
    /**
     * The served url is always the fixed archive folder, while localPath points at the build on
     * disk.
     */
    class LocalFrontendBuild(val localPath: Path) : FrontendApp() {
        override val url: String = LOCAL_FRONTEND_ROOT_INSIDE_ARCHIVE
    }
    
    class CustomFrontend(override val url: String) : FrontendApp()
    
    abstract val url: String
    
    companion object {
        
        const val LOCAL_FRONTEND_ROOT_INSIDE_ARCHIVE: String = "custom-frontend-app/"
        
        @JvmStatic
        fun computeFrontendUrl(options: StarterStopper.StartStopOptions, input: GenerationInput): FrontendApp {
            // A non-null custom choice wins; otherwise preview input gets the relative Preview
            // path.
            customFrontend(options)?.let { return it }
            
            return if (input.isForPreview) Preview else WritersideFrontend
        }
    }
}
