package app.analysis

import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.io.DisabledOutputStream
import java.io.Closeable
import java.nio.file.Files
import java.nio.file.Path

/** A Git repository read through JGit: revisions, changed files and file text. */
class GitRepository private constructor(private val repository: Repository) : Closeable {

    /** A commit, or the working tree when [commit] is null. */
    class Revision internal constructor(internal val commit: RevCommit?) {
        val isWorktree: Boolean get() = commit == null
    }

    /** A changed file: [basePath] is null for an added file, [headPath] for a deleted one. */
    data class ChangedFile(val basePath: String?, val headPath: String?)

    /** Changed head lines: [headLines] lines from the 1-based [headStart]; 0 for a pure deletion. */
    data class LineEdit(val headStart: Int, val headLines: Int)

    /** The commit [revision] names, the working tree for [WORKTREE], or null when it names none. */
    fun resolve(revision: String): Revision? {
        if (revision == WORKTREE) return if (repository.isBare) null else Revision(null)
        val id = runCatching { repository.resolve("$revision^{commit}") }.getOrNull() ?: return null
        return RevWalk(repository).use { Revision(it.parseCommit(id)) }
    }

    /**
     * The files that differ between [base] and [head], renames detected. Against the working
     * tree, untracked files count and ignored ones are left out.
     */
    fun diff(base: Revision, head: Revision): List<ChangedFile> = repository.newObjectReader().use { reader ->
        fun tree(revision: Revision) = revision.commit?.let { CanonicalTreeParser(null, reader, it.tree) } ?: FileTreeIterator(repository)
        DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
            formatter.setRepository(repository)
            formatter.isDetectRenames = true
            // On the working-tree side the scan itself leaves out ignored files.
            formatter.scan(tree(base), tree(head)).map { entry ->
                ChangedFile(
                    entry.oldPath.takeUnless { entry.changeType == DiffEntry.ChangeType.ADD },
                    entry.newPath.takeUnless { entry.changeType == DiffEntry.ChangeType.DELETE },
                )
            }
        }
    }

    /** The text of [path] at [revision], read from disk for the working tree; null when absent. */
    fun read(revision: Revision, path: String): String? {
        val commit = revision.commit ?: return repository.workTree.toPath().resolve(path)
            .takeIf { Files.isRegularFile(it) }?.let { Files.readAllBytes(it).toString(Charsets.UTF_8) }
        return TreeWalk.forPath(repository, path, commit.tree)?.use { walk ->
            if (walk.getFileMode(0).objectType != Constants.OBJ_BLOB) null
            else repository.open(walk.getObjectId(0)).bytes.toString(Charsets.UTF_8)
        }
    }

    override fun close() = repository.close()

    companion object {
        /** The revision word that names the working tree. */
        const val WORKTREE = "WORKTREE"

        /** The repository at or above [path], or null when there is none. */
        fun open(path: Path): GitRepository? {
            val builder = FileRepositoryBuilder().findGitDir(path.toAbsolutePath().toFile())
            if (builder.gitDir == null) return null
            return GitRepository(builder.setMustExist(true).build())
        }

        /** The line edits that turn [baseText] into [headText]. */
        fun parseEdits(baseText: String, headText: String): List<LineEdit> =
            DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
                .diff(RawTextComparator.DEFAULT, RawText(baseText.toByteArray()), RawText(headText.toByteArray()))
                .map { LineEdit(it.beginB + 1, it.lengthB) }
    }
}
