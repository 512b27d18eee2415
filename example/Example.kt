// Example: the test-health findings for files under a folder, and the branch points in each
// source file among them. Run from the project folder:
//   mvn -q compile exec:java -Dexec.args="FOLDER NAME..."
import app.analysis.BranchPointDetector
import app.analysis.SourceParser
import app.analysis.TestHealthAnalyzer
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: Example FOLDER NAME..." }
    // The analyzer compares real paths, so the folder is handed on as its real path.
    val folder = Path.of(args[0]).toRealPath()
    val names = args.drop(1)

    println("Test-health findings:")
    for (finding in TestHealthAnalyzer().analyzeFiles(folder, names)) {
        println("  ${finding.kind}  ${finding.file}:${finding.line}  ${finding.evidence}")
    }
    for (name in names) {
        val text = runCatching { Files.readString(folder.resolve(name)) }
            .getOrElse { println("$name: cannot be read (${it.javaClass.simpleName}), skipped"); continue }
        val language = Language.detect(name) { text.lineSequence().firstOrNull().orEmpty() } ?: continue
        if (language in Language.MARKUP) continue
        println("Branch points in $name:")
        val parsed = SourceParser.parse(language.id, text)
        for (point in BranchPointDetector().findBranchPoints(parsed, 1, text.lines().size)) {
            println("  ${point.line}  ${point.kind}  ${point.label}")
        }
    }
}
