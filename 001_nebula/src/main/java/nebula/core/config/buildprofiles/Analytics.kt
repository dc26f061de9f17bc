/*
 * Loads the analytics head script and body HTML for one instance from files whose paths are
 * build-profile properties. The paths are resolved against the folder of the profiles' container
 * file. Both reads run independently. A missing or unreadable file becomes a CNF017 RuntimeProblem
 * in AnalyticsSetup.errors instead of an exception, while any other failure propagates to the
 * caller.
 */
package nebula.core.config.buildprofiles

import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.nullize

import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.model.ModelBaseElement
import nebula.core.model.ModelTagElement

private const val ANALYTICS_HEAD_SCRIPT_FILE = "analytics-head-script-file"
private const val ANALYTICS_BODY_HTML_FILE = "analytics-body-html-file"

fun BuildProfiles.analyticsSetup(instanceId: String): AnalyticsSetup {
    val headScriptResult = runCatching { analyticsHeadScript(instanceId) }
    val bodyHtmlResult = runCatching { analyticsBodyHtml(instanceId) }
    // toRuntimeProblem rethrows anything that is not a RuntimeProblemException, so only CNF017
    // problems are collected here.
    val errors = listOfNotNull(headScriptResult.toRuntimeProblem(), bodyHtmlResult.toRuntimeProblem())
    return AnalyticsSetup(
        headScript = headScriptResult.getOrNull()?.nullize(),
        bodyHtml = bodyHtmlResult.getOrNull()?.nullize(),
        errors = errors
    )
}

private fun BuildProfiles.analyticsHeadScript(instanceId: String): String? =
    readLinkedFile(instanceId, ANALYTICS_HEAD_SCRIPT_FILE)?.toString()

private fun BuildProfiles.analyticsBodyHtml(instanceId: String): String? =
    readLinkedFile(instanceId, ANALYTICS_BODY_HTML_FILE)?.toString()

private fun BuildProfiles.readLinkedFile(instanceId: String, propertyName: String): CharSequence? {
    // No container file, or a blank or whitespace-only property, means no analytics and no
    // problem: null is returned.
    val folder = containerFile?.parent ?: return null
    val value = getString(instanceId, propertyName).trim().takeIf { it.isNotEmpty() } ?: return null
    val errorLocation = getProperty(instanceId, propertyName)
        ?: error("Value `$value` was found, but its location is not")
    // the path may use either slash or backslash as separator
    val file = VfsUtil.findRelativeFile(folder, *value.split(Regex("[\\\\/]")).toTypedArray())
        ?: throw cantReadAnalytics(errorLocation, value, folder)
    // A load failure is reported with the same CNF017 problem as a missing file, and the original
    // exception is dropped.
    return runCatching { LoadTextUtil.loadText(file) }
        .getOrElse {
            throw cantReadAnalytics(errorLocation, value, folder)
        }
}

private fun cantReadAnalytics(
    modelElement: ModelBaseElement<*>,
    fileName: String,
    folder: VirtualFile
): RuntimeProblemException {
    // The problem text joins the configured path and the folder's presentable URL.
    val problem = RuntimeProblem.fromTemplate(
        ProblemId.Config.CNF017,
        modelElement,
        "$fileName in folder '${folder.presentableUrl}'"
    )
    return problem.asException()
}

private fun RuntimeProblem.asException() = RuntimeProblemException(this)

private fun Result<*>.toRuntimeProblem(): RuntimeProblem? {
    val ex = exceptionOrNull() ?: return null
    return when (ex) {
        is RuntimeProblemException -> ex.problem
        else -> throw ex
    }
}
