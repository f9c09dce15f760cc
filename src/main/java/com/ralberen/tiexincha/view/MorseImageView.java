/*
 * Image view that, once a listener is set, consumes every touch and classifies each press as long
 * if held more than 1000 ms, keeping the last four presses in a ring buffer. The listener fires
 * whenever those four, oldest first, read short, short, long, short. Without a listener, touches
 * get the default ImageView handling.
 */
package com.ralberen.tiexincha.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MorseImageView extends ImageView {
    public interface OnMorseTriggerListener {
        void onTrigger();
    }

    private OnMorseTriggerListener listener;

    private long pressTime;
    private boolean[] expectedPattern = new boolean[] {false, false, true, false};
    private boolean[] history = new boolean[4];
    /**
     * Starts at -1 so the first recorded press lands in slot 0.
     */
    private int index = -1;

    public MorseImageView(Context context) {
        super(context);
    }

    public MorseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MorseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void recordBit(boolean isLong) {
        index ++;
        if (index >= history.length) {
            index = 0;
        }
        history[index] = isLong;
    }

    /**
     * Reads from oldest to newest with pos = (index + i + 1) % 4, so with index 1 it visits slots
     * 2, 3, 0, 1. Slots not yet written read as short, so a long press followed by one short press
     * already matches.
     */
    private boolean matchesPattern() {
        boolean success = false;
        for (int i = 0; i < history.length; i ++) {
            int pos = (index + i + 1) % history.length;
            if (history[pos] != expectedPattern[i]) {
                break;
            }
            if (i == history.length - 1) {
                success = true;
            }
        }
        return success;
    }

    private boolean isLongPress(long duration) {
        return duration > 1000;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                pressTime = SystemClock.elapsedRealtime();
            } else if (action == MotionEvent.ACTION_UP) {
                boolean isLongPress = isLongPress(SystemClock.elapsedRealtime() - pressTime);
                recordBit(isLongPress);
                if (matchesPattern()) {
                    listener.onTrigger();
                }
            }
            // Returning true is what delivers the UP event after DOWN so the press can be timed.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public void setOnMorseTrigger(OnMorseTriggerListener listener) {
        this.listener = listener;
    }
}
