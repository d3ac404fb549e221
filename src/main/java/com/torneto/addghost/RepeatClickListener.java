/*
 * Turns a press-and-hold on a view into repeated clicks by posting a self-rescheduling Runnable to
 * a Handler. onTouch starts the chain and fires the first click on ACTION_DOWN, and stops it on
 * ACTION_UP or ACTION_CANCEL. The Runnable reads pressedView, which onTouch sets and clears.
 */
package com.torneto.addghost;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends one click on press, then repeats it every interval ms after initialDelay ms until
 * ACTION_UP or ACTION_CANCEL.
 */
public class RepeatClickListener implements View.OnTouchListener {

    private final View.OnClickListener clickListener;

    private View pressedView;

    /**
     * Handler() binds to the Looper of the thread that constructs the listener, so that thread
     * needs one, normally the main thread.
     */
    private Handler handler = new Handler();

    private int initialDelay;
    private final int interval;

    public RepeatClickListener(int initialDelay, int interval, View.OnClickListener clickListener) {
        if (clickListener == null)
            throw new IllegalArgumentException("OnClickListener cant by null");

        if (initialDelay < 0 || interval < 0)
            throw new IllegalArgumentException("negative interval value");

        this.initialDelay = initialDelay;
        this.interval = interval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // Clearing pending callbacks first keeps a second ACTION_DOWN from starting a
                // parallel chain of repeats.
                handler.removeCallbacks(repeater);
                handler.postDelayed(repeater, initialDelay);
                this.pressedView = v;
                clickListener.onClick(v);
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeater);
                this.pressedView = null;
                return false;
        }

        return true;
    }

    private Runnable repeater = new Runnable() {
        public void run() {
            // Reposting before clicking keeps the chain going every interval ms until
            // removeCallbacks stops it. An interval of 0 reposts with no delay.
            handler.postDelayed(this, interval);
            clickListener.onClick(pressedView);
        }
    };
}
