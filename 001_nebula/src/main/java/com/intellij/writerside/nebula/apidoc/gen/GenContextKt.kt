/*
 * Reads the generate-samples flag of a tag and wraps each sample child tag as a sample markup
 * generator.
 */
@file:JvmName("GenContextKt")

package com.intellij.writerside.nebula.apidoc.gen

import com.intellij.psi.xml.XmlTag
import com.intellij.writerside.nebula.apidoc.gen.examples.SampleMarkupsGenerator
import nebula.util.fastReadActionIfNeeded

internal fun XmlTag.getGenerateSamplesAttr(): Boolean? {
  // Only the exact strings true or false count; anything else gives null.
  return when (getAttributeValue("generate-samples")) {
    "true" -> true
    "false" -> false
    else -> null
  }
}

fun XmlTag?.collectUserProvidedSamples(): List<SampleMarkupsGenerator> {
  val tag = this ?: return emptyList()

  return fastReadActionIfNeeded {
    tag.findSubTags("sample").map { it ->
      object : SampleMarkupsGenerator {
        override fun generateSampleMarkups(): String? {
          // Returns the whole text of the sample tag.
          return it.text
        }
      }
    }
  }
}
