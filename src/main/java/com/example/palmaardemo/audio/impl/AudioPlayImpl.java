/*
 * Plays one URI at a time through a MediaPlayer. play stops any earlier sound (sending onStop),
 * takes transient audio focus, registers the proximity sensor when no wired headset is plugged in,
 * and then prepares and starts synchronously. While playing, onSensorChanged moves the audio
 * between the speaker (MODE_NORMAL) and the earpiece (MODE_IN_COMMUNICATION), restarting the
 * player, and holds a proximity wake lock so the screen goes dark while covered. reset gives back
 * the player, focus, sensor listener and wake lock, then clears the callback and URI, so stop,
 * release, completion, errors and focus loss all end in the same state.
 */
package com.example.palmaardemo.audio.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.example.palmaardemo.audio.IAudioApi;

import java.io.IOException;

/**
 * 音频播放实现类
 */
public class AudioPlayImpl implements SensorEventListener, IAudioApi {

    private static final String TAG = "LQR_AudioPlayImpl";
    /**
     * Static, so every instance shares it; play overwrites it before each use, and the 0.5 set in
     * init therefore never reaches a player.
     */
    private static float mVolume = 0.15f; // 音量

    private MediaPlayer _mediaPlayer;
    private Sensor _sensor;
    private SensorManager _sensorManager;
    private PowerManager _powerManager;
    private AudioManager _audioManager;
    private PowerManager.WakeLock _wakeLock;
    private AudioPlayCallback _playListener;
    /**
     * A new listener is built on each play; muteAudioFocus abandons focus with this same object
     * and then clears it.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private Uri _playingUri;
    private Context context;

    @Override
    public void init(Context context) {
        this.context = context;
        mVolume = 0.5f;
    }

    /**
     * @param audioUri
     * @param volume
     * @param callback
     */
    @Override
    public void play(final Uri audioUri,
                     Float volume,
                     final AudioPlayCallback callback) {
        // A null volume falls back to 0.15; any other value is passed unchanged to setVolume for
        // both channels.
        if (volume == null) {
            mVolume = 0.15f;
        } else {
            mVolume = volume;
        }
        // Returns before anything is torn down, so a sound that is already playing keeps going.
        if (context == null || audioUri == null) {
            Log.e(TAG, "startPlay context or audioUri is null.");
            return;
        }
        // 停止之前的音频的播放
        if (_playListener != null && _playingUri != null) {
            _playListener.onStop(_playingUri);
        }
        // reset must come before the new focus listener is built: resetAudioPlayImpl abandons
        // focus with afChangeListener and sets it to null, so building it first would throw away
        // the listener about to be registered.
        reset();
        // 初始化当前播放的音频
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.d(TAG, "OnAudioFocusChangeListener " + focusChange);
                // The null check makes a focus event that arrives after reset do nothing; only
                // permanent loss stops playback, and transient loss is ignored.
                if (_audioManager != null && focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    stopPlay();
                }
            }
        };
        try {
            this._powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this._audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // 未插耳机时，注册距离传感器监听
            if (!_audioManager.isWiredHeadsetOn()) {
                this._sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                this._sensor = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                _sensorManager.registerListener(this, _sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            // The result of the focus request is not checked, so playback starts even if focus is
            // refused.
            muteAudioFocus(_audioManager, true);
            // Callback and URI are stored before the player is built so that the catch block and
            // the player listeners can report to the right callback.
            _playListener = callback;
            _playingUri = audioUri;
            _mediaPlayer = new MediaPlayer();
            // After onComplete the callback is cleared, so the reset that follows sends no onStop
            // for the same sound.
            _mediaPlayer.setOnCompletionListener(mp -> {
                if (_playListener != null) {
                    _playListener.onComplete(_playingUri);
                    _playListener = null;
                }
                reset();
            });
            // Returning true marks the error as handled, so the completion listener is not called
            // as well; the callback gets onStop instead.
            _mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                stopPlay();
                return true;
            });
            _mediaPlayer.setDataSource(context, audioUri);
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare blocks the calling thread until the source is ready; a bad URI or unreadable
            // file throws here and lands in the catch block.
            _mediaPlayer.prepare();
            _mediaPlayer.setVolume(mVolume,mVolume);
            _mediaPlayer.start(); // 开始播放
            // 开始播放监听
            if (_playListener != null) {
                _playListener.onStart(_playingUri);
            }
        } catch (Exception pE) {
            // Any failure while setting up reports onStop for the requested URI and then undoes
            // everything set up so far.
            pE.printStackTrace();
            // 通知播放错误
            if (_playListener != null) {
                _playListener.onStop(audioUri);
                _playListener = null;
            }
            //释放资源
            reset();
        }
    }

    /**
     * 释放资源
     */
    private void reset() {
        // The player is released first, then focus, the sensor listener, the wake lock and the
        // stored callback and URI.
        resetMediaPlayer();
        resetAudioPlayImpl();
    }

    private void resetAudioPlayImpl() {
        if (_audioManager != null) {
            muteAudioFocus(_audioManager, false);
            // Back from the earpiece to the speaker once playback is over.
            if (_audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                _audioManager.setMode(AudioManager.MODE_NORMAL);
                _audioManager.setSpeakerphoneOn(true);
            }
        }
        if (_sensorManager != null) {
            _sensorManager.unregisterListener(this);
        }
        // With _sensor null, a sensor event that is still queued is ignored by onSensorChanged.
        _sensorManager = null;
        _sensor = null;
        _powerManager = null;
        _audioManager = null;
        setScreenOn();
        _playListener = null;
        _playingUri = null;
    }

    /**
     * stop is illegal in some states, such as after a failed data source or a player error; the
     * player is then still reset and released.
     */
    private void resetMediaPlayer() {
        if (_mediaPlayer != null) {
            try {
                _mediaPlayer.stop();
            } catch (IllegalStateException pE) {
                pE.printStackTrace();
            }
            // reset before release, then the field is nulled, so a later reset finds no player and
            // skips this block.
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    /**
     * 焦点获取与释放
     *
     * @param audioManager
     * @param bMute
     */
    private void muteAudioFocus(AudioManager audioManager, boolean bMute) {
        // true requests transient focus on the music stream; false abandons it with the listener
        // that was registered.
        if (bMute) {
            audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            audioManager.abandonAudioFocus(afChangeListener);
            afChangeListener = null;
        }
    }

    /*
     * 通过距离传感器唤醒锁在遮挡时熄灭屏幕
     */
    private void setScreenOff() {
        if (this._wakeLock == null) {
            // The wake lock is created lazily from the PowerManager obtained in play; a proximity
            // wake lock turns the screen off while the sensor is covered.
            this._wakeLock = this._powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "AudioPlayImpl");
        }
        if (this._wakeLock != null) {
            // Acquired again on every covered event, which can stack up several acquisitions.
            this._wakeLock.acquire();
        }
    }

    private void setScreenOn() {
        if (this._wakeLock != null) {
            // Turning off reference counting first lets this single release drop every earlier
            // acquire, however many covered events there were.
            this._wakeLock.setReferenceCounted(false);
            this._wakeLock.release();
            this._wakeLock = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent pEvent) {
        // Any reading above 0 counts as uncovered and 0 counts as covered: 5.0 selects the
        // speaker, 0.0 the earpiece.
        float distance = pEvent.values[0]; // 距离传感器的值
        // Events only matter during a playback that registered the sensor and still has a player.
        if (this._sensor != null && _mediaPlayer != null) {
            // 当前正在播放
            if (_mediaPlayer.isPlaying()) {
                if (distance > 0.0) { // 如果没有被遮挡（扬声器播放）
                    // Already on the speaker, so nothing is switched or restarted.
                    if (this._audioManager.getMode() == AudioManager.MODE_NORMAL) {
                        return;
                    }
                    this._audioManager.setMode(AudioManager.MODE_NORMAL);
                    this._audioManager.setSpeakerphoneOn(true);

                    // The position has to be read before reset, which discards it. For 3000 ms:
                    // prepared → seekTo(3000) → seek complete → start, so play resumes where it
                    // was on the speaker.
                    int positions = _mediaPlayer.getCurrentPosition(); // 播放的位置
                    try {
                        _mediaPlayer.reset();
                        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        _mediaPlayer.setDataSource(context, _playingUri);
                        _mediaPlayer.setOnPreparedListener(mp -> mp.seekTo(positions));
                        _mediaPlayer.setOnSeekCompleteListener(player -> player.start());
                        _mediaPlayer.prepareAsync(); // 进行缓冲
                        _mediaPlayer.setVolume(mVolume,mVolume);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // 设置屏常亮
                    setScreenOn();
                } else { // 如果被遮挡（听筒播放）
                    // 设置熄灭屏幕
                    setScreenOff();
                    // 如果当前已经是听筒播放
                    if (this._audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                        // The screen-off lock is taken before this check, so repeated covered
                        // events acquire it again even when the mode does not change.
                        return;
                    }
                    // Switching to the earpiece restarts the sound from the beginning through
                    // replay, unlike the uncovered path, which seeks back to the saved position.
                    this._audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    this._audioManager.setSpeakerphoneOn(false);
                    // 重新播放以切换音频播放效果
                    replay();
                }
            }
            // 当前未在播放
            else if (distance > 0.0) {
                // 已经是扬声器播放
                if (this._audioManager.getMode() == AudioManager.MODE_NORMAL) {
                    // Not playing and uncovered: the speaker and screen are restored without
                    // touching the player.
                    return;
                }
                this._audioManager.setMode(AudioManager.MODE_NORMAL);
                this._audioManager.setSpeakerphoneOn(true);
                setScreenOn();
            }
        }
    }

    /**
     * Rebuilds the player on the same URI and starts it from the beginning once the asynchronous
     * prepare finishes.
     */
    private void replay() {
        try {
            _mediaPlayer.reset();
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(context, _playingUri);
            _mediaPlayer.setOnPreparedListener(player -> player.start());
            _mediaPlayer.prepareAsync(); // 进行缓冲
            _mediaPlayer.setVolume(mVolume,mVolume);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor pSensor, int pAccuracy) {
    }

    /**
     * 停止播放并通知播放被终止
     */
    public void stopPlay() {
        //通知播放被终止
        if (_playListener != null && _playingUri != null) {
            // Sends onStop only while a callback and URI are still held; after completion or an
            // earlier stop both are null and nothing is sent.
            _playListener.onStop(_playingUri);
        }
        //释放资源
        reset();
    }


    /**
     * 暂停播放。
     */
    @Override
    public void pause() {
        if (_mediaPlayer != null) {
            try {
                // If the player is in a state where pause is not allowed, the
                // IllegalStateException is logged and ignored.
                _mediaPlayer.pause();
            } catch (IllegalStateException pE) {
                pE.printStackTrace();
            }
        }
    }

    /**
     * 恢复暂停时保存的播放任务
     */
    @Override
    public void resume() {
        if (_mediaPlayer != null) {
            try {
                // start is only called when the player is not already playing.
                if (!_mediaPlayer.isPlaying()) {
                    _mediaPlayer.start();
                }
            } catch (IllegalStateException pE) {
                pE.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        // stop and release both run the same teardown; the object stays usable because play
        // rebuilds everything it needs.
        stopPlay();
    }

    @Override
    public void release() {
        stopPlay();
    }
}
