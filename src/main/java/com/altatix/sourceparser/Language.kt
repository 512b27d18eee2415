package com.altatix.sourceparser

/**
 * The languages the analyzers know, each with its grammar [id], its file extensions and the
 * interpreters a shebang may name.
 */
enum class Language(val id: String, private val extensions: Set<String>, private val interpreters: Set<String> = emptySet()) {
    KOTLIN("kotlin", setOf("kt", "kts")),
    JAVA("java", setOf("java")),
    PYTHON("python", setOf("py", "pyi"), setOf("python")),
    GO("go", setOf("go")),
    RUST("rust", setOf("rs")),
    JAVASCRIPT("javascript", setOf("js", "mjs", "cjs", "jsx"), setOf("node")),
    TYPESCRIPT("typescript", setOf("ts", "mts", "cts"), setOf("ts-node")),
    SWIFT("swift", setOf("swift"), setOf("swift")),
    CSHARP("c_sharp", setOf("cs")),
    RUBY("ruby", setOf("rb"), setOf("ruby")),
    MARKDOWN("markdown", setOf("md", "markdown")),
    HTML("html", setOf("html", "htm")),
    XML("xml", setOf("xml"));

    companion object {
        /** Markup languages: recognised, but holding no code to analyze. */
        val MARKUP = setOf(MARKDOWN, HTML, XML)

        /**
         * The language of the file [name], by its extension, else by a shebang on its first line,
         * which is read only when the extension says nothing. Null when neither is known.
         */
        fun detect(name: String, firstLine: () -> String): Language? {
            val extension = name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            entries.firstOrNull { extension in it.extensions }?.let { return it }
            val line = firstLine()
            if (!line.startsWith("#!")) return null
            // `#!/usr/bin/env -S python3 -u` names its interpreter after env and its options.
            val words = line.removePrefix("#!").trim().split(Regex("\\s+"))
            val command = if (words.first().substringAfterLast('/') == "env") words.drop(1).firstOrNull { !it.startsWith("-") } else words.first()
            val interpreter = command?.substringAfterLast('/')?.trimEnd { it.isDigit() || it == '.' } ?: return null
            return entries.firstOrNull { interpreter in it.interpreters }
        }
    }
}
