/*
 * The three broad groups a response status falls into.
 */
package com.intellij.writerside.nebula.apidoc

enum class StatusKind { OK, REDIRECT, ERROR }
