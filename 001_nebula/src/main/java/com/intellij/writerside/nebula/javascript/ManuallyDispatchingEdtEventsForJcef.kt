package com.intellij.writerside.nebula.javascript

/**
 * Marks code that dispatches EDT events manually for JCEF.
 * It is meant for tests or Supernova-like headless processes, not for IDE use cases.
 */
@Suppress("UNUSED")
@RequiresOptIn(message = """
    This code is not intended to be called in IDE use cases, outside of the tests or Supernova-like headless processes. 
    """)
/**
 * Kept at runtime so the marker can be read by reflection.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class ManuallyDispatchingEdtEventsForJcef
