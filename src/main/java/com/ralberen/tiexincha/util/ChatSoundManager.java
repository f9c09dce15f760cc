/*
 * Plays chat voice files through one MediaPlayer owned by a process-wide singleton. start()
 * creates the player lazily and play() calls it first, so playing works even when start() was
 * never called. pause() sets a flag that only resume() reads, so resume() restarts only playback
 * this class paused. requestFocus() asks the system for transient audio focus on the music stream.
 */
package com.ralberen.tiexincha.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.ralberen.tiexincha.TiexinchaApplication;

/**
 * 聊天语音的播放
 */
public class ChatSoundManager {
    private static final ChatSoundManager instance = new ChatSoundManager();

    private MediaPlayer player;
    private boolean paused;

    public static ChatSoundManager getInstance() {
        return instance;
    }

    /**
     * 准备播放器(登录后)
     */
    public void start() {
        if (player == null) {
            player = new MediaPlayer();
        }
    }

    public void play(String path) {
        start();
        try {
            // A MediaPlayer accepts a new data source only in the idle state, so reset() comes
            // first; any failure to open or prepare the path is logged and swallowed.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
            paused = false;
        } catch (Exception e) {
            Log.e("ddd", "cannot play " + path, e);
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public void resume() {
        if (paused) {
            player.start();
            paused = false;
        }
    }

    public void requestFocus() {
        AudioManager audioManager = (AudioManager) TiexinchaApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }
}
