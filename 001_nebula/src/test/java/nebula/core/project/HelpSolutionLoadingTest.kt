/*
 * Loads small solutions from /model in temporary copies, either through the IDE service or as a
 * bare HelpSolution whose create() the test calls. It checks modules, products, variables,
 * includes, instance filters, problem ids, the config JSON and the help TOC. It also covers how
 * missing descriptors, missing dependencies and cycles are handled. Every test body runs inside
 * readActionIfNeeded.
 */
package nebula.core.project

import com.google.gson.GsonBuilder
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.writerside.nebula.services.HelpSolutionProvider
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import java.io.File
import java.nio.file.Path
import nebula.core.compiler.GenerationInputImpl
import nebula.core.compiler.ProblemId
import nebula.core.config.descriptor.DescriptorSearch
import nebula.core.config.toc.HelpToc
import nebula.core.exceptions.HelpSolutionCircularModuleDependenciesException
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.util.readActionIfNeeded
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HelpSolutionLoadingTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Copies the named resource folder into a fresh temporary folder, so loading never changes the
     * resources.
     */
    private fun copy(name: String): Path =
        tmp.newFolder().also { File(javaClass.getResource("/model/$name")!!.toURI()).copyRecursively(it) }.toPath()

    private fun open(name: String): NebulaHelpSolutionWrapper =
        HelpSolutionProvider.getInstance(ProjectManager.getInstance().loadAndOpenProject(copy(name))).getHelpSolutionInstance()

    /**
     * Creates the solution from the project's base folder; the tests call create() on it before
     * reading its modules.
     */
    private fun newSolution(name: String): HelpSolution {
        val project = ProjectManager.getInstance().loadAndOpenProject(copy(name))
        return HelpSolution.createNewInstance(project, VfsUtil.findFileByIoFile(Path.of(project.basePath).toFile(), true)!!, project)
    }

    /**
     * Resolves start.topic of module guide for the given product, so variables and instance
     * filters follow that product.
     */
    private fun startTopic(wrapper: NebulaHelpSolutionWrapper, productId: String): ModelTagElement = readActionIfNeeded {
        wrapper.solution.findArticle("guide", "start.topic")!!.getRoot(wrapper.solution.getProductById(productId)!!)!!
    }

    /**
     * First descendant whose id property equals the given value, or null.
     */
    private fun ModelTagElement.byId(id: String): ModelTagElement? = descendantElementsAsList.firstOrNull { it.getProperty("id") == id }

    @Test
    fun loadsModulesProductsAndArticles() = readActionIfNeeded {
        val wrapper = open("solution")
        val modules = wrapper.helpModules.associateBy { it.name }
        assertEquals(setOf("guide", "library"), modules.keys)
        // Module guide depends on library.
        assertEquals(listOf("library"), modules.getValue("guide").descriptor!!.dependsOnModules.map { it.name })
        assertEquals(listOf("hi", "pro"), wrapper.solution.productList().map { it.id })
        assertEquals("Hello Help", wrapper.currentProduct.productName)
        assertNotNull(wrapper.solution.findArticle("guide", "second.topic"))
    }

    @Test
    fun variablesIncludesAndInstanceFilterAreResolved() = readActionIfNeeded {
        val wrapper = open("solution")
        val hi = startTopic(wrapper, "hi")
        // own variables win over the dependency's; variables of the dependency are seen; per-instance values
        assertEquals("Guide, shared text, Basic", hi.byId("vars")!!.textContent.trim())
        assertTrue(hi.byId("note")!!.textContent.startsWith("Note for"))
        // Element pro-only is filtered out for instance hi.
        assertNull(hi.byId("pro-only"))
        // variables follow the current product
        wrapper.solution.setCurrentProduct("pro")
        val pro = startTopic(wrapper, "pro")
        assertEquals("Guide, shared text, Pro", pro.byId("vars")!!.textContent.trim())
        assertNotNull(pro.byId("pro-only"))
    }

    @Test
    fun undefinedVariableIsReported() = readActionIfNeeded {
        val element = startTopic(open("solution"), "hi").byId("undefined")!!
        // An undefined variable stays in the text as written and adds CTT004.
        assertEquals("%nope%", element.textContent.trim())
        assertTrue(element.errors.any { it.key == ProblemId.Content.CTT004 })
    }

    @Test
    fun badTocElementIsReported() = readActionIfNeeded {
        val toc = open("solution").solution.getProductById("pro")!!.allTocElements
        // compliesToRules fills each element's errors; all elements are validated before the first
        // two are checked.
        toc.forEach { it.compliesToRules() }
        assertTrue(toc[0].errors.isEmpty())
        assertEquals(listOf(ProblemId.TableOfContents.TOC012), toc[1].errors.map { it.key })
    }

    @Test
    fun configJsonAndHelpTocOfSmallToc() = readActionIfNeeded {
        val product = open("solution").currentProduct
        // prepareGSON configures the builder that serializes both the config JSON and the TOC.
        val gson = GsonBuilder().also { HelpToc.prepareGSON(it) }.create()
        val config = product.getConfigJson(false, emptySet()).toJsonString(gson)
        assertTrue(config, config.contains("\"downloadTitle\":\"Get the guide\""))
        assertTrue(config, config.contains("\"searchProductVersion\":\"2.0\""))
        assertTrue(config, config.contains("\"searchProductId\":\"hi\""))
        assertTrue(config, config.contains("\"productVersion\":\"1.0\""))
        val toc = gson.toJson(product.generateHelpToc(GenerationInputImpl.createForProduct(product)))
        assertTrue(toc, toc.contains("\"start\":{\"id\":\"start\",\"title\":\"Start\""))
        // Some entry has start as parentId, so the TOC nests entries under start.
        assertTrue(toc, toc.contains("\"parentId\":\"start\""))
    }

    @Test
    fun missingDescriptorMakesNoModule() = readActionIfNeeded {
        val solution = newSolution("nodescriptor")
        solution.create()
        assertTrue(solution.helpModules.isEmpty())
        // Without a descriptor, DescriptorSearch on docs still returns a file: an empty
        // placeholder marked with NOT_REALLY_A_KEY.
        val placeholder = DescriptorSearch(solution.root.findChild("docs")!!).virtualFile
        assertEquals(0L, placeholder.length)
        assertNotNull(placeholder.getUserData(ModelRootOwner.NOT_REALLY_A_KEY))
    }

    @Test
    fun missingDependencyLeavesTheModuleLoaded() = readActionIfNeeded {
        val solution = newSolution("missingdep")
        solution.create()
        // Module a stays loaded even though a module it depends on is absent.
        assertEquals(listOf("a"), solution.helpModules.map { it.name })
    }

    /**
     * create() on a solution whose modules depend on each other in a cycle must throw this
     * exception.
     */
    @Test(expected = HelpSolutionCircularModuleDependenciesException::class)
    fun circularDependencyIsRejected() = readActionIfNeeded {
        newSolution("circular").create()
    }
}
