/*
 * Holds one article compilation request for a project, tagged with a UUID and a start time.
 */
package nebula.project.webapp

import com.intellij.openapi.project.Project
import java.time.Instant
import java.util.UUID

data class CompilationRequest(val project: Project,
                              val id: UUID,
                              val articleId: String,
                              val productId: String) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it, and a copy gets a
     * fresh start time.
     */
    var startInstant: Instant = Instant.now()
}
