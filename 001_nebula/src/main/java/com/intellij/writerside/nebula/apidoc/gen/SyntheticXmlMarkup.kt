/*
 * Parses an XML fragment into PSI children tied to a model element's project. The text is wrapped
 * in a single root tag so that several top-level elements parse as one document. The children of
 * that root are returned.
 */
package com.intellij.writerside.nebula.apidoc.gen

import com.intellij.psi.PsiFileFactory
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlTagChild
import com.intellij.writerside.nebula.filetype.TopicFileType

import nebula.core.model.ModelTagElement

internal fun ModelTagElement.createSyntheticXmlTags(
    xmlText: String,
): Array<XmlTagChild> {
    // Without a PSI element there is no project to create the file in, so nothing is produced.
    val baseElement = baseElement ?: return emptyArray()
    val contentWithRoot = "<root>$xmlText</root>"
    val file = PsiFileFactory.getInstance(baseElement.project)
        .createFileFromText(
            "${owner.containerFile?.name ?: "unknown"}.synthetic.$id.topic",
            TopicFileType.INSTANCE,
            contentWithRoot,
        )

    val rootTag = PsiTreeUtil.findChildOfType(file, XmlTag::class.java)
        ?: error("Can't parse $xmlText to XML")
    // These are the children of the wrapper tag, so the root tag itself is not returned.
    return PsiTreeUtil.getChildrenOfType(rootTag, XmlTagChild::class.java) ?: emptyArray()
}
