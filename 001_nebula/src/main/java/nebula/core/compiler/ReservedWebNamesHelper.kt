/*
 * Checks every web name in a generation input for three configuration problems and records each as
 * a TOC problem on the input. CNF023 is raised when article IDs sharing a web name differ only in
 * letter case. CNF021 is raised when a user-set web name matches a reserved index file name, and
 * CNF022 covers duplicated web names. validateWebNames drives the checks, and the private helpers
 * resolve IDs to articles and build a RuntimeProblem anchored in the article's source.
 */
package nebula.core.compiler

import nebula.core.content.article.Article

internal const val INDEX_HTML = "index.html"
internal const val INDEX_ID_TOPIC = "index.topic"
internal const val INDEX_HTML_TOPIC = "index_topic.html"
internal const val INDEX_ID_MD = "index.md"
internal const val INDEX_HTML_MD = "index_md.html"
/**
 * Only the generated HTML names are reserved, so the index.topic and index.md IDs are not in the
 * set. Lookups lowercase the candidate, so "INDEX.HTML" also counts as reserved.
 */
private val reservedNames: Set<String> = setOf(INDEX_HTML, INDEX_HTML_TOPIC, INDEX_HTML_MD)

internal fun getReservedNames() = reservedNames

private fun createReservedWebNameCnf021Error(input: GenerationInputImpl, webName: String, articleId: String) {
    val article: Article? = findArticleForId(input, articleId)
    if (article != null) {
        createProblemIfArticleNotNull(article, webName, input, ProblemId.Config.CNF021)
    }
}

private fun createDuplicatedWebNameCnf022Errors(
    input: GenerationInputImpl,
    webName: String,
    duplicatedWebNames: Map<String, List<String>>
) {
    // Reports CNF022 once for each article ID listed under webName in the precomputed duplicates
    // map. A name absent from the map yields nothing, and IDs that resolve to no article are
    // skipped.
    duplicatedWebNames[webName]?.forEach {
        input.findArticleForId(it)?.let { article ->
            createProblemIfArticleNotNull(article, webName, input, ProblemId.Config.CNF022)
        }
    }
}

private fun createDuplicatedTopicNameError(input: GenerationInputImpl, articleId: String, webName: String) {
    val article: Article? = findArticleForId(input, articleId)
    if (article != null) {
        createProblemIfArticleNotNull(article, webName, input, ProblemId.Config.CNF023)
    }
}

private fun isNameReserved(webName: String): Boolean {
    return reservedNames.contains(webName.lowercase())
}

private fun isNameDefinedByUser(input: GenerationInputImpl, articleId: String): Boolean {
    // True exactly when the article exists and has its own web name set; the lowercase call does
    // not change the null check.
    return findArticleForId(input, articleId)?.webName?.lowercase() != null
}

private fun findArticleForId(input: GenerationInputImpl, articleId: String): Article? {
    return input.findArticleForId(articleId)
}

private fun createProblemIfArticleNotNull(
    article: Article?,
    webName: String,
    input: GenerationInputImpl,
    problemId: ProblemId.Config
) {
    if (article != null) {
        val problem: RuntimeProblem? = createProblem(problemId, webName, article)
        if (problem != null) {
            input.addTocProblem(problem)
        }
    }
}

/**
 * Returns null when the article has no root element. With a user-set web name, the problem points
 * at the web-file-name child if one exists and otherwise at the root. Without a user-set web name
 * it always points at the root.
 */
private fun createProblem(
    problemId: ProblemId,
    webName: String,
    article: Article
): RuntimeProblem? {
    article.root?.let { root ->
        return if (article.webName != null) {
            root.getFirstChildElementByName("web-file-name")?.let { locationElement ->
                RuntimeProblem.fromTemplate(problemId, locationElement, *arrayOf(webName))
            } ?: RuntimeProblem.fromTemplate(problemId, root, *arrayOf(webName))
        } else {
            RuntimeProblem.fromTemplate(problemId, root, *arrayOf(webName))
        }
    }
    return null
}

internal fun validateWebNames(input: GenerationInputImpl) {
    val allWebNames: List<String> = input.allWebNames()
    val duplicatedWebNames: Map<String, List<String>> = input.duplicatedWebNames()
    allWebNames.forEach { webName: String ->
        var cnf023Generated = false
        // For example, IDs "Intro" and "intro" both under "intro.html" form the lowercase group
        // "intro" of size 2. Both IDs then get CNF023, and the CNF022 branch below is skipped for
        // this name.
        val allArticleIds: List<String> = input.findArticleIdsForWebName(webName)

        // article ids that differ only in letter case
        allArticleIds
            .groupBy { it.lowercase() }
            .filter { line -> line.value.size > 1 }
            .also { duplicates ->
                cnf023Generated = duplicates.createCnf023ErrorAndReportExistence(input, webName)
            }

        when {
            // Reserved names take precedence and never get CNF022. They get CNF021 only for
            // articles whose web name is user-defined, while the CNF023 check above still applies
            // to them.
            isNameReserved(webName) -> {
                allArticleIds.forEach {
                    if (isNameDefinedByUser(input, it)) {
                        createReservedWebNameCnf021Error(input, webName, it)
                    }
                }
            }

            !cnf023Generated -> createDuplicatedWebNameCnf022Errors(input, webName, duplicatedWebNames)
            else -> {
                // CNF023
            }
        }
    }
}

/**
 * Reports CNF023 for every ID in every case-collision group. It returns whether any group existed,
 * and a true result suppresses CNF022 in the caller.
 */
private fun Map<String, List<String>>.createCnf023ErrorAndReportExistence(
    input: GenerationInputImpl,
    webName: String
): Boolean {
    this.forEach {
        it.value.forEach { id ->
            createDuplicatedTopicNameError(input, id, webName)
        }
    }
    return this.isNotEmpty()
}
