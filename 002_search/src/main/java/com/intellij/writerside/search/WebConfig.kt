/*
 * Lets browsers on any origin call every path with GET, POST, PUT or DELETE, without credentials,
 * and cache the preflight answer for 3600 seconds.
 */
package com.intellij.writerside.search

import org.springframework.context.annotation.Configuration
import org.springframework.web.servlet.config.annotation.CorsRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
class WebConfig : WebMvcConfigurer {

  override fun addCorsMappings(registry: CorsRegistry) {
    registry.addMapping("/**")
      .allowedOrigins("*")
      .allowedMethods("GET", "POST", "PUT", "DELETE")
      .allowedHeaders("*")
      .exposedHeaders("Content-Type")
      .allowCredentials(false)
      .maxAge(3600)
  }

}
