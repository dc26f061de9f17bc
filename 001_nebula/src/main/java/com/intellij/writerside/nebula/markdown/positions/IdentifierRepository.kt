/*
 * Stores identifier occurrences in two containers, one for declarations and one for references,
 * each grouping entries by name. Lookups go by name, by an offset inside the main range or any
 * alias, or by a range that fully encloses one of them. A flexmark DataKey supplies a new empty
 * repository as its default value.
 */
package com.intellij.writerside.nebula.markdown.positions

import com.intellij.openapi.util.TextRange
import com.vladsch.flexmark.util.data.DataKey

class IdentifierRepository {
  data class Identifier(
    val name: String,
    val range: TextRange,
    val kind: Kind = Kind.DECLARATION,
    val isSynthetic: Boolean = false,
    val aliases: List<TextRange> = emptyList(),
  ) {
    enum class Kind {
      DECLARATION, REFERENCE
    }
  }

  private class IdentifierContainer {
    private val identifiers: MutableMap<String, MutableList<Identifier>> = mutableMapOf()

    /**
     * Duplicates are kept: registering an equal identifier twice stores two entries under its
     * name.
     */
    fun register(identifier: Identifier) {
      val knownEntries = identifiers[identifier.name]
      if (knownEntries == null) {
        identifiers[identifier.name] = mutableListOf(identifier)
      }
      else {
        knownEntries.add(identifier)
      }
    }

    /**
     * Entries come out grouped by name, in the order each name was first registered, since
     * mutableMapOf keeps insertion order.
     */
    fun getAll(): List<Identifier> = identifiers.values.flatten()

    fun getByName(name: String): List<Identifier> =
      identifiers[name] ?: emptyList()

    /**
     * containsOffset includes the end, so an identifier at 4..9 matches offset 9; one entry is
     * returned even if several of its ranges match.
     */
    fun getByOffset(offset: Int): List<Identifier> =
      identifiers.values
        .asSequence()
        .flatten()
        .filter { it -> it.range.containsOffset(offset) || it.aliases.any { it.containsOffset(offset) } }
        .toList()

    /**
     * Only full containment counts: a query of 0..5 misses an identifier at 3..8 unless one of its
     * aliases lies inside 0..5.
     */
    fun getByRange(range: TextRange): List<Identifier> =
      identifiers.values
        .asSequence()
        .flatten()
        .filter { it -> range.contains(it.range) || it.aliases.any { range.contains(it) } }
        .toList()
  }

  private val myDeclarations = IdentifierContainer()
  private val myReferences = IdentifierContainer()

  fun register(identifier: Identifier) {
    // Identifiers with an empty name or an empty range are dropped without notice.
    if (identifier.name.isNotEmpty() && !identifier.range.isEmpty) {
      when (identifier.kind) {
        Identifier.Kind.DECLARATION -> myDeclarations.register(identifier)
        Identifier.Kind.REFERENCE -> myReferences.register(identifier)
      }
    }
  }

  fun registerAll(identifiers: Collection<Identifier>) {
    identifiers.forEach { register(it) }
  }

  fun getDeclarations() = myDeclarations.getAll()
  fun getDeclarationsByName(name: String) = myDeclarations.getByName(name)
  fun getDeclarationsByOffset(offset: Int) = myDeclarations.getByOffset(offset)
  fun getDeclarationsByRange(range: TextRange) = myDeclarations.getByRange(range)

  fun getReferences() = myReferences.getAll()
  fun getReferencesByName(name: String) = myReferences.getByName(name)
  fun getReferencesByOffset(offset: Int) = myReferences.getByOffset(offset)
  fun getReferencesByRange(range: TextRange) = myReferences.getByRange(range)

  companion object {
    private val KEY_STRING =
      IdentifierRepository::class.java.simpleName + ":KEY"

    val IDENTIFIER_REPOSITORY_KEY =
      DataKey<IdentifierRepository>(KEY_STRING) { IdentifierRepository() }
  }
}
