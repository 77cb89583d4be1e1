/*
 * Runs one TapBridge through the game's whole flow, in the order a game would call it. The steps
 * are init, update check, compliance gate, login, then cloud-save upload, list, download and
 * delete, and last the bridge's logs. Each call whose result arrives by callback is followed by
 * frame(), so the next read sees that result. The example shows the bridge's outputs and asserts
 * nothing.
 */
package com.zenvebex

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// Plays the Godot game's part: one Activity, one TapBridge, called as the game's script would,
// with the main Looper run between calls as the engine's frames do.
// Run: mvn -q test -Dtest=TapBridgeExample -Duid=player-42
@RunWith(RobolectricTestRunner::class)
class TapBridgeExample {
    private fun frame() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun play() {
        // An Activity must exist before sdkinit: with none, TapBridgeTest shows sdkinit returning
        // -1.
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val uid = System.getProperty("uid") ?: "player-1"
        val tb = TapBridge()
        println("sdkinit: " + tb.sdkinit()); frame()
        println("poll: " + tb.poll())
        println("checkupdate: " + tb.checkupdate()); frame()
        println("startgate($uid): " + tb.startgate(uid)); frame()
        println("poll: " + tb.poll())
        println("playable: " + tb.playable())
        println("remain: " + tb.remain())
        println("diag: " + tb.diag())
        println("lglogin: " + tb.lglogin()); frame()
        println("lgstate: " + tb.lgstate())
        println("csinit: " + tb.csinit()); frame()
        // The upload below names the file relative to the Activity's filesDir, so the save is
        // written there first.
        File(act.filesDir, "slot1.sav").writeText("level=3;gold=120")
        println("csupload: " + tb.csupload("", "slot1", "第 3 关", "", 600, "slot1.sav", "")); frame()
        println("csstate: " + tb.csstate())
        println("csuuid: " + tb.csuuid())
        println("csliststart: " + tb.csliststart()); frame()
        print("cslist:\n" + tb.cslist())
        // Each cslist row is tab-separated with the fileId as its second field; the first row is
        // the archive just uploaded.
        val fileId = tb.cslist().lines().first().split('\t')[1]
        // csuuid still holds the uuid of the archive that the upload created, and the download
        // goes back into filesDir.
        println("csdownload: " + tb.csdownload(tb.csuuid(), fileId, "slot1.down")); frame()
        println("csstate: " + tb.csstate())
        println("csdelete: " + tb.csdelete(tb.csuuid())); frame()
        println("csstate: " + tb.csstate())
        println("logtail:\n" + tb.logtail())
        println("logcat:\n" + tb.logcat())
    }
}
