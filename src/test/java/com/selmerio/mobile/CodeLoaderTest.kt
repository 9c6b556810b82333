/*
 * Tests CodeLoader under Robolectric, either through the launcher activity or by calling load,
 * install, info and bootOk directly. All tests share one app files dir. newProcess uses reflection
 * to reset the loader's private fields loaded and downloadedSha, which simulates a process restart
 * while the files on disk survive. A downloaded core is the packaged library with a tag appended,
 * and it is signed with an RSA test key. info output is parsed into a key-to-value map, so tests
 * can check the loaded hash, the boot counter, the fallback and the bad list.
 */
package com.selmerio.mobile

import android.app.Application
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Build
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/** Jobs of ../shared/PROJECT.md through the launcher activity and CodeLoader, with the stubs/ library. */
@RunWith(RobolectricTestRunner::class)
class CodeLoaderTest {
    private lateinit var app: Application
    private val abi = "arm64-v8a"
    /**
     * The packaged library is read from this path, and host points nativeLibraryDir at the same
     * directory.
     */
    private val libDir = System.getProperty("java.library.path")
    private val packaged = File(libDir, "libdeluxe.so")
    /**
     * This is a getter because app is assigned only in host.
     */
    private val code get() = File(app.filesDir, "code")

    @Before fun host() {
        ShadowLog.stream = System.out
        app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = libDir      // the host sets it to the extracted libraries
        // Resetting here makes every test begin as a fresh process with loaded set to false.
        newProcess()
    }

    /** A new process: CodeLoader's once-per-process state set back, the app's files kept. */
    private fun newProcess() = listOf("loaded" to false, "downloadedSha" to "").forEach { (name, v) ->
        CodeLoader::class.java.getDeclaredField(name).apply { isAccessible = true }.set(CodeLoader, v)
    }

    /** A start that ends before bootOk. */
    private fun crashedStart() { newProcess(); CodeLoader.load(app) }

    private fun startScreen(): Map<String, String> {
        newProcess()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's only content is one TextView, so it is the first child of the content
        // frame.
        val text = (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()
        println(text)
        return lines(text)
    }

    /**
     * Each line is split at its first '=', so "active=" maps to an empty string, and trim drops
     * the final newline before splitting.
     */
    private fun lines(info: String) = info.trim().lines().associate { it.substringBefore('=') to it.substringAfter('=') }
    private fun info() = lines(CodeLoader.info(app, abi))
    private fun sha(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
    /**
     * The canonical path resolves links so it matches the path the loaded library shows in the
     * process map.
     */
    private fun mapped(f: File) = File("/proc/self/maps").readText().contains(f.canonicalPath)
    private fun counter() = File(code, "boot.txt").readText()

    /**
     * The signed message joins a header, version code, ABI and lowercase hex hash with newlines,
     * and changing any one of these makes install return 3.
     */
    private fun sign(sha: String, vc: Long = CodeLoader.versionCode(app), forAbi: String = abi): String {
        // The PEM armor lines are dropped and the base64 body is decoded as a PKCS8 RSA key.
        val pem = javaClass.getResource("/test_key.pem")!!.readText().lines().filter { !it.startsWith("-----") }.joinToString("")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val s = Signature.getInstance("SHA256withRSA"); s.initSign(key)
        s.update("DLXCORE1\n$vc\n$forAbi\n$sha".toByteArray())
        return Base64.getEncoder().encodeToString(s.sign())
    }

    /** A downloaded core: the stand-in library with other bytes at its end. */
    private fun download(tag: String): File = File(app.cacheDir, "dl-$tag.so").apply { writeBytes(packaged.readBytes() + tag.toByteArray()) }

    private fun installed(tag: String): String {
        val f = download(tag); val sha = sha(f)
        assertEquals(0, CodeLoader.install(app, f.path, sha, sign(sha), abi))
        return sha
    }

    @Test fun startLoadsPackagedLibrary() {
        val screen = startScreen()
        assertEquals(sha(packaged), screen["bundled"])
        assertEquals(screen["bundled"], screen["loaded"])
        assertEquals("0", screen["downloaded"]); assertEquals("1", screen["key"])
        assertTrue(mapped(packaged))
    }

    @Test fun installActivatesVerifiedCoreAndEmptyPathRemovesIt() {
        // The leftover file lets the listing below show that install removes files it does not
        // own.
        code.mkdirs(); File(code, "core-old.so").writeText("x")
        val sha = installed("a")
        val core = File(code, "core-$sha.so")
        assertFalse(PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(core.toPath()))   // root may write anyway
        assertEquals(listOf("active.txt", "boot.txt", core.name), code.list()!!.sorted())
        assertEquals("0", counter()); assertEquals(sha, info()["active"])
        // Empty path, hash and signature deactivate the core: the call returns 0 and deletes the
        // core file and its active entry.
        assertEquals(0, CodeLoader.install(app, "", "", "", abi))
        assertFalse(core.exists()); assertEquals("", info()["active"])
        val f = download("c"); val upper = sha(f).uppercase()                // verify accepts either case
        // The signature covers the lowercase hash even though the argument is uppercase, and info
        // reports the lowercase form.
        assertEquals(0, CodeLoader.install(app, f.path, upper, sign(sha(f)), abi)); assertEquals(sha(f), info()["active"])
    }

    /**
     * Return codes are 1 for a missing key, 2 for a hash mismatch, 3 for a bad signature and 4 for
     * a missing file, and no failure writes active.txt.
     */
    @Test fun installErrors() {
        val f = download("b"); val sha = sha(f)
        // Returning itself from getApplicationContext means the loader also sees the empty assets
        // when it asks for the application context.
        val noKey = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getAssets() = AssetManager()
        }
        assertEquals(1, CodeLoader.install(noKey, f.path, sha, sign(sha), abi))
        assertEquals("0", lines(CodeLoader.info(noKey, abi))["key"])
        // The packaged hash differs from the file's because of the appended tag.
        assertEquals(2, CodeLoader.install(app, f.path, sha(packaged), sign(sha), abi))
        assertEquals(2, CodeLoader.install(app, f.path, sha.take(63), sign(sha), abi))
        assertEquals(3, CodeLoader.install(app, f.path, sha, sign(sha, vc = 99), abi))
        assertEquals(3, CodeLoader.install(app, f.path, sha, sign(sha, forAbi = "x86_64"), abi))
        assertEquals(3, CodeLoader.install(app, f.path, sha, "not base64!", abi))
        assertEquals(4, CodeLoader.install(app, File(app.cacheDir, "none.so").path, sha, sign(sha), abi))
        assertFalse(File(code, "active.txt").exists())
    }

    /**
     * The counter counts starts of a downloaded core: install sets it to 0, a crashed start raises
     * it to 1, and bootOk after the downloaded core loads resets it to 0.
     */
    @Test fun nextStartLoadsDownloadedCoreAndBootOkResetsCounter() {
        startScreen()
        File(code, "boot.txt").writeText("1")
        CodeLoader.bootOk(app)                              // packaged code runs: nothing changes
        assertEquals("1", counter())
        val sha = installed("c")
        crashedStart()
        assertEquals("1", counter())
        val screen = startScreen()
        assertEquals("1", screen["downloaded"]); assertEquals(sha, screen["loaded"])
        assertEquals("0", counter())
        assertTrue(mapped(File(code, "core-$sha.so")))
    }

    /**
     * After install the counter is 0. Two crashed starts raise it to 2 and still load the core,
     * and the third start refuses the core, clears active and records it as bad.
     */
    @Test fun thirdStartWithoutBootOkFallsBackAndBadCoreStaysRefused() {
        startScreen()
        val sha = installed("d")
        crashedStart(); crashedStart()
        assertEquals("1", info()["downloaded"])
        crashedStart()
        val bundled = sha(packaged)
        // Fields appear in this fixed order, each ending with a newline.
        assertEquals("loaded=$bundled\nbundled=$bundled\nactive=\ndownloaded=0\nkey=1\nbad=$sha\n", CodeLoader.info(app, abi))
        assertFalse(File(code, "active.txt").exists())
        // Reinstalling the same hash succeeds, but the next load still refuses it and clears
        // active again.
        installed("d")
        crashedStart()
        assertEquals("0", info()["downloaded"]); assertEquals("", info()["active"]); assertEquals(sha, info()["bad"])
    }

    @Test fun coreAlteredAfterInstallIsMarkedBad() {
        startScreen()
        val sha = installed("e")
        // Write permission is restored first because install removed it, and the extra byte
        // changes the hash that load checks.
        File(code, "core-$sha.so").apply { setWritable(true); appendText("!") }
        crashedStart()
        assertEquals("0", info()["downloaded"]); assertEquals(sha, info()["bad"])
    }

    /**
     * A change to either longVersionCode or lastUpdateTime wipes the code dir down to apk.txt and
     * empties the bad list.
     */
    @Test fun apkUpdateClearsDownloadedCodeCounterAndBadList() {
        val pi = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        startScreen()
        val bad = installed("f")
        File(code, "core-$bad.so").apply { setWritable(true); appendText("!") }
        crashedStart()
        installed("g")
        pi.longVersionCode = 2
        crashedStart()
        assertEquals(mapOf("downloaded" to "0", "active" to "", "bad" to ""), info().filterKeys { it in setOf("downloaded", "active", "bad") })
        assertEquals(listOf("apk.txt"), code.list()!!.toList())
        installed("h")
        // The version code stays 2 here, so the update time alone triggers the wipe.
        pi.lastUpdateTime += 1000
        crashedStart()
        assertEquals(listOf("apk.txt"), code.list()!!.toList())
    }
}
