/*
 * Records one microphone clip at a time into an AMR-NB file in the app cache, named by the start
 * time in milliseconds. start() creates a fresh recorder and path, and stop() releases the
 * recorder and sets the length in whole seconds. getPath() and getDuration() are meant to be read
 * after stop(). A recorder that fails to start is released and nulled, so isRecording() is false
 * and stop() returns at once.
 */
package com.ralberen.tiexincha.util;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * 录音到缓存目录，时长以秒计
 */
public class VoiceRecorder {
    private MediaRecorder recorder;
    private String path;
    private long startTime;
    private long duration;

    public void start() {
        path = AppUtils.getCachePath() + "voice_" + System.currentTimeMillis() + ".amr";
        // Reset here, so a failed start reports 0 rather than the previous clip's length.
        duration = 0;
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // MediaRecorder requires the source, format, encoder and output file to be set in this
            // order, all before prepare().
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
        } catch (IOException | RuntimeException e) {
            Log.e("ddd", "cannot record", e);
            recorder.release();
            recorder = null;
        }
    }

    public void stop() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 录音太短时stop()会失败
        }
        recorder.release();
        recorder = null;
        // Integer division truncates, so a 2.9 s recording gives 2.
        duration = (System.currentTimeMillis() - startTime) / 1000;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }
}
