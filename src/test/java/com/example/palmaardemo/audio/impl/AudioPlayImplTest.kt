/*
 * Checks how AudioPlayImpl ends a prompt sound and what it reports. Each test plays one raw sound
 * through the shadow media player and then drives a playback event: a player error, a second play,
 * a permanent focus loss, or a proximity reading. It then checks the callback order, the focus
 * listener that was abandoned, whether the sensor listener is still registered, the audio mode,
 * the speakerphone and the screen wake lock.
 */
package com.example.palmaardemo.audio.impl

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.Uri
import com.example.PalmDemoBuiltIn960.R
import com.example.palmaardemo.audio.IAudioApi
import com.example.palmaardemo.audio.UriUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

/** The prompt sounds of identify and register: how a playback ends and what it gives back. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sound = UriUtils.res2Uri(R.raw.success.toString())
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val events = mutableListOf<String>()
    /**
     * Records the callbacks as words so each test can compare the order against one list.
     */
    private val callback = object : IAudioApi.AudioPlayCallback {
        override fun onStart(audioUri: Uri) { events.add("start") }

        override fun onStop(audioUri: Uri) { events.add("stop") }

        override fun onComplete(audioUri: Uri) { events.add("complete") }
    }
    /**
     * JUnit builds a new instance for each test, so every test gets its own player that has
     * already been initialised against the application context.
     */
    private val audio = AudioPlayImpl().apply { init(context) }

    @Before
    fun sounds() {
        // Every source reports a 300 ms clip with no preparation delay, so play can start without
        // a real decoder.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        // Collects the shadow of each player the code creates, which lets a test raise errors on
        // the one player that play made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    @Test
    fun aPlayerErrorEndsPlaybackWithOnStop() {
        audio.play(sound, 1f, callback)
        // A player error must end in onStop after onStart, never in onComplete.
        players.single().invokeErrorListener(1, 0)

        assertEquals(listOf("start", "stop"), events)
    }

    @Test
    fun aNewSoundAbandonsTheFocusOfTheOneBefore() {
        audio.play(sound, 1f, null)
        // The focus listener of the first playback; the second play should abandon that same
        // object.
        val first = shadowOf(audioManager).lastAudioFocusRequest.listener
        audio.play(sound, 1f, null)

        assertSame(first, shadowOf(audioManager).lastAbandonedAudioFocusListener)
    }

    @Test
    fun losingFocusForGoodStopsPlaybackAndTheProximityListener() {
        audio.play(sound, 1f, callback)
        // AUDIOFOCUS_LOSS is the permanent loss, as opposed to a transient one, and it must stop
        // playback as well as drop the proximity listener.
        shadowOf(audioManager).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)

        assertEquals(listOf("start", "stop"), events)
        // The player itself is the registered sensor listener.
        assertFalse(shadowOf(sensorManager).hasListener(audio))
    }

    @Test
    fun stoppingAfterTheEarpieceRestoresTheSpeakerAndReleasesTheScreenLock() {
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(sensorManager).addSensor(proximity)
        audio.play(sound, 1f, callback)
        // A proximity reading of 0 is expected to switch playback to the earpiece: communication
        // mode with a wake lock held. stop must then undo both.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(0f)).build())
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        audio.stop()
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertTrue(audioManager.isSpeakerphoneOn)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
