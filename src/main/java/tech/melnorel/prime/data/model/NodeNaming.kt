package tech.melnorel.prime.data.model

/**
 * Derived from name on every read, so renaming a profile changes it.
 */
val Profile.locationLabel: String
    get() = NodeNaming.labelOf(name)

val Profile.countryCode: String
    get() = NodeNaming.countryCodeOf(name)

/**
 * Built from every profile name in the list, in list order.
 */
val List<Profile>.accountName: String
    get() = NodeNaming.accountNameOf(map(Profile::name))

/**
 * Reads what a node name tells: the location label, the country and the account part.
 *
 * Provider names look like "🇩🇪 Германия | ivan": an optional flag, the location, and optional
 * extra parts after '|' (the account the panel issued the node for).
 */
object NodeNaming {
    private const val REGIONAL_A = 0x1F1E6
    private const val GLOBE = "\uD83C\uDF10"
    private val aliases = mapOf("USA" to "US", "UK" to "GB", "США" to "US", "ОАЭ" to "AE")
    private val isoCodes: Set<String> = java.util.Locale.getISOCountries().toSet()

    /** The location part of a name, without flag emoji; the trimmed name when nothing else is left. */
    fun labelOf(name: String): String =
        stripSymbols(name.substringBefore('|')).ifBlank { name.trim() }

    /** Upper-case ISO 3166 alpha-2 code from the flag, a code or a country name; "" when unknown. */
    fun countryCodeOf(name: String): String {
        val cps = name.codePoints().toArray()
        for (i in 0 until cps.size - 1) {
            if (isRegional(cps[i]) && isRegional(cps[i + 1])) {
                return String(charArrayOf('A' + (cps[i] - REGIONAL_A), 'A' + (cps[i + 1] - REGIONAL_A)))
            }
        }
        val label = labelOf(name)
        val words = label.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        words.firstOrNull { it.length == 2 && it == it.uppercase() && it in isoCodes }?.let { return it }
        words.firstNotNullOfOrNull { aliases[it] }?.let { return it }
        val spaced = words.joinToString(" ", " ", " ").lowercase()
        return countryNames.firstOrNull { (country, _) -> spaced.contains(" $country ") }?.second ?: ""
    }

    /** English and Russian country names as whole lower-case words, longest first, with their codes. */
    private val countryNames: List<Pair<String, String>> by lazy {
        isoCodes.flatMap { code ->
            listOf(java.util.Locale.ENGLISH, java.util.Locale("ru")).map { lang ->
                java.util.Locale("", code).getDisplayCountry(lang).lowercase()
                    .split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }.joinToString(" ") to code
            }
        }.filter { it.first.length > 2 }.sortedByDescending { it.first.length }
    }

    /** The distinct account parts (after '|') of the names, in list order; "" when none has one. */
    fun accountNameOf(names: List<String>): String = names
        .map { stripSymbols(it.substringAfter('|', "")) }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(", ")

    /** The flag emoji of a two-letter code, or a globe for a missing or unknown one. */
    fun emojiFlag(code: String?): String {
        val c = code?.trim()?.uppercase().orEmpty()
        if (c.length != 2 || c.any { it !in 'A'..'Z' }) return GLOBE
        return c.map { String(Character.toChars(REGIONAL_A + (it - 'A'))) }.joinToString("")
    }

    private fun isRegional(cp: Int) = cp in REGIONAL_A..(REGIONAL_A + 25)

    /** Drops flag and other emoji code points, then extra spaces. */
    private fun stripSymbols(text: String): String {
        val sb = StringBuilder()
        text.codePoints().forEach { cp ->
            val keep = !isRegional(cp) && Character.getType(cp) != Character.OTHER_SYMBOL.toInt() &&
                cp != 0xFE0F && cp != 0x200D
            if (keep) sb.appendCodePoint(cp)
        }
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }
}
