package com.zenvebex

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.cloudsave.TapTapCloudSave
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.login.TapTapLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TapBridgeTest {
    /**
     * A new bridge per test, since JUnit builds a new instance of this class for each test method.
     */
    private val tb = TapBridge()

    // The SDK stand-in keeps its state for the whole JVM, as the real SDK does for a process.
    @Before
    fun freshSdk() {
        // sdkinit and csinit each register a callback, so without clearing, callbacks of earlier
        // tests' bridges would still fire and pile up.
        TapTapSdk.initCallbacks.clear()
        TapTapCompliance.callbacks.clear()
        TapTapCompliance.accessToken = null
        TapTapLogin.account = null
        TapTapCloudSave.archives.clear()
        TapTapCloudSave.stateCallbacks.clear()
        // cloudSaveInitFailureBlocksUntilRetry turns the service off, so it is turned back on
        // here.
        TapTapCloudSave.enabled = true
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Building and setting up an Activity is what lets the bridge find one; sdkinit returns -1
     * without it.
     */
    private fun game(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The order is needed: Activity first, then sdkinit, then idle() so onInitSuccess has run
     * before the test goes on.
     */
    private fun ready(): Activity {
        val act = game()
        tb.sdkinit()
        idle()
        return act
    }

    private fun login() {
        tb.lglogin()
        idle()
    }

    @Test
    fun sdkinitNeedsAnActivityAndReinitStartsOver() {
        // With no Activity yet, init fails at once, and poll reports state -1 with the matching
        // message.
        assertEquals(-1, tb.sdkinit())
        assertTrue(tb.poll().startsWith("-1|-1|0|取不到运行环境"))
        game()
        // A second bridge, made after the Activity exists, inits normally and shows the starting
        // poll: state 1, code -1.
        val other = TapBridge()
        assertEquals(1, other.sdkinit())
        idle()
        assertEquals("1|-1|0|未初始化|1", other.poll())
        // Setting code and initerr by hand shows that reinit starts over: after it, poll again
        // begins 1|-1|0| and ends with flag 1.
        tb.code = 1200
        tb.initerr = 7
        assertEquals(1, tb.reinit())
        idle()
        assertTrue(tb.poll(), tb.poll().startsWith("1|-1|0|") && tb.poll().endsWith("|1"))
    }

    @Test
    fun startgatePassesOnceUntilRetry() {
        ready()
        assertEquals(0, tb.startgate("p1"))
        idle()
        assertEquals("2|500|0|认证通过，可正常游戏|1", tb.poll())
        // A 9002 result is fed in by hand, as if the check window had been closed.
        tb.onComplianceResult(9002, null)
        assertEquals(0, tb.startgate("p1"))
        idle()
        // The second startgate does not start the check again, so the hand-set 9002 stays. Only
        // after retry() does startgate run the check anew, giving 500.
        assertEquals(9002, tb.code)
        tb.retry()
        assertEquals(0, tb.startgate("p1"))
        idle()
        assertEquals(500, tb.code)
    }

    @Test
    fun complianceCodesSetTheirMessageAndKeepState() {
        val messages = mapOf(
            1100 to "你未达到本应用设定的可玩年龄",
            1200 to "数据请求失败：应用信息错误或网络异常（请检查网络后重试）",
            9002 to "实名认证未完成（窗口被关闭），无法进入游戏",
            1000 to "防沉迷认证凭证无效，请重新登录认证",
            1001 to "你选择了切换账号，请重新认证",
            1234 to "认证回调：1234"
        )
        // State is set to 1 first to show that a compliance result changes only code, message and
        // the last field, never the state.
        tb.state = 1
        for ((c, m) in messages) {
            // Each known code gives its fixed message. An unknown one, such as 1234, falls back to
            // a generic text followed by the code.
            tb.onComplianceResult(c, mapOf("k" to "v"))
            assertEquals("1|$c|0|$m|0", tb.poll())
        }
    }

    @Test
    fun checkupdateWaitsForTheSdk() {
        game()
        // With no init done, checkupdate returns 1 and leaves the check pending. Running the
        // Looper completes and logs the check, and a later call returns 0.
        assertEquals(1, tb.checkupdate())
        assertTrue(tb.pendingCheck)
        idle()
        assertFalse(tb.pendingCheck)
        assertTrue(tb.logtail().contains("强制更新检查：已发起"))
        assertEquals(0, tb.checkupdate())
    }

    @Test
    fun playableRemainAndDiagFollowTheGate() {
        ready()
        // Before the gate has passed, playable and remain are 0 and diag reports not logged in.
        assertEquals(0, tb.playable())
        assertEquals(0, tb.remain())
        assertTrue(tb.diag().startsWith("未登录｜"))
        tb.startgate("p2")
        idle()
        assertEquals(1, tb.playable())
        assertEquals(TapTapCompliance.REMAINING_TIME, tb.remain())
        assertEquals("已登录｜年龄分级 18｜剩余 3600｜回调码 500", tb.diag())
    }

    @Test
    fun logKeepsMarksTheLastPartAndCrashes() {
        ready()
        tb.markd("标记 A")
        assertTrue(tb.logtail().contains("标记 A"))
        repeat(60) { tb.markd("填充行 $it") }
        val tail = tb.logtail()
        // The log tail is capped at 900 characters: after 60 filler marks it is exactly 900 long
        // and ends with the last mark.
        assertEquals(900, tail.length)
        assertTrue(tail.endsWith("填充行 59\n"))
        // A thread dying from an uncaught exception is recorded as a FATAL line with the thread
        // name and exception, followed by "at" stack lines.
        val t = Thread { throw IllegalStateException("坏了") }
        t.start()
        t.join()
        val log = tb.logtail()
        assertTrue(log, log.contains("FATAL 线程=" + t.name + " java.lang.IllegalStateException: 坏了"))
        assertTrue(log.contains("    at "))
    }

    @Test
    fun logcatReturnsTheBridgeLines() {
        ready()
        tb.markd("logcat 标记")
        val s = tb.logcat()
        // logcat returns the lines logged under the ZiliTap tag, at most 1600 characters.
        assertTrue(s, s.contains("ZiliTap: logcat 标记"))
        assertTrue(s.length <= 1600)
    }

    @Test
    fun lgloginLogsIn() {
        ready()
        // lgstate is "0|" when logged out and "1|" plus the account name after login. csstate also
        // reports the login.
        assertEquals("0|", tb.lgstate())
        assertEquals(0, tb.lglogin())
        idle()
        assertEquals("1|" + TapTapLogin.ACCOUNT_NAME, tb.lgstate())
        assertTrue(tb.csstate().startsWith("ok|0|已登录 TapTap"))
    }

    @Test
    fun cloudSaveWaitsForTheSdkAndForLogin() {
        val act = game()
        // Before sdkinit, csinit returns 0 but does not init cloud save. Every cloud call then
        // returns -1 and csstate shows the not-logged-in error 300001.
        assertEquals(0, tb.csinit())
        assertFalse(tb.csInited)
        File(act.filesDir, "s.sav").writeText("x")
        assertEquals(-1, tb.csupload("", "s", "", "", 1, "s.sav", ""))
        assertEquals(-1, tb.csliststart())
        assertEquals(-1, tb.csdownload("u", "f", "o"))
        assertEquals(-1, tb.csdelete("u"))
        assertTrue(tb.csstate().startsWith("err|300001|云存档需要先登录"))
        tb.sdkinit()
        idle()
        // Cloud save is inited by sdkinit on its own, with exactly one state callback registered,
        // and no archive is touched.
        assertTrue(tb.csInited)
        assertEquals(1, TapTapCloudSave.stateCallbacks.size)
        assertTrue(tb.csstate().startsWith("err|300001|云端操作需要先登录"))
        assertTrue(TapTapCloudSave.archives.isEmpty())
    }

    @Test
    fun cloudSaveRoundTrip() {
        val act = ready()
        login()
        tb.csinit()
        idle()
        // A missing local file is refused at once with -1 and err|-1, before any cloud call.
        assertEquals(-1, tb.csupload("", "s", "", "", 1, "nope.sav", ""))
        assertTrue(tb.csstate().startsWith("err|-1|本机存档文件不存在"))
        val save = File(act.filesDir, "s.sav")
        save.writeText("v1")
        // A blank uuid creates an archive. Passing its uuid back updates the same archive, and an
        // absolute path is taken as well as a name in filesDir.
        assertEquals(0, tb.csupload("", "slot", "第 1 关", "", 60, "s.sav", ""))
        idle()
        assertEquals("ok|0|已上传到云", tb.csstate())
        val uuid = tb.csuuid()
        assertNotEquals("", uuid)
        save.writeText("version 2")
        tb.csupload(uuid, "slot", "第 2 关", "", 120, save.absolutePath, "")
        idle()
        assertEquals("ok|0|云端存档已更新", tb.csstate())
        assertEquals(uuid, tb.csuuid())
        assertEquals(0, tb.csliststart())
        idle()
        val rows = tb.cslist().trimEnd('\n').split('\n')
        assertEquals(1, rows.size)
        val f = rows[0].split('\t')
        // The row fields are uuid, fileId, name, summary, playtime and size: "version 2" is 9
        // bytes, so size is "9". There are 7 fields in all.
        assertEquals(listOf(uuid, "slot", "第 2 关", "120", "9"), listOf(f[0], f[2], f[3], f[4], f[5]))
        assertEquals(7, f.size)
        tb.csdownload(uuid, f[1], "out.sav")
        idle()
        assertEquals("version 2", File(act.filesDir, "out.sav").readText())
        tb.csdelete(uuid)
        idle()
        assertEquals("ok|0|云端存档已删除", tb.csstate())
        tb.csliststart()
        idle()
        assertEquals("", tb.cslist())
    }

    @Test
    fun cloudSaveInitFailureBlocksUntilRetry() {
        ready()
        login()
        TapTapCloudSave.enabled = false
        tb.csinit()
        // Bounded, as each 300002 must not register the callback again by itself.
        repeat(50) { shadowOf(Looper.getMainLooper()).runOneTask() }
        // One callback after 50 tasks shows that a 300002 result does not register again, which
        // would otherwise loop forever.
        assertEquals(1, TapTapCloudSave.stateCallbacks.size)
        assertEquals(-1, tb.csliststart())
        assertTrue(tb.csstate().startsWith("err|300002|云存档初始化失败"))
        TapTapCloudSave.enabled = true
        // csretry registers again, and now that the service is on, cloud save becomes ready and
        // listing is allowed.
        assertEquals(0, tb.csretry())
        idle()
        assertEquals("ok|0|云存档已就绪", tb.csstate())
        assertEquals(0, tb.csliststart())
    }
}
