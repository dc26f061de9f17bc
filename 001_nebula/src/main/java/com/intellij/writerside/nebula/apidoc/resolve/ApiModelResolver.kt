/*
 * Turns an OpenAPI v3 spec file into an ApiModel wrapped in MayBeProblem. The file's text is read
 * through its PSI file, parsed by SwaggerV3ApiModelBuilder, then built into the model. A step that
 * fails returns an MRK001 error naming the file path instead of throwing.
 */
package com.intellij.writerside.nebula.apidoc.resolve

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.writerside.nebula.apidoc.ApiModel

import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.problems.MayBeProblem
import nebula.util.i18n.NebulaBundle

class ApiModelResolver(val project: Project) {

    fun parseApiFileIntoModel(vFile: VirtualFile): MayBeProblem<ApiModel> = parseSwaggerV3File(vFile)

    private fun parseSwaggerV3File(vFile: VirtualFile): MayBeProblem<ApiModel> {
        val text = PsiManager.getInstance(project).findFile(vFile)?.text ?: return MayBeProblem.error(
            RuntimeProblem.fromTemplate(
                ProblemId.Markup.MRK001, NebulaBundle.message("ApiDoc.error.cannot.read.spec.file", vFile.toNioPath().toString())
            )
        )
        // A parse result with a null openAPI counts as a parse failure, and the parser's own
        // messages are dropped.
        val parsed = SwaggerV3ApiModelBuilder.parseSwaggerText(text).takeIf { it.openAPI != null } ?: return MayBeProblem.error(
            RuntimeProblem.fromTemplate(
                ProblemId.Markup.MRK001, NebulaBundle.message("ApiDoc.error.cannot.parse.spec.file", vFile.toNioPath().toString())
            )
        )
        return SwaggerV3ApiModelBuilder.build(parsed.openAPI)
    }

}
