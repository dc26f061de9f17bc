package model.index.impl

/**
 * The records of one page (name is their parent) by the lowercased words they hold.
 */
internal class IndexDocument(val name: String, val wordToRecordIndex: Map<String, List<IndexRecord>>)
