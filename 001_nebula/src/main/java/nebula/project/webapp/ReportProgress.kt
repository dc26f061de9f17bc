/*
 * Sets the indicator's fraction and text together in one call.
 */
package nebula.project.webapp

import com.intellij.openapi.progress.ProgressIndicator

internal fun reportProgress(indicator: ProgressIndicator, fraction: Double, text: String) {
    indicator.fraction = fraction
    indicator.text = text
}
