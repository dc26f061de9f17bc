/*
 * Boots the Spring server on a random port, once with the TFIDF engine over a prebuilt index and
 * once with the FULLTEXT engine over record files, then queries it over HTTP. Both test classes
 * use the search helper, which asks for a non-exact preview search and parses the JSON reply, and
 * urls, which lists the hit URLs in the order they come back. The TFIDF tests cover ranking, em
 * highlighting, the maxHits cap and an index upload that checks the password.
 */
package com.intellij.writerside.search

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.test.context.junit4.SpringRunner
import java.io.File

/**
 * The query goes into the URL without encoding, so callers pass single plain words; extra is
 * appended as it is and must begin with &.
 */
fun TestRestTemplate.search(query: String, extra: String = ""): JsonObject =
  JsonParser.parseString(getForObject("/preview-search/docs/1.0?query=$query&isExactSearch=false$extra", String::class.java)).asJsonObject

fun JsonObject.urls() = getAsJsonArray("hits").map { it.asJsonObject["url"].asString }

@RunWith(SpringRunner::class)
@SpringBootTest(
  webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
  properties = ["search.engine=TFIDF", "index.algoliaIndexPath=", "index.tfidfIndex=src/test/resources/index.json", "index.password=secret"]
)
class SearchServerTest {
  @Autowired
  lateinit var rest: TestRestTemplate

  @Test
  fun tfidfPutsRightPageFirstAndMaxHitsCapsHits() {
    val result = rest.search("server")
    assertEquals(listOf("https://docs.example/search-server.html", "https://docs.example/getting-started.html#configure"), result.urls())
    assertTrue(result.toString().contains("Search <em>server</em>"))
    val capped = rest.search("server", "&maxHits=1")
    assertEquals(listOf("https://docs.example/search-server.html"), capped.urls())
    // nbHits still counts both matches, while maxHits=1 cuts only the hits list down to one.
    assertEquals(2, capped["nbHits"].asInt)
  }

  @Test
  fun uploadNeedsPassword() {
    val index = File("src/test/resources/index.json").readText()
    val headers = HttpHeaders().apply { contentType = MediaType.APPLICATION_JSON }
    // The body puts the raw index JSON under record, next to the password; the server answers a
    // wrong password with status 400.
    fun upload(password: String) = rest.postForEntity("/update-tfidf-index",
      HttpEntity("""{"record":$index,"password":"$password"}""", headers), String::class.java).statusCode.value()
    assertEquals(400, upload("wrong"))
    assertEquals(200, upload("secret"))
    assertEquals("https://docs.example/getting-started.html#install", rest.search("installing").urls().first())
  }
}

@RunWith(SpringRunner::class)
@SpringBootTest(
  webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
  properties = ["search.engine=FULLTEXT", "index.algoliaIndexPath=src/test/resources/records", "index.tfidfIndex=", "index.password="]
)
class FulltextSearchServerTest {
  @Autowired
  lateinit var rest: TestRestTemplate

  @Test
  fun fulltextFindsWord() {
    val result = rest.search("port")
    assertEquals(listOf("https://docs.example/getting-started.html#configure"), result.urls())
    assertTrue(result.toString().contains("the <em>port</em> of"))
  }
}
