/*
 * Checks computeIdFromString in each IdGeneratorMode against fixed heading-to-id tables. Each test
 * builds a map and passes it to checkAssignedIdentifiers, which computes the id for every key and
 * compares it with the expected value.
 */
package nebula.core.model.transformers

import nebula.core.model.IdGeneratorMode
import nebula.core.model.computeIdFromString
import org.junit.Assert
import org.junit.Test

class HeadingIdAssignerTest {

    @Test
    fun testLowerCaseDashesAssigner() {
        // In this mode lowercase ASCII letters and digits are kept. Each run of other characters
        // becomes one dash, and dashes at either end are dropped: "(And -- with dashes)" gives
        // "and-with-dashes", and "Angélica" gives "ang-lica". A heading that has only punctuation
        // or only non-Latin script gives an empty id.
        val headings = mapOf(
                "Simple ASCII header" to
                        "simple-ascii-header",
                "A more complex \"header\". With punctuation! (And -- with dashes)" to
                        "a-more-complex-header-with-punctuation-and-with-dashes",
                "--?:-((){}" to
                        "",
                "A\\header;complex.punctuation!" to
                        "a-header-complex-punctuation",
                "Заголовок на русском языке" to
                        "",
                "Заголовок:На.русском.языке." to
                        "",
                "Augusta, Angélica e Consolação" to
                        "augusta-ang-lica-e-consola-o",
                "我喜欢猫、狗、鸟。" to
                        "",
                "٣" to
                        "",
                "सूर्यास्त हो गया; लालिमा का स्थान अँधेरे ने ले लिया।" to
                        ""
        )

        checkAssignedIdentifiers(headings, IdGeneratorMode.LOWER_CASE_DASHES)
    }

    @Test
    fun testLowerCaseDashesInternationalAssigner() {
        // Letters and digits from any script are kept and lowercased, so Cyrillic, accented Latin,
        // Chinese, Devanagari and an Arabic-Indic digit all survive. Punctuation such as colons,
        // dots and the Chinese list separator still becomes a single dash, and trailing
        // punctuation is dropped.
        val headings = mapOf(
                "Simple ASCII header" to
                        "simple-ascii-header",
                "A more complex \"header\". With punctuation! (And -- with dashes)" to
                        "a-more-complex-header-with-punctuation-and-with-dashes",
                "--?:-((){}" to
                        "",
                "A\\header;complex.punctuation!" to
                        "a-header-complex-punctuation",
                "Заголовок на русском языке" to
                        "заголовок-на-русском-языке",
                "Заголовок:На.русском.языке." to
                        "заголовок-на-русском-языке",
                "Augusta, Angélica e Consolação" to
                        "augusta-angélica-e-consolação",
                "我喜欢猫、狗、鸟。" to
                        "我喜欢猫-狗-鸟",
                "٣" to
                        "٣",
                "सूर्यास्त हो गया; लालिमा का स्थान अँधेरे ने ले लिया।" to
                        "सूर्यास्त-हो-गया-लालिमा-का-स्थान-अँधेरे-ने-ले-लिया"
        )

        checkAssignedIdentifiers(headings, IdGeneratorMode.LOWER_CASE_DASHES_INTERNATIONAL)
    }

    @Test
    fun testLowerCaseDashesDotRemoveAssigner() {
        // This matches the plain dashes mode except for the fourth entry: backslash, semicolon,
        // dot and the trailing "!" are removed without leaving a dash, giving
        // "aheadercomplexpunctuation". Spaces and commas still give dashes, as the Augusta entry
        // shows.
        val headings = mapOf(
                "Simple ASCII header" to
                        "simple-ascii-header",
                "A more complex \"header\". With punctuation! (And -- with dashes)" to
                        "a-more-complex-header-with-punctuation-and-with-dashes",
                "--?:-((){}" to
                        "",
                "A\\header;complex.punctuation!" to
                        "aheadercomplexpunctuation",
                "Заголовок на русском языке" to
                        "",
                "Заголовок:На.русском.языке." to
                        "",
                "Augusta, Angélica e Consolação" to
                        "augusta-ang-lica-e-consola-o",
                "我喜欢猫、狗、鸟。" to
                        "",
                "٣" to
                        "",
                "सूर्यास्त हो गया; लालिमा का स्थान अँधेरे ने ले लिया।" to
                        ""
        )

        checkAssignedIdentifiers(headings, IdGeneratorMode.LOWER_CASE_DASHES_DOT_REMOVE)
    }

    @Test
    fun testUrlEncodePercentAssigner() {
        // The heading is percent-encoded with its case kept. Spaces become "%20", parentheses and
        // "+" are escaped, and non-ASCII characters appear as several escaped bytes each.
        val headings = mapOf(
                "This is a film (about a man + and a fish)" to
                        "This%20is%20a%20film%20%28about%20a%20man%20%2B%20and%20a%20fish%29",
                "Заголовок на русском языке" to
                        "%D0%97%D0%B0%D0%B3%D0%BE%D0%BB%D0%BE%D0%B2%D0%BE%D0%BA%20%D0%BD%D0%B0%20%D1%80%D1%83%D1%81%D1%81%D0%BA%D0%BE%D0%BC%20%D1%8F%D0%B7%D1%8B%D0%BA%D0%B5",
                "Augusta, Angélica e Consolação" to
                        "Augusta%2C%20Ang%C3%A9lica%20e%20Consola%C3%A7%C3%A3o",
                "٣" to
                        "%D9%A3"
        )

        checkAssignedIdentifiers(headings, IdGeneratorMode.URL_ENCODE_PERCENT)
    }

    @Test
    fun testUrlEncodePlusAssigner() {
        // This differs from the percent mode only in spaces, which become "+". A literal "+" is
        // still escaped as "%2B", so it stays apart from an encoded space.
        val headings = mapOf(
                "This is a film (about a man + and a fish)" to
                        "This+is+a+film+%28about+a+man+%2B+and+a+fish%29",
                "Заголовок на русском языке" to
                        "%D0%97%D0%B0%D0%B3%D0%BE%D0%BB%D0%BE%D0%B2%D0%BE%D0%BA+%D0%BD%D0%B0+%D1%80%D1%83%D1%81%D1%81%D0%BA%D0%BE%D0%BC+%D1%8F%D0%B7%D1%8B%D0%BA%D0%B5",
                "Augusta, Angélica e Consolação" to
                        "Augusta%2C+Ang%C3%A9lica+e+Consola%C3%A7%C3%A3o",
                "٣" to
                        "%D9%A3"
        )

        checkAssignedIdentifiers(headings, IdGeneratorMode.URL_ENCODE_PLUS)
    }

    private fun checkAssignedIdentifiers(testData: Map<String, String>, mode: IdGeneratorMode) {
        // mapOf keeps insertion order and the first failed assertion stops the loop, so only the
        // earliest mismatching heading is reported, named in the message.
        testData.forEach { header, expectedId ->
            val actualId = computeIdFromString(header, mode)
            Assert.assertEquals("Wrong id generated for '$header'", expectedId, actualId)
        }
    }

}
