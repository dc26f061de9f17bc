/*
 * Locates an OpenAPI spec from the element's path attribute, or its parent's if missing, and
 * parses it into an API model through a project-level resource cache. It also exposes a generation
 * context for looking up frontend JSON objects. Both the model and the context are built lazily on
 * first access. Before being read, the file is registered with the cache. Failures come back as
 * problem results, not as exceptions.
 */
package com.intellij.writerside.nebula.apidoc.tags

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlTag
import com.intellij.writerside.nebula.apidoc.ApiModel
import com.intellij.writerside.nebula.apidoc.gen.FrontendJson
import com.intellij.writerside.nebula.apidoc.gen.GenContext
import com.intellij.writerside.nebula.apidoc.gen.JsonId
import com.intellij.writerside.nebula.apidoc.resolve.ApiModelResolver
import com.intellij.writerside.nebula.cachesystem.client.InternalApiDocsResourceControlSystem
import nebula.core.content.article.tags.resolveRelativePath
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.model.ModelVisitor
import nebula.core.problems.MayBeProblem
import nebula.util.i18n.NebulaBundle

open class ApiDocBase(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    product: String?,
    baseElement: XmlTag,
) : ModelTagElement(owner, parent, product, baseElement) {

    protected val apiDocModel: MayBeProblem<ApiModel> by lazy { initApiDocModel() }
    /**
     * Built inside GenContext's scope from this element; open so subclasses can supply their own
     * context.
     */
    open val genContext: GenContext by lazy { with(GenContext) { createGenContext() } }

    private val openApiPath: String? by lazy {
        // Blank values count as absent, so an own value of "" with a parent value of "api.yaml"
        // yields "api.yaml".
        this.getProperty(ATTR_PATH)?.takeIf { it.isNotBlank() }
            ?: parent?.getProperty(ATTR_PATH)?.takeIf { it.isNotBlank() }
    }

    protected val project: Project
        get() = owner.helpModule.solution.ideaProject

    override fun accept(visitor: ModelVisitor) {
        visitor.visitApiDocBase(this)
    }

    fun findFrontendObject(jsonId: String): FrontendJson? {
        return genContext.findFrontendObject(JsonId(jsonId))
    }

    private fun initApiDocModel(): MayBeProblem<ApiModel> {
        val gotOpenApiPath = openApiPath ?: return apiDocError(
            this,
            NebulaBundle.message("ApiDoc.error.attribute.is.required", ATTR_PATH)
        )

        val realFile = resolveOpenApiPath(gotOpenApiPath)
        val nioPath = realFile?.toNioPath()

        // Fails both when the path resolves to nothing and when the virtual file has no local NIO
        // path.
        if (realFile == null || nioPath == null) {
            return apiDocError(this, NebulaBundle.message("ApiDoc.error.cannot.find.spec.file", gotOpenApiPath))
        }

        // Registration must happen before the cached lookup below. The parser reference lets the
        // cache build the model, and a missing holder or content becomes a read error.
        resourceControlSystem.addFileToResource(nioPath)

        // getting and returning a cached model
        return resourceControlSystem.getCachedFileFromResource(
            nioPath,
            ApiModelResolver(project)::parseApiFileIntoModel
        )?.contentHolder?.cacheContent
            ?: apiDocError(this, NebulaBundle.message("ApiDoc.error.cannot.read.spec.file", gotOpenApiPath))
    }

    private fun resolveOpenApiPath(filePath: String): VirtualFile? {
        val module = owner.helpModule
        // Resolution may use the solution root, the module root, or the containing file's
        // directory, which can be null.
        return resolveRelativePath(
            module.solution.root,
            module.root,
            owner.containerFile?.parent,
            filePath
        )
    }

    /**
     * Fetched from the project on every access rather than stored.
     */
    private val resourceControlSystem: InternalApiDocsResourceControlSystem
        get() = project.getService(InternalApiDocsResourceControlSystem::class.java)

    companion object {
        const val ATTR_PATH = "openapi-path"
    }
}
