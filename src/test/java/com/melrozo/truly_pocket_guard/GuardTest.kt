package com.melrozo.truly_pocket_guard

import android.content.Intent
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.app.KeyguardManager
import com.melrozo.pocket.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowWindowManagerImpl

class GuardTest : Harness() {

    private fun startedActivity() = shadowOf(app).nextStartedActivity?.component?.className

    /** A finger down and up on [view] at [at] ms, at height [y]. */
    private fun tap(view: View, at: Long, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10f, y, 0))
    }

    @Test
    fun pocketGuardRisesAfterCoverDelayAndLiftsIntoOpenApp() {
        protect()
        call("setUncoverDelayOn", mapOf("on" to true))
        distance(0f)
        idle(200)
        distance(5f)
        idle(1000)
        assertNull(startedActivity())

        distance(0f)
        idle(400)
        assertEquals(PocketGuard.NONE, PocketGuard.reason)
        idle(100)
        assertEquals(PocketGuard.POCKET, PocketGuard.reason)
        val guard = openGuard()!!.get()
        val view = guard.guard!!
        assertTrue(view.contentDescription.startsWith("Proximity detected"))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10f, view.height * 0.75f, 0))
        assertTrue(view.boxTicked)

        distance(5f)
        idle(1499)
        assertFalse(guard.isFinishing)
        idle(1)
        assertTrue(guard.isFinishing)
        assertEquals(MainActivity::class.java.name, startedActivity())
    }

    @Test
    fun idleGuardAfterUnusedTimeTapsRestartCountdownWakeTapsLift() {
        protect()
        call("setIdleMinutes", mapOf("minutes" to 1))
        idle(50_000)
        val windows = app.getSystemService(WindowManager::class.java)
        val watch = Shadow.extract<ShadowWindowManagerImpl>(windows).views
            .single { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        watch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertEquals(listOf(1L, true), status().let { listOf(it["touchesSeen"], it["tapsWatched"]) })
        idle(50_000)
        assertEquals(PocketGuard.NONE, PocketGuard.reason)
        idle(10_000)
        assertEquals(PocketGuard.IDLE, PocketGuard.reason)

        val guard = openGuard()!!.get()
        val view = guard.guard!!
        val y = view.height * 0.25f
        tap(view, 0, y)
        tap(view, 200, y)
        tap(view, 1000, y) // too slow: counts as a first tap
        tap(view, 1200, y)
        idle(5_000)
        assertEquals(PocketGuard.IDLE, PocketGuard.reason)
        tap(view, 9000, y)
        tap(view, 9200, y)
        tap(view, 9400, y)
        idle(999)
        assertFalse(guard.isFinishing)
        idle(1)
        assertTrue(guard.isFinishing)
        assertEquals(PocketGuard.NONE, PocketGuard.reason)
    }

    @Test
    fun tryIdleShowsIdleGuardOnlyWithService() {
        assertEquals(false, call("tryIdle"))
        protect()
        assertEquals(true, call("tryIdle"))
        assertEquals(PocketGuard.IDLE, PocketGuard.reason)
        openGuard()!!
        assertEquals(true, call("tryIdle"))
    }

    @Test
    fun recordingBroadcastHoldsGuardOffAndPocketGuardReturns() {
        protect()
        shadowOf(app).grantPermissions(RecordingWatch.PERMISSION)
        distance(0f)
        idle(500)
        val guard = openGuard()!!.get()
        broadcast(Intent(RecordingWatch.ACTION).putExtra("on", true))
        assertTrue(guard.isFinishing)
        assertEquals(listOf(PocketGuard.NONE, true), listOf(PocketGuard.reason, status()["recording"]))
        idle(10_000)
        assertNull(startedActivity())
        broadcast(Intent(RecordingWatch.ACTION).putExtra("on", false))
        assertEquals(PocketGuard.POCKET, PocketGuard.reason)
    }

    @Test
    fun cameraInUseHoldsGuardOffOutsideCallsOnly() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.mode = AudioManager.MODE_IN_CALL
        val cameras = app.getSystemService(CameraManager::class.java)!!
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        protect()
        // Robolectric tells a camera that is no longer available, as one taken by another app.
        shadowOf(cameras).removeCamera("0")
        idle()
        assertEquals(false, status()["recording"])

        audio.mode = AudioManager.MODE_NORMAL
        distance(0f)
        idle(500)
        assertEquals(listOf(PocketGuard.NONE, true), listOf(PocketGuard.reason, status()["recording"]))
    }

    @Test
    fun screenOffDropsAllAndIdleWaitsForUnlock() {
        protect()
        call("tryIdle")
        val guard = openGuard()!!.get()
        broadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertTrue(guard.isFinishing)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        assertEquals(listOf(PocketGuard.NONE, 0L, false), status().let { listOf(PocketGuard.reason, it["idleDue"], it["tapsWatched"]) })

        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        broadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertFalse(shadowOf(sensors).listeners.isEmpty())
        assertEquals(0L, status()["idleDue"])
        broadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertTrue(status()["idleDue"] as Long > 0L)
    }

    @Test
    fun guardStaysUpWhileWantedAndSwallowsBack() {
        protect()
        call("tryIdle")
        val controller = openGuard()!!
        val guard = controller.get()
        assertTrue(guard.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        @Suppress("DEPRECATION") guard.onBackPressed()
        assertFalse(guard.isFinishing)

        controller.pause().stop()
        idle(100)
        assertEquals(PocketGuardActivity::class.java.name, startedActivity())
        idle(4_900)
        assertEquals(PocketGuardActivity::class.java.name, startedActivity())
        controller.destroy()
        assertEquals(PocketGuardActivity::class.java.name, startedActivity())
    }

    @Test
    fun noGuardWithoutOverlayPermission() {
        protect(overlay = false)
        distance(0f)
        idle(1000)
        assertEquals(false, call("tryIdle"))
        assertNull(startedActivity())
        assertEquals(listOf(PocketGuard.NONE, false, false), status().let { listOf(PocketGuard.reason, it["overlay"], it["tapsWatched"]) })
    }
}
