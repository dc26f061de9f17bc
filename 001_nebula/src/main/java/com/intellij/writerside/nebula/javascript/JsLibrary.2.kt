package com.intellij.writerside.nebula.javascript

import com.intellij.openapi.diagnostic.Logger

/**
 * Created on first use, so loading this file never builds the logger.
 */
private val LOG by lazy { Logger.getInstance(JsLibrary::class.java) }
