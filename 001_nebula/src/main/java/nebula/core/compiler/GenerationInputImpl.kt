package nebula.core.compiler

/**
 * Labels set on the product's articles; config.json lists them besides those declared in the labels file.
 */
fun collectHardcodedLabels(input: GenerationInput): Set<String> =
    input.metadata.values.flatMapTo(LinkedHashSet()) { it.labels }
