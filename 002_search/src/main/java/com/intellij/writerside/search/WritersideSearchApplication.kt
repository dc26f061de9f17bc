/*
 * Spring Boot entry class; its package is scanned for the controller and web config.
 */
package com.intellij.writerside.search

import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class WritersideSearchApplication
