/*
 * Decides once per process which native game library to load: a downloaded copy kept in files/code
 * or the libdeluxe.so packaged in the APK. install checks a downloaded library's SHA-256 and an
 * RSA signature over version, ABI and hash, copies it to core-<hash>.so and writes a record to
 * active.txt. On the next start, tryDownloaded re-checks that record against the current APK
 * version and install time, the bad list, a boot counter and the signature before calling
 * System.load. load raises the counter before loading, and bootOk must be called after a
 * successful start to reset it; otherwise the copy is eventually marked bad and the APK library is
 * used instead.
 */
package com.selmerio.mobile

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Locale
import java.util.zip.ZipFile

/**
 * OYUN KODUNU YUKLEYEN YER.
 *
 * Oyun kodu ya APK'nin kendi libdeluxe.so'sundan ("APK'daki") ya da indirilen,
 * SHA-256 hash'i + RSA imzasiyla (assets/kod_imza.pub) dogrulanan ve uygulamanin
 * files/code dizinine (core-<hash>.so) yazilmis kopyadan ("indirilen") yuklenir.
 *
 * Indirilen kod yalniz kaydedildigi APK surumu ve kurulum zamani icin gecerlidir;
 * APK degisince silinir. Indirilen kodla art arda acilis basarisiz olursa kod
 * "kotu" isaretlenir ve APK'daki koda donulur.
 */
object CodeLoader {

    private const val LIB = "deluxe"                  // libdeluxe.so
    private const val TAG = "DeluxeCode"
    /**
     * install writes the counter as 0 and each load of the downloaded code adds 1 first. With 2,
     * the copy is loaded twice without bootOk, and the third start sees 2 and falls back.
     */
    private const val MAX_FAILED_BOOTS = 2          // yeni kodla art arda bu kadar acilamazsa geri don

    // Kod imzasinin acik anahtari - assets/kod_imza.pub. Bu dosya yoksa indirilen
    // kod calistirilmaz (yalniz APK'daki koda izin verilir).
    private const val KEY_ASSET = "kod_imza.pub"

    @Volatile private var loaded = false
    /**
     * bootOk and info decide from this whether the downloaded library is running.
     */
    @Volatile private var downloadedSha = ""          // aktif indirilen kodun hash'i ("" = APK'daki)

    /**
     * All persistent loader state lives under this directory, apart from the packaged-hash cache
     * in SharedPreferences.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "code")
    private fun metaFile(ctx: Context): File = File(dir(ctx), "active.txt")
    private fun bootFile(ctx: Context): File = File(dir(ctx), "boot.txt")
    private fun badFile(ctx: Context): File = File(dir(ctx), "bad.txt")
    /**
     * The hash in the name keeps different downloads apart, and lets the sha from active.txt
     * select the file.
     */
    private fun coreFile(ctx: Context, sha: String) = File(dir(ctx), "core-$sha.so")

    /** Bu uygulamanin surum kodu. */
    @Suppress("DEPRECATION")
    fun versionCode(ctx: Context): Long = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists only from API 28; older releases only have the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    } catch (_: Exception) { 0L }

    /** Ayni surum kodlu yeniden kurulumlari ayirmak icin APK kurulum/guncelleme zamani. */
    private fun installStamp(ctx: Context): Long = try {
        // This changes on a reinstall even when the version code stays the same. On failure it is
        // 0, like versionCode.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
    } catch (_: Exception) { 0L }

    // =======================================================================
    // YUKLEYICI: dogrulanmis indirilen kodu, olmazsa APK'daki kodu bir kez yukle.
    // =======================================================================
    @Synchronized
    fun load(ctx: Context) {
        // Only the first call in the process chooses a library; later calls return here.
        if (loaded) return
        val app = ctx.applicationContext ?: ctx
        var fromDownloaded = false
        // Any exception or error on the downloaded path is logged and counted as false, so the
        // packaged library is the fallback.
        try { fromDownloaded = tryDownloaded(app) } catch (t: Throwable) { Log.w(TAG, "indirilen kod denenemedi", t) }
        if (!fromDownloaded) {
            // If this throws, loaded stays false and the error reaches the caller, so a later call
            // tries again.
            System.loadLibrary(LIB)            // PAKETLENMIS (APK'daki)
            downloadedSha = ""
            Log.i(TAG, "oyun kodu: APK'daki")
        }
        loaded = true
    }

    /**
     * Returns true only after System.load succeeds. Each rejection removes the downloaded state,
     * and hash, signature or load failures also add the hash to bad.txt, so later starts skip it.
     */
    private fun tryDownloaded(ctx: Context): Boolean {
        // 0) APK degistiyse (surum kodu ya da kurulum zamani) indirilen kod, boot
        //    sayaci ve kotu listesi silinir; bu acilista APK'daki kod kullanilir.
        val genKey = "${versionCode(ctx)}:${installStamp(ctx)}"
        val apkTxt = File(dir(ctx), "apk.txt")
        // A missing apk.txt reads as "", which never equals a key containing ':', so the first run
        // also clears state and writes the key.
        val prevGen = runCatching { apkTxt.readText(Charsets.UTF_8).trim() }.getOrDefault("")
        if (prevGen != genKey) {
            clearDownloaded(ctx, dropBad = true)
            runCatching {
                if (!dir(ctx).isDirectory) dir(ctx).mkdirs()
                apkTxt.writeText(genKey, Charsets.UTF_8)
            }
            // Right after an APK change this start always uses the packaged library, even if a
            // download was valid before.
            return false
        }
        // 1) Aktif kayit var mi? Kayit bu APK icin yazilmadiysa kullanilmaz.
        val rec = readMeta(ctx) ?: return false
        // active.txt carries the version and stamp install wrote, so a record from another APK is
        // discarded along with the bad list.
        if (rec.apk != versionCode(ctx) || rec.stamp != installStamp(ctx)) {   // yeni/eski APK: eski kod calismasin
            clearDownloaded(ctx, dropBad = true)
            return false
        }
        val core = coreFile(ctx, rec.sha)
        // dropBad is false so a rejected hash stays in bad.txt and is refused if offered again.
        if (!core.isFile || isBad(ctx, rec.sha)) { clearDownloaded(ctx, dropBad = false); return false }

        // 2) Bu kod onceki acilislarda art arda acilamadiysa (bootOk sayaci sifirlamadiysa)
        //    kotu isaretle ve APK'daki koda don.
        val tries = readBoots(ctx)
        if (tries >= MAX_FAILED_BOOTS) {
            Log.w(TAG, "indirilen kod $tries kez acilamadi: APK'daki koda donuluyor")
            markBad(ctx, rec.sha); clearDownloaded(ctx, dropBad = false); return false
        }

        // 3) Guncel anahtarla imza+hash tekrar dogrula.
        val pub = publicKey(ctx) ?: return false
        // Any nonzero result rejects the copy: 2 for a hash mismatch, 3 for the signature, 4 for
        // an unreadable file.
        if (verify(core, rec.sha, rec.sig, rec.apk, rec.abi, pub) != 0) {
            Log.w(TAG, "indirilen kodun imzasi / izi tutmuyor: silindi")
            markBad(ctx, rec.sha); clearDownloaded(ctx, dropBad = false); return false
        }
        // The counter is raised and synced before System.load, so a crash during native loading
        // still counts as a failed start.
        writeBoots(ctx, tries + 1)
        try {
            // downloadedSha is set only once System.load has returned.
            System.load(core.absolutePath); downloadedSha = rec.sha
            Log.i(TAG, "oyun kodu: indirilen (${rec.sha})"); return true
        } catch (t: Throwable) {
            Log.w(TAG, "indirilen kod yuklenemedi", t)
            markBad(ctx, rec.sha); clearDownloaded(ctx, dropBad = false); return false
        }
    }

    /**
     * Oyun basariyla acildi: indirilen kod calisiyorsa acilis sayacini sifirla ki
     * kod kotu isaretlenmesin.
     */
    fun bootOk(ctx: Context) {
        // Yalniz indirilmis kod calisirken sifirla.
        if (downloadedSha.length == 0) return
        // The next tryDownloaded then reads 0 and gives the code a full allowance again.
        writeBoots(ctx.applicationContext ?: ctx, 0)
    }

    // =======================================================================
    // TANILAR VE INDIRILEN KODUN KURULMASI
    // =======================================================================

    /** Hata ayiklama icin salt-okunur tanilar: "k=v" satirlari. */
    @Synchronized
    fun info(ctx: Context, abi: String): String {
        val app = ctx.applicationContext ?: ctx
        // A zip or file error while hashing is reported as an empty bundled value.
        val bundled = runCatching { bundledHash(app, abi) }.getOrDefault("")
        // This local loaded shadows the field. It shows the downloaded hash when one is running,
        // otherwise the packaged hash.
        val loaded = if (downloadedSha.isNotEmpty()) downloadedSha else bundled
        val rec = readMeta(app)
        val active = if (rec != null && rec.apk == versionCode(app) && coreFile(app, rec.sha).isFile) rec.sha else ""
        return buildString {
            append("loaded=").append(loaded).append('\n')
            append("bundled=").append(bundled).append('\n')
            append("active=").append(active).append('\n')
            append("downloaded=").append(if (downloadedSha.isNotEmpty()) 1 else 0).append('\n')
            // key=1 only when the asset parses as an RSA key of at least 2048 bits.
            append("key=").append(if (publicKey(app) != null) 1 else 0).append('\n')
            append("bad=").append(readBad(app).joinToString(",")).append('\n')
        }
    }

    /**
     * path doluysa indirilen libdeluxe.so'yu imza+hash ile dogrular, izole depoya
     * (core-<hash>.so) kopyalar ve aktif kaydi yazar; yeni kod bir sonraki acilista
     * yuklenir. path bossa indirilen kod silinir. Donus: 0=tamam 1=anahtar yok
     * 2=hash uyumsuz 3=imza uyumsuz 4=yazilamadi
     */
    @Synchronized
    fun install(ctx: Context, path: String, sha: String, sig: String, abi: String): Int {
        val app = ctx.applicationContext ?: ctx
        // Yol bos: indirilen kodu sil, APK'daki koda donulsun.
        if (path.isEmpty()) { clearDownloaded(app, dropBad = false); return 0 }
        val pub = publicKey(app) ?: return 1                       // anahtar yok
        // A missing source file reports 4, the same code as write failures.
        val src = File(path); if (!src.isFile) return 4
        // The signature is checked against this APK's version code, so a signature made for
        // another version fails with 3.
        val apk = versionCode(app)

        // verify's codes are passed through unchanged.
        val v = verify(src, sha, sig, apk, abi, pub)
        if (v != 0) return v                                             // dogrulanamadi
        val sha = sha.lowercase(Locale.ROOT)      // verify accepts upper-case hex; files and record use sha256File's lowercase

        val d = dir(app)
        if (!d.isDirectory && !d.mkdirs()) return 4
        val dst = coreFile(app, sha)
        // Birebir ayni dosya daha once hazirlandiysa yeniden kopyalanmaz.
        val tmp = File(d, "core-$sha.tmp")            // ayni dizinde => rename ayni dosya sisteminde

        try {
            // When dst already has the expected hash, copying is skipped, and only setReadOnly and
            // the record rewrite run.
            if (dst.isFile && sha256File(dst) == sha) {
                // Ayni kod zaten hazir.
            } else {
                // An earlier install leaves dst read-only, so write permission is restored before
                // deleting it.
                tmp.delete(); dst.setWritable(true); dst.delete()
                // indirilen dosyayi gecici dosyaya kopyala
                FileInputStream(src).use { fin -> FileOutputStream(tmp).use { fout ->
                    val buf = ByteArray(65536); var n = fin.read(buf)
                    while (n >= 0) { fout.write(buf, 0, n); n = fin.read(buf) }
                    // Syncing puts the bytes on disk before the rename exposes them under the
                    // final name.
                    fout.fd.sync()
                } }
                // Both files are in the same directory, so renameTo stays on one filesystem. On
                // failure the temp file is removed.
                if (!tmp.renameTo(dst)) { tmp.delete(); return 4 }

                // kopyanin hash'ini tekrar kontrol et
                if (sha256File(dst) != sha) { dst.delete(); return 4 }
            }
            // This matches clearDownloaded and the cleanup below, which make core-* files writable
            // before deleting them.
            dst.setReadOnly()
        } catch (e: Exception) { Log.w(TAG, "yeni oyun kodu yazilamadi", e); tmp.delete(); return 4 }

        // aktif kaydi yaz ve acilis sayacini sifirla
        val stamp = installStamp(app)
        try {
            // The record is written only after the verified file is in place, with the current
            // install stamp so tryDownloaded rejects it after any reinstall.
            writeMeta(app, Meta(apk, stamp, abi, sha, sig))
            // A fresh counter gives the new copy MAX_FAILED_BOOTS starts before it is marked bad.
            writeBoots(app, 0)
            // eski core-*.so kopyalarini sil
            d.listFiles()?.forEach { f ->
                if (f.name.startsWith("core-") && f.name != dst.name) { f.setWritable(true); f.delete() }
            }
            Log.i(TAG, "yeni oyun kodu hazir ($sha): bir sonraki acilista")
            // load has already run in this process, so the new library takes effect on the next
            // start.
            return 0
        } catch (e: Exception) {
            Log.w(TAG, "yeni oyun kodu yazilamadi", e); tmp.delete(); return 4
        }
    }

    // --------------------------- imza / hash dogrulama ---------------------------

    private fun verify(f: File, expectSha: String, sig: String, apk: Long, abi: String, pub: PublicKey): Int {
        // 1) dosyanin hash'i beklenenle eslesmeli
        val sha = try { sha256File(f) } catch (_: Exception) { return 4 }
        // The length check rejects empty or short expectations. Case is ignored because sha256File
        // always returns lowercase.
        if (expectSha.length != 64 || !sha.equals(expectSha, ignoreCase = true)) return 2

        // 2) RSA imzasi
        return try {
            val s = Signature.getInstance("SHA256withRSA"); s.initVerify(pub)
            // The signed text is four newline-separated lines: a fixed prefix, version code, ABI
            // and lowercase hash. For example, apk 42 and abi arm64-v8a give
            // "DLXCORE1\n42\narm64-v8a\n<hash>".
            val msg = "DLXCORE1\n$apk\n$abi\n${expectSha.lowercase(Locale.ROOT)}".toByteArray(Charsets.UTF_8)
            s.update(msg)
            // Bad Base64 or any verification exception ends in the catch and yields 3.
            if (s.verify(Base64.decode(sig, Base64.DEFAULT))) 0 else 3
        } catch (_: Exception) { 3 }
    }

    private fun publicKey(ctx: Context): PublicKey? = try {
        // After trimming and dropping blank lines, the asset must start with "RSA", followed by
        // Base64 modulus and exponent lines. A missing asset or any parse error gives null.
        val lines = ctx.assets.open(KEY_ASSET).bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.size < 3 || lines[0] != "RSA") null
        else {
            // Signum 1 reads the bytes as an unsigned big-endian number, so a leading high bit
            // does not make it negative.
            val mod = BigInteger(1, Base64.decode(lines[1], Base64.DEFAULT))
            val exp = BigInteger(1, Base64.decode(lines[2], Base64.DEFAULT))
            // yalniz en az 2048 bitlik anahtar kabul edilir
            if (mod.bitLength() < 2048) null
            else KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(mod, exp))
        }
    } catch (_: Exception) { null }

    private fun sha256File(f: File): String = f.inputStream().use { sha256(it) }

    private fun sha256(input: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256"); val buf = ByteArray(65536)
        var n = input.read(buf); while (n >= 0) { md.update(buf, 0, n); n = input.read(buf) }
        val sb = StringBuilder(64)
        // Masking with 0xff maps signed bytes to 0..255, so each prints as two lowercase hex
        // digits, 64 characters in all.
        for (b in md.digest()) sb.append(String.format("%02x", b.toInt() and 0xff))
        return sb.toString()
    }

    /** Bu APK ile paketlenmis libdeluxe.so'nun hash'i. Sonuc surum, kurulum zamani ve
     *  ABI anahtariyla onbellege yazilir.
     */
    private fun bundledHash(ctx: Context, abi: String): String {
        // The key includes the ABI, so asking for another ABI recomputes the hash.
        val gen = "${versionCode(ctx)}:${installStamp(ctx)}:$abi"
        val sp = ctx.getSharedPreferences("deluxe_code", Context.MODE_PRIVATE)
        if (sp.getString("bundledStamp", null) == gen) {
            // A cached value is used only if it is 64 characters long.
            sp.getString("bundledHash", null)?.let { if (it.length == 64) return it }     // ONBELLEKTEN
        }

        var hash = ""
        val ai = ctx.applicationInfo
        // A null nativeLibraryDir becomes a relative path that is normally absent, so the zip
        // branch handles it.
        val f = File(ai.nativeLibraryDir ?: "", "libdeluxe.so")
        if (f.isFile) {
            hash = sha256File(f)
        } else {
            // Kutuphane dizine cikarilmamissa APK'nin zip'inden okunur
            ZipFile(ai.sourceDir).use { zf ->
                val e = zf.getEntry("lib/$abi/libdeluxe.so") ?: return ""          // bu ABI yok
                // This covers installs where native libraries stay inside the APK and are not
                // extracted.
                hash = zf.getInputStream(e).use { sha256(it) }
            }
        }
        // Empty results are not cached, so a later call hashes again.
        if (hash.length == 64) {
            sp.edit().putString("bundledStamp", gen).putString("bundledHash", hash).apply()  // yalniz basarida
        }
        return hash
    }

    // --------------------------- kalici durum: meta / boot / kotu ---------------------------

    // active.txt kaydi
    private class Meta(val apk: Long, val stamp: Long, val abi: String, val sha: String, val sig: String)

    private fun readMeta(ctx: Context): Meta? = try {
        val f = metaFile(ctx)
        if (!f.isFile) null
        else {
            // The record is tab-separated: format "1", version, stamp, ABI, sha, signature. A
            // non-numeric version or stamp throws and gives null.
            val p = f.readText(Charsets.UTF_8).trim().split('\t')
            if (p.size < 6 || p[0] != "1") null
            else {
                val sha = p[4].lowercase(Locale.ROOT)
                // The hash is lowercased first, so upper-case hex in the file is still accepted.
                val hex = sha.length == 64 && sha.all { it in '0'..'9' || it in 'a'..'f' }
                if (!hex) null else Meta(p[1].toLong(), p[2].toLong(), p[3], sha, p[5])
            }
        }
    } catch (_: Exception) { null }

    private fun writeMeta(ctx: Context, m: Meta) {
        val f = metaFile(ctx)
        val t = File(f.parentFile, "active.tmp")
        t.writeText("1\t${m.apk}\t${m.stamp}\t${m.abi}\t${m.sha}\t${m.sig}\n", Charsets.UTF_8)
        // If renaming over an existing active.txt fails, the old file is deleted and the rename
        // tried once more.
        if (!t.renameTo(f)) { f.delete(); t.renameTo(f) }
    }

    /** Indirilen kodu, aktif kaydi ve boot sayacini sil; dropBad ise kotu listesi de silinir. */
    private fun clearDownloaded(ctx: Context, dropBad: Boolean) {
        metaFile(ctx).delete()
        bootFile(ctx).delete()
        if (dropBad) badFile(ctx).delete()
        // This also removes any leftover core-*.tmp file from an interrupted install.
        dir(ctx).listFiles()?.forEach { f ->
            if (f.name.startsWith("core-")) { f.setWritable(true); f.delete() }
        }
    }

    /**
     * A missing or unparsable counter counts as 0.
     */
    private fun readBoots(ctx: Context): Int =
        try { bootFile(ctx).readText(Charsets.UTF_8).trim().toInt() } catch (_: Exception) { 0 }

    /**
     * Write failures are ignored and leave the previous counter value.
     */
    private fun writeBoots(ctx: Context, n: Int) {
        try {
            val d = dir(ctx); if (!d.isDirectory) d.mkdirs()
            FileOutputStream(bootFile(ctx)).use { it.write(n.toString().toByteArray(Charsets.UTF_8)); it.fd.sync() }
        } catch (_: Exception) {}
    }

    private fun readBad(ctx: Context): List<String> = try {
        val f = badFile(ctx)
        // Lines that are not exactly 64 characters are ignored.
        if (!f.isFile) emptyList() else f.readLines(Charsets.UTF_8).map { it.trim() }.filter { it.length == 64 }
    } catch (_: Exception) { emptyList() }

    private fun isBad(ctx: Context, sha: String): Boolean = readBad(ctx).contains(sha)

    private fun markBad(ctx: Context, sha: String) {
        try {
            val d = dir(ctx); if (!d.isDirectory) d.mkdirs()
            val list = readBad(ctx).toMutableList()
            if (!list.contains(sha)) list.add(sha)
            // Only the 20 most recent hashes are kept, so adding a 21st drops the oldest.
            badFile(ctx).writeText(list.takeLast(20).joinToString("\n") + "\n", Charsets.UTF_8)
        } catch (_: Exception) {}
    }
}
