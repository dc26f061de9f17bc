/*
 * Analytics texts for one instance, null when unset or blank, plus reading problems.
 */
package nebula.core.config.buildprofiles

import nebula.core.compiler.RuntimeProblem

data class AnalyticsSetup(
    val headScript: String?,
    val bodyHtml: String?,
    val errors: List<RuntimeProblem>
)
