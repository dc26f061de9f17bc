package nebula.util

import com.intellij.openapi.util.TextRange
import com.vladsch.flexmark.util.sequence.Range
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Appends [suffix] unless the string already ends with it. */
fun String.ensureEndsWith(suffix: String): String = if (endsWith(suffix)) this else this + suffix

@JvmName("ensureStringEndsWith")
fun ensureEndsWith(s: String, suffix: String): String = s.ensureEndsWith(suffix)

/** URL-encodes each '/'-separated segment of the path, keeping the slashes. */
fun String.encodeSegments(): String =
  split("/").joinToString("/") { URLEncoder.encode(it, StandardCharsets.UTF_8).replace("+", "%20") }

/** Like [String.encodeSegments]; null when the path cannot be encoded. */
@JvmName("encodePathSegments")
fun encodeSegments(path: String): String? = runCatching { path.encodeSegments() }.getOrNull()

fun Range.toTextRange(): TextRange = TextRange(start, end)
