package com.intellij.writerside.nebula.markdown

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.xml.XmlElement
import com.intellij.psi.xml.XmlFile
import com.intellij.writerside.nebula.filetype.TopicFileType
import com.intellij.writerside.nebula.markdown.positions.IdentifierRepository
import com.intellij.writerside.nebula.markdown.positions.OffsetAttributes
import com.intellij.writerside.nebula.markdown.positions.PositionMapping
import com.vladsch.flexmark.util.ast.Document
import com.vladsch.flexmark.util.ast.Node

import nebula.core.model.IdGeneratorMode
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpModule
import nebula.util.readActionIfNeeded
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the topic-like XML representation of a given {@code Markdown} file, all positional mappings
 * between the original markdown and the transformed topic, ids registration and some useful shortcuts.
 *
 * See also the [XmlElement.findOriginalMarkdown] shortcut.
 *
 * Please, do not instantiate, see [TransformedMarkdown.Companion].
 */
data class TransformedMarkdown(
  /**
   * The markdown topic id.
   */
  val markdownTopicId: String,

  /**
   * The [PsiFile.getText] of the passed psi file.
   */
  val originalText: String,

  /**
   * A raw XML String for the transformed markdown file.
   */
  val transformedTopicXml: String,

  /**
   * The "front matter" metadata.
   */
  val metadata: MarkdownMetadata,

  val ast: Document,
  val positionMapping: PositionMapping,
  val identifierRepository: IdentifierRepository,
) {

  /**
   * For id "intro" the synthetic file is named "intro.synthetic.topic".
   */
  fun createInMemoryXmlFile(mdFile: PsiFile): XmlFile {
    val file = PsiFileFactory.getInstance(mdFile.project)
      .createFileFromText(
        "${markdownTopicId}.synthetic.topic",
        TopicFileType.INSTANCE,
        transformedTopicXml,
      )
      .also {
        // Lets findOriginalMarkdown recover this instance from any element of the synthetic file.
        it.putUserData(BACK_REFERENCE_KEY, this)
        // A smart pointer is used so the link follows the markdown file across reparses. Its
        // element is null once the file is gone.
        it.putUserData(ORIGINAL_PSI_FILE, SmartPointerManager.createPointer(mdFile))
      }
    return file as XmlFile
  }

  /**
   * A generated tag with no mapping of its own gets the offsets of its closest mapped ancestor.
   */
  fun findOffsetAttributes(tagElement: ModelTagElement): OffsetAttributes? {
    searchUpstairsForKnownNode(tagElement)?.let { node ->
      return OffsetAttributes.forNode(originalText, node)
    }
    return null
  }

  /**
   * Walks from the tag through its parents and returns the node of the nearest mapped ancestor.
   * Returns null when no ancestor is mapped, for example when built without positions.
   */
  private fun searchUpstairsForKnownNode(tagElement: ModelTagElement): Node? {
    var cur: ModelTagElement? = tagElement
    while (cur != null) {
      positionMapping.find(cur)?.let {
        return it
      }
      cur = cur.parent
    }
    return null
  }


  companion object {

    /**
     * Keys are prefixed with the class's qualified name so they don't clash with other user data.
     */
    private val BACK_REFERENCE_KEY: Key<TransformedMarkdown> =
      Key.create("${TransformedMarkdown::class.qualifiedName}:BACKREF")

    private val ORIGINAL_PSI_FILE: Key<SmartPsiElementPointer<PsiFile>> =
      Key.create("${TransformedMarkdown::class.qualifiedName}:original.psi.file.pointer")


    private val ID_GENERATOR_MODE_KEY = Key.create<IdGeneratorMode>(IdGeneratorMode::class.qualifiedName.toString())

    private val CACHE_KEYS = ConcurrentHashMap<IdGeneratorMode, Key<CachedValue<TransformedMarkdown>>>()


    /**
     * Transforms the markdown [PsiFile] passed as a function receiver.
     *
     * This is a simple utility that creates a [TransformedMarkdown] instance for
     * the given [psiFile].
     *
     * If [withPositions] is set to true, then positions-sensitive processing will be involved
     * which means that:
     *  - [IdentifierRepository] will be populated with syntax ids, mapping their tags' positions;
     *  - [PositionMapping] will be filled with the mapping between:
     *    - the generated topic's source positions
     *    - and the original markdown source positions
     * Otherwise, neither of these two maps will have any mappings.
     *
     * If [withPositions] is set to true, the result is cached on [psiFile]
     * via [CachedValuesManager.getCachedValue]; otherwise it is computed anew on every call.
     *
     * @param psiFile The PsiFile to be transformed.
     * @param withPositions Whether to populate [IdentifierRepository] and [PositionMapping].
     */
    @JvmStatic
    fun HelpModule.transformToTopicXml(psiFile: PsiFile, withPositions: Boolean = true): TransformedMarkdown =
      transformToTopicXml(psiFile, withPositions, idGeneratorMode)

    /**
     * @param withPositions Whether to populate [IdentifierRepository] and [PositionMapping].
     */
    @JvmStatic
    fun transformToTopicXml(psiFile: PsiFile, withPositions: Boolean = true, idGeneratorMode: IdGeneratorMode): TransformedMarkdown =
      if (withPositions) {
        // Storing the mode and reading the cache under one lock means the provider sees the mode
        // this caller just stored, not one written concurrently by another caller for the same
        // file.
        synchronized(psiFile) {
          // The mode reaches the provider through user data rather than lambda capture. The
          // fallback default applies only if the key is absent.
          psiFile.putUserData(ID_GENERATOR_MODE_KEY, idGeneratorMode)
          // Each mode has its own cache key; only psiFile is a dependency.
          val cacheKey = CACHE_KEYS.computeIfAbsent(idGeneratorMode) {
            Key.create("${TransformedMarkdown::class.qualifiedName}:cache:$it")
          }
          CachedValuesManager.getCachedValue(psiFile, cacheKey) {
            CachedValueProvider.Result.create(
              generateTransformedMarkdown(
                psiFile,
                psiFile.getUserData(ID_GENERATOR_MODE_KEY) ?: IdGeneratorMode.defaultMode,
                withPositions = true,
              ),
              psiFile,
            )
          }
        }
      } else {
        // Nothing is cached here, so each call regenerates. Its position mapping and identifier
        // repository stay empty.
        generateTransformedMarkdown(psiFile, idGeneratorMode, withPositions = false)
      }

    val HelpModule.idGeneratorMode: IdGeneratorMode
      get() = readActionIfNeeded<IdGeneratorMode> {
        descriptorOwner.idGeneratorMode
      }

    /**
     * Shortcut to get the [TransformedMarkdown] of this element's containing file.
     *
     * It assumes that `this` element lives inside an in-memory xml file (`.topic`),
     * previously created by [createInMemoryXmlFile].
     */
    @JvmStatic
    fun XmlElement.findOriginalMarkdown(): TransformedMarkdown? =
      containingFile?.getUserData(BACK_REFERENCE_KEY)

    /**
     * Shortcut to get the original markdown file of this element.
     */
    @JvmStatic
    fun XmlElement.findOriginalMarkdownFile(): PsiFile? =
      containingFile?.findOriginalMarkdownFile()

    /**
     * Dual function of [createInMemoryXmlFile]
     */
    @JvmStatic
    fun PsiFile?.findOriginalMarkdownFile(): PsiFile? =
      this?.getUserData(ORIGINAL_PSI_FILE)?.element
  }
}
