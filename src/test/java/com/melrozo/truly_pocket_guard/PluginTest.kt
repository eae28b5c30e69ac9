package com.melrozo.truly_pocket_guard

import com.melrozo.pocket.MainActivity
import io.flutter.plugin.common.BinaryMessenger.NotImplemented
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PluginTest : Harness() {

    @Test
    fun startAttachesPluginAndDetachClearsHandler() {
        assertEquals(false, status()["on"])
        assertSame(NotImplemented, call("noSuchMethod"))
        val messenger = main.get().flutterEngine!!.binaryMessenger
        main.destroy()
        assertSame(NotImplemented, messenger.invokeMethod("melrozo/pocket_guard", "status"))
    }

    @Test
    fun statusNamesEveryKeyWithFallbacksWithoutService() {
        val keys = setOf(
            "on", "running", "overlay", "hasSensor", "near", "guard", "idleMinutes", "idleOn",
            "proximityOn", "proximityEndDelayMs", "idleEndDelayMs", "coverDelayMs", "uncoverDelayMs",
            "coverDelayOn", "uncoverDelayOn", "wakeTaps", "idleDue", "activeSince", "touchesSeen",
            "tapsWatched", "recording",
        )
        val idle = status()
        assertEquals(keys, idle.keys)
        assertEquals(
            listOf(false, true, false, "none", 2.0, 0L, 0L, 0L, false, false),
            listOf("running", "hasSensor", "near", "guard", "idleMinutes", "idleDue", "activeSince",
                "touchesSeen", "tapsWatched", "recording").map { idle[it] },
        )
        protect()
        val running = status()
        assertEquals(listOf(true, true, true), listOf("on", "running", "tapsWatched").map { running[it] })
        assertTrue(running["idleDue"] as Long > 0L)
    }

    @Test
    fun setOnStartsForegroundServiceAndMissingOnStopsIt() {
        val note = shadowOf(protect()).lastForegroundNotification
        assertEquals("truly_pocket_guard", note.channelId)
        assertEquals(R.drawable.truly_pocket_note, note.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component?.className)

        assertEquals(true, call("setOn"))
        assertFalse(PocketSettings.on(app))
        assertEquals(PocketService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun serviceStopsItselfWhenProtectionIsOff() {
        val service = Robolectric.buildService(PocketService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun settersStoreClampAndReplyWithStoredValue() {
        val cases = listOf(
            Triple("setIdleOn", mapOf("on" to false), false),
            Triple("setIdleMinutes", mapOf("minutes" to 90), 60.0),
            Triple("setWakeTaps", mapOf("taps" to 1), 2),
            Triple("setProximityOn", mapOf("on" to false), false),
            Triple("setProximityEndDelayMs", mapOf("ms" to 7000), 5000),
            Triple("setIdleEndDelayMs", mapOf("ms" to -5), 0),
            Triple("setCoverDelayMs", mapOf("ms" to 9999), 3000),
            Triple("setUncoverDelayMs", null, 0),
            Triple("setCoverDelayOn", mapOf("on" to false), false),
            Triple("setUncoverDelayOn", mapOf("on" to true), true),
        )
        for ((method, arguments, stored) in cases) {
            assertEquals(method, stored, call(method, arguments))
            assertEquals(method, stored, status()[method.removePrefix("set").replaceFirstChar { it.lowercase() }])
        }
    }

    @Test
    fun runningServiceFollowsProximityAndIdleSwitches() {
        protect()
        assertFalse(shadowOf(sensors).listeners.isEmpty())
        call("setProximityOn", mapOf("on" to false))
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        call("setProximityOn", mapOf("on" to true))
        assertFalse(shadowOf(sensors).listeners.isEmpty())

        call("setIdleOn", mapOf("on" to false))
        assertEquals(listOf(0L, false), status().let { listOf(it["idleDue"], it["tapsWatched"]) })
        call("setIdleOn", mapOf("on" to true))
        assertTrue(status()["idleDue"] as Long > 0L)
    }

    @Test
    fun settingsFallBackAndTogglesWriteDefaultDelay() {
        val prefs = app.getSharedPreferences("truly_pocket_guard", 0)
        assertEquals(2f, PocketSettings.idleMinutesChosen(app))
        assertTrue(PocketSettings.idleOn(app))
        prefs.edit().putInt("idle_minutes", 5).commit()
        assertEquals(5f, PocketSettings.idleMinutesChosen(app))
        prefs.edit().putFloat("idle_minutes", 0.25f).commit()
        assertEquals(0.5f, PocketSettings.idleMinutesChosen(app))
        prefs.edit().putInt("idle_minutes", -1).commit()
        assertEquals(2f, PocketSettings.idleMinutesChosen(app))
        // No flag: a non-positive duration means off; an explicit flag wins.
        assertFalse(PocketSettings.idleOn(app))
        assertEquals(0f, PocketSettings.idleMinutes(app))
        PocketSettings.setIdleOn(app, true)
        assertTrue(PocketSettings.idleOn(app))

        PocketSettings.setCoverDelayMs(app, 0)
        PocketSettings.setCoverDelayOn(app, true)
        assertEquals(PocketSettings.DEFAULT_COVER_DELAY_MS, PocketSettings.coverDelayMs(app))
        PocketSettings.setCoverDelayOn(app, false)
        assertEquals(0, PocketSettings.coverDelayMs(app))
        assertEquals(500, PocketSettings.coverDelayChosen(app))
        PocketSettings.setUncoverDelayMs(app, 0)
        PocketSettings.setUncoverDelayOn(app, true)
        assertEquals(500, PocketSettings.uncoverDelayMs(app))
    }
}
