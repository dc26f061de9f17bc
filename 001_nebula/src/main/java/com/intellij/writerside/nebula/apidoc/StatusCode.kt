/*
 * Holds an HTTP status code as text and classifies it by its first digit.
 */
package com.intellij.writerside.nebula.apidoc

@JvmInline
value class StatusCode(val code: String) {
    constructor(code: Int) : this(code.toString())

    val kind: StatusKind
        get() {
            // Any other first digit falls back to OK, and an empty code makes first() throw.
            return when(code.first()) {
                '2' ->  StatusKind.OK
                '3' ->  StatusKind.REDIRECT
                '4' ,
                '5' ->  StatusKind.ERROR

                else -> StatusKind.OK
            }
        }

    companion object {
        val OK = StatusCode("200")
    }
}
