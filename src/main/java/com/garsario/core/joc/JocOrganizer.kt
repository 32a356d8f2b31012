package com.garsario.core.joc

import com.garsario.core.naming.ArabicEpisode
import java.io.File
import java.util.Locale

/**
 * مُرتِّب الأجزاء داخل المجلدات.
 *
 * السلسلة الرقمية تمشي عبر كل المجلدات دون انقطاع: يُرقَّم كل ملف MP3
 * ترقيماً عالمياً متّصلاً (المرقّمة في اسمها أولاً بترتيب أرقامها، ثم غير
 * المرقّمة بأبجدية العنوان)، ثم المجلدات الفرعية مرتّبةً بأسمائها.
 *
 * داخل كل مجلد: تُعزَل ملفات MP3 الفارغة (0 بايت) إلى مجلد «تالف»، وتُعاد
 * تسمية الملفات بترتيبها عبر مجلد مؤقت، ويُنقل المجلد الذي صار فارغاً إلى
 * «تالف». بعدها تُعاد تسمية المجلدات بترقيمٍ محلّي.
 *
 * زمن التعديل = nowMs − الترتيب × [STEP_SECONDS] ثانية، فيتبع الترتيبَ.
 */
class JocOrganizer(private val log: (String) -> Unit) {

    companion object {
        const val TEMP_DIR = "__MGTMP"
        /** مجلد العزل للملفات والمجلدات الفارغة. */
        const val CORRUPT_DIR = "تالف"
        private const val STEP_SECONDS = 90L

        // ── المفاتيح والاستخراج ──────────────────────────────────────

        /**
         * يعيد الرقم المتصل الأول + العنوان.
         * لو بدأ الاسمُ برقمٍ ثم فاصل (<code>90 - إنّا</code>، <code>١٢. سورة</code>،
         * <code>٩٠ إنطي</code>) → يُستخرَج فوراً.
         * وإلا تُجرَّد شارات الصوت (mp3/kbps/…) ويُؤخذ أول [1..5] أرقام. عند
         * غياب رقم → (null, العنوان).
         */
        fun extractSeqAndTitle(name: String): Pair<Int?, String> {
            val norm = ArabicEpisode.normalizeDigits(name)
            // 1) رقم في البداية + فاصل (أو بدون فاصل) → استخدمه فوراً.
            val lead = Regex("""^\s*(\d{1,5})\s*[-_.)\]]*\s*(.*)$""").find(norm)
            if (lead != null) {
                val n = lead.groupValues[1].toIntOrNull()
                // A name made only of a number keeps the whole normalized name as its title, so the
                // title is never empty here.
                val rest = lead.groupValues[2].ifBlank { norm }
                return n to rest
            }
            // 2) وإلا: جرّد شارات الصوت ثم التقط أول عدد [1..5] خانات.
            val stripped = techTagRe.replace(norm, " ").replace(Regex("""\s+"""), " ").trim()
            val nums = Regex("""\d{1,5}""").findAll(stripped).map { it.value }.toList()
            val tagRanges = techTagRe.findAll(norm).map { it.range }.toList()
            val hit = Regex("""\d{1,5}""").findAll(norm).firstOrNull { d -> tagRanges.none { d.range.first in it } }
            return if (nums.isEmpty() || hit == null) null to norm
            else nums[0].toIntOrNull() to norm.removeRange(hit.range).trim()
        }

        val techTagRe = Regex(
            """(?<![A-Za-z])(?:mp[34]|m4[ab]|wav|aac|ogg|flac|wma|opus|webm|mkv|avi|mov)(?![A-Za-z0-9])""" +
                """|(?<![A-Za-z\d])\d+\s*(?:kbps?|mbps?)(?![A-Za-z0-9])""" +
                """|(?<![A-Za-z])\d+[km](?![A-Za-z0-9])""",
            RegexOption.IGNORE_CASE,
        )

        fun cleanTitle(raw: String): String {
            var t = raw.replace(Regex("""[_]+"""), " ")
            t = t.replace(Regex("""\s*[-–—]\s*"""), " - ")
            // Edge dashes, underscores, dots and parentheses are trimmed, and a title left blank
            // becomes "بدون عنوان".
            t = t.replace(Regex("""\s{2,}"""), " ").trim(' ', '-', '_', '.', '(', ')')
            return t.ifBlank { "بدون عنوان" }
        }

        fun zpad(n: Int, width: Int): String = n.toString().padStart(width, '0')
    }

    private var ordered = 0
    private var corruptFiles = 0
    private var emptyDirs = 0

    /** المسار النهائي ← الاسم الأصل. */
    private val snapshot = LinkedHashMap<String, String>()

    fun organize(root: File, nowMs: Long, addNumbers: Boolean = true): JocOutcome {
        val corruptRoot = File(root, CORRUPT_DIR)

        // استعادة أيّة ملفات مهجورة في __MGTMP من توقّف سابق (قبل البناء).
        recoverStrandedTemp(root)

        // 1) ترقيم متّصل عبر *كل* الملفات قبل ترتيب أيّ مجلد.
        val globalNums = assignGlobalNumbers(root).first
        log("🔢 ترقيم متصل عبر كل الملفات: ${globalNums.size} ملف")

        // 2) ترتيب كلّ مجلد (الأعمق أولاً): عزل الفارغ + إعادة تسمية ملفاته.
        for (dir in collectDirs(root).filter { it.name != CORRUPT_DIR && it.name != TEMP_DIR }
            .sortedByDescending { it.absolutePath.count { c -> c == File.separatorChar } }) {
            isolateCorrupt(dir, corruptRoot)

            // Only non-empty MP3 files are reordered here. Zero-byte ones were just moved to تالف
            // by isolateCorrupt.
            val mp3s = dir.listFiles { f -> f.isFile && f.extension.equals("mp3", true) && f.length() > 0 }
                ?.toList().orEmpty()
            if (mp3s.isNotEmpty()) reorderFolder(dir, mp3s, nowMs, globalNums, addNumbers)

            // مجلدٌ غير الجذر صار فارغاً (أو تعذّرت قراءته) يُنقل إلى تالف.
            if (dir != root && dir.listFiles()?.isEmpty() != false) {
                if (move(dir, File(corruptRoot, dir.name))) {
                    emptyDirs++
                    log("🗑 مجلد فارغ: ${dir.name}")
                }
            }
        }

        // 3) إعادة تسمية المجلدات (بعد تفريغ الملفات).
        renameFolders(root, nowMs)

        // 4) الشجرة البصرية + جدول مطابقة + ملف المراجع (كله من الأسماء
        //    النهائية الجارية الآن — يُبنى بعد المجلدات).
        val (treeText, mappingCsv, refs) = buildTreeAndCsv(root, corruptRoot)

        // 5) تقرير ترتيب التشغيل العمودي على المشغّل (عدّاد ثلاثي عالمي).
        val playbackReport = buildPlaybackReport(root)

        return JocOutcome(
            ordered = ordered,
            corruptFiles = corruptFiles,
            emptyDirs = emptyDirs,
            tree = treeText,
            snapshot = snapshot,
            csv = mappingCsv,
            report = refs,
            playbackReport = playbackReport,
        )
    }

    // ── ترقيم عالمي متّصل عبر كل الملفات ────────────────────────

    /** يمشي DFS ويعطي كلّ ملف رقماً تسلسلياً دون إعادة تصفير، مع عرض الترقيم. */
    private fun assignGlobalNumbers(root: File): Pair<Map<String, Int>, Int> {
        val map = LinkedHashMap<String, Int>()
        val counter = intArrayOf(0)

        fun walk(dir: File) {
            val mp3s = dir.listFiles { f -> f.isFile && f.extension.equals("mp3", true) && f.length() > 0 }
                ?.toList().orEmpty()
            val entries = mp3s.map { f ->
                val (seq, title) = extractSeqAndTitle(f.nameWithoutExtension)
                Triple(f, seq, title)
            }
            // Numbered files come first by their number, then unnumbered files by lowercase title.
            // Ties keep listing order, because sortedBy is stable.
            val withNum = entries.filter { it.second != null }.sortedBy { it.second!! }
            val without = entries.filter { it.second == null }.sortedBy { it.third.lowercase() }
            for (item in withNum + without) {
                counter[0] += 1
                // The key is the absolute path. reorderFolder looks files up by the same path
                // before anything is moved, and any file not found sorts last.
                map[item.first.absolutePath] = counter[0]
            }
            dir.listFiles { f -> f.isDirectory && f.name != CORRUPT_DIR && f.name != TEMP_DIR }
                ?.sortedBy { it.name }
                ?.forEach { walk(it) }
        }

        walk(root)
        // The width is the digit count of the total, never less than 3. For example, 1200 files
        // give 4 and 40 files give 3.
        val width = counter[0].toString().length.coerceAtLeast(3)
        return map to width
    }

    // ── ترتيب سلسلةٍ واحدة داخل مجلد ────────────────────────────

    private fun isolateCorrupt(dir: File, corruptRoot: File) {
        val empty = dir.listFiles { f -> f.isFile && f.extension.equals("mp3", true) && f.length() == 0L }
            ?: return
        for (f in empty) {
            if (move(f, File(corruptRoot, f.name))) {
                corruptFiles++
                log("🗑 تالف (0 بايت): ${f.name}")
            }
        }
    }

    /** ينقل الملفات إلى مجلد مؤقت ثم يعيدها بأسمائها النهائية مرتّبةً بالرقم العالمي. */
    private fun reorderFolder(
        dir: File,
        files: List<File>,
        nowMs: Long,
        globalNums: Map<String, Int>,
        addNumbers: Boolean,
    ) {
        // الترتيب الأوّلي بالرقم العالمي.
        val orderedFiles = files.sortedBy { globalNums[it.absolutePath] ?: Int.MAX_VALUE }
        // عرضٌ محلّي ثابت للملفات الجارية داخل هذا المجلد.
        val width = orderedFiles.size.toString().length.coerceAtLeast(3)
        val temp = File(dir, TEMP_DIR).apply { mkdirs() }

        data class Staged(val tmp: File, val finalName: String, val original: String)
        val staged = ArrayList<Pair<Staged, Int>>() // (item, globalNum)

        orderedFiles.forEachIndexed { idx, f ->
            val gn = globalNums[f.absolutePath] ?: 0
            val local = idx + 1
            val title = extractSeqAndTitle(f.nameWithoutExtension).second
            val finalName = JocNaming.finalName(local, width, title, addNumbers) + "." + f.extension
            /**
             * Staging names depend only on the index. A final name can't collide with a file still
             * waiting to be renamed in the same folder, and stage names never clash with each
             * other.
             */
            val tmp = File(temp, "stage_${idx}.mp3")
            if (move(f, tmp)) staged.add(Staged(tmp, finalName, f.name) to gn)
            else log("⚠️ تعذّر نقل ${f.name}")
        }

        // الكتابة النهائية بترتيب الرقم العالمي.
        var actualOrdered = 0
        // Files are written back in global-number order. When uniqueDest has to add a " (n)"
        // suffix, the file with the lower number takes the plain name.
        for ((s, gn) in staged.sortedBy { it.second }) {
            val dest = uniqueDest(dir, s.finalName)
            if (move(s.tmp, dest)) {
                dest.setLastModified(nowMs - gn * STEP_SECONDS * 1000)
                snapshot[dest.absolutePath] = s.original
                ordered++
                actualOrdered++
            } else if (s.tmp.exists()) {
                move(s.tmp, uniqueDest(dir, s.original)) // تراجع بالاسم الأصل
            }
        }
        // The temp folder is deleted only when empty. Anything left behind is picked up by
        // recoverStrandedTemp on the next run.
        if (temp.listFiles()?.isEmpty() != false) temp.delete()
        else log("⚠️ ملفات بقيت في __MGTMP — تُركت سليمة")
        log("↩️ رُتّب $actualOrdered من ${staged.size} ملف في «${dir.name}»")
    }

    // ── تحليل المجلدات وتسميتها ──────────────────────────────────

    private fun collectDirs(root: File): List<File> {
        val out = ArrayList<File>()
        fun walk(d: File, depth: Int) {
            // The walk stops below depth 12. Deeper folders are not collected, reordered or
            // renamed.
            if (depth > 12) return
            out.add(d)
            d.listFiles()?.filter { it.isDirectory && it.name != CORRUPT_DIR && it.name != TEMP_DIR }
                ?.forEach { walk(it, depth + 1) }
        }
        walk(root, 0)
        return out
    }

    /** يستعيد ملفات __MGTMP المهجورة إلى مجلدها الأب (إن بقيت من توقّف). */
    private fun recoverStrandedTemp(root: File) {
        fun walk(d: File, depth: Int) {
            if (depth > 12) return
            val temp = File(d, TEMP_DIR)
            if (temp.isDirectory) {
                val stranded = temp.listFiles { f -> f.isFile }?.toList().orEmpty()
                if (stranded.isNotEmpty()) {
                    log("♻️ استرجاع ${stranded.size} ملف من ${TEMP_DIR} في «${d.name}»")
                    for (f in stranded) move(f, uniqueDest(d, f.name))
                }
                if (temp.listFiles()?.isEmpty() != false) temp.delete()
            }
            d.listFiles { f -> f.isDirectory && f.name != CORRUPT_DIR && f.name != TEMP_DIR }
                ?.forEach { walk(it, depth + 1) }
        }
        walk(root, 0)
    }

    private fun renameFolders(root: File, nowMs: Long) {
        // الأعمق أوّلاً؛ وكل مجلد أب تُعالَج أبناؤه مرة واحدة.
        val all = collectDirs(root)
            .filter { it != root && it.name != CORRUPT_DIR && it.name != TEMP_DIR }
            .sortedByDescending { it.absolutePath.count { c -> c == File.separatorChar } }

        val done = linkedSetOf<String>()
        for (d in all) {
            val parent = d.parentFile ?: continue
            // Siblings share one parent, so each parent's children are renumbered once, on the
            // first child met.
            if (!done.add(parent.absolutePath)) continue
            // المجلدات الشقيقة بأسمائها الراهنة.
            val siblings = parent.listFiles { f ->
                f.isDirectory && f.name != CORRUPT_DIR && f.name != TEMP_DIR
            }?.toList().orEmpty()
            if (siblings.isEmpty()) continue

            val entries = siblings.map { f ->
                val (n, t) = extractSeqAndTitle(f.name)
                Triple(f, n, cleanTitle(t))
            }
            val withNum = entries.filter { it.second != null }.sortedBy { it.second!! }
            val without = entries.filter { it.second == null }.sortedBy { it.third.lowercase() }
            val ordered = withNum + without
            // The folder numbering is local to each parent and restarts at 1, unlike the file
            // numbers, which run across the whole tree.
            val width = ordered.size.toString().length.coerceAtLeast(3)

            ordered.forEachIndexed { index, (f, _, title) ->
                val newName = zpad(index + 1, width) + " - $title"
                if (f.name == newName) return@forEachIndexed
                val dest = File(parent, newName)
                // An existing folder at the target name is never overwritten. That sibling keeps
                // its current name, and its snapshot entry and timestamp are skipped.
                if (dest.exists() || !f.renameTo(dest)) return@forEachIndexed // لا يُكتب فوق مجلد قائم
                val oldPrefix = f.absolutePath + File.separator
                for (k in snapshot.keys.filter { it.startsWith(oldPrefix) }) {
                    snapshot[dest.absolutePath + File.separator + k.removePrefix(oldPrefix)] = snapshot.remove(k)!!
                }
                snapshot[dest.absolutePath] = f.name
                dest.setLastModified(nowMs - (index + 1L) * STEP_SECONDS * 1000)
                log("📁 مجلد: «${f.name}» → «$newName»")
            }
        }
    }

    // ── تقرير الترتيب العمودي ────────────────────────────────────

    private fun buildPlaybackReport(root: File): String {
        val sb = StringBuilder()
        sb.append("ترتيب التشغيل على المشغل").append('\n')
        sb.append("الجذر: ${root.name}/").append('\n')
        sb.append("═".repeat(55)).append('\n')
        var counter = 0

        fun walk(dir: File, relPath: String) {
            val children = dir.listFiles()
                ?.filter { it.name != TEMP_DIR && it.name != CORRUPT_DIR }
                ?.sortedWith(compareBy({ it.isFile }, { it.name })) // مجلدات أولاً ثم ملفات
                ?: return
            for (c in children) {
                if (c.isDirectory) {
                    val name = if (relPath.isEmpty()) c.name else "$relPath/${c.name}"
                    walk(c, name)
                } else if (c.extension.equals("mp3", true)) {
                    counter++
                    val prefix = if (relPath.isEmpty()) "" else "$relPath/"
                    // Locale.US keeps the counter in ASCII digits whatever the device locale is.
                    sb.append("%03d".format(Locale.US, counter)).append("  ").append(prefix).append(c.name).append('\n')
                }
            }
        }
        walk(root, "")
        sb.append("═".repeat(55)).append('\n')
        sb.append("الإجمالي: $counter ملف")
        return sb.toString()
    }

    // ── الشجرة البصرية + جدول المطابقة + المراجع ────────────────

    /** يبني نصّ الشجرة، جدول المطابقة (CSV)، ومراجع الملفات معاً. */
    private fun buildTreeAndCsv(
        root: File,
        corruptRoot: File,
    ): Triple<String, String, List<JocFileRef>> {
        val tree = StringBuilder().append(root.name).append("/\n")
        val csv = StringBuilder().append("التسلسل العالمي,المسار,الاسم\n")
        val refs = ArrayList<JocFileRef>()
        var counter = 0

        fun walk(dir: File, prefix: String) {
            val children = dir.listFiles()
                ?.filter { it.name != TEMP_DIR }
                ?.sortedWith(compareBy({ it.isFile }, { it.name }))
                ?: return
            children.forEachIndexed { idx, c ->
                val isLast = idx == children.lastIndex
                val branch = if (isLast) "└─ " else "├─ "
                if (c.isDirectory) {
                    tree.append(prefix).append(branch).append(c.name).append("/\n")
                    walk(c, prefix + if (isLast) "   " else "│  ")
                } else if (c.extension.equals("mp3", true)) {
                    counter++
                    tree.append(prefix).append(branch).append("[$counter] ").append(c.name).append('\n')
                    csv.append(counter).append(',')
                        .append(csvCell(c.absolutePath)).append(',')
                        .append(csvCell(c.name)).append('\n')
                    refs.add(JocFileRef(counter, c.name, c.absolutePath, c.length()))
                }
            }
        }
        walk(root, "")
        return Triple(tree.toString(), csv.toString(), refs)
    }

    private fun csvCell(v: String): String =
        if (!v.contains(',') && !v.contains('"')) v else "\"" + v.replace("\"", "\"\"") + "\""

    // ── ملفّات مساعدة ────────────────────────────────────────────

    private fun move(src: File, dest: File): Boolean = try {
        dest.parentFile?.mkdirs()
        // When renameTo fails, for instance across filesystems, the file is copied over any
        // existing target and the source is then deleted. Any exception makes move return false.
        if (!src.renameTo(dest)) {
            src.copyTo(dest, overwrite = true)
            src.delete()
        }
        true
    } catch (_: Throwable) {
        false
    }

    private fun uniqueDest(dir: File, name: String): File {
        var candidate = File(dir, name)
        var i = 2
        val base = name.substringBeforeLast('.')
        // With no dot in the name, the base is the whole name and the extension defaults to mp3.
        // For example, "abc" becomes "abc (2).mp3".
        val ext = name.substringAfterLast('.', "mp3")
        while (candidate.exists()) {
            // The suffix starts at 2 and rises until a free name is found: "x.mp3", then "x
            // (2).mp3", then "x (3).mp3".
            candidate = File(dir, "$base ($i).$ext")
            i++
        }
        return candidate
    }
}
