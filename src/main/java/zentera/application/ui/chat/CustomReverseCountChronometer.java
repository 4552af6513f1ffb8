package zentera.application.ui.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Chronometer;

import zentera.application.R;

/**
 * Custom Implementation of Chonometer class The {@link Chronometer} class lacks of countdown
 * time functionalities, this class provides it. It extends a Chronometer but manages it's own
 * clock using a CountdownTimer, it updates the displayed text with the changes of the CountdownTimer
 */
public class CustomReverseCountChronometer extends Chronometer {

    /**
     * Countdown seconds mode constant, will countdown in seconds followed by an "s" (10s)
     */
    final public static int COUNT_TYPE_SECONDS = 0;
    /**
     * Countdown time mode constant, will display the remaining time (00:25)
     */
    final public static int COUNT_TYPE_TIME = 1;
    /**
     * Both values are in milliseconds. startCount is where each start() begins counting down from.
     */
    private long startCount = 0;
    private long interval = 1000;

    public int countType = COUNT_TYPE_SECONDS;
    /**
     * Updated only by ticks. onFinish leaves it at the last tick's value rather than zero.
     */
    private long remainingTime = 0;


    /**
     * The CountdownTimer used by the Custom Implementation of Chronometer.
     */
    public CustomCountdownTimer mCustomCountdownTimer;

    /**
     * Creates a new instance of CustomReverseCountChronometer
     *
     * @param context the context
     */
    public CustomReverseCountChronometer(Context context) {
        super(context);
    }

    /**
     * Creates a new instance of CustomReverseCountChronometer
     *
     * @param context the context
     * @param attrs   the AttributeSet
     */
    public CustomReverseCountChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.CustomReverseCountChronometer);
        // Attributes are read by index, so the styleable must declare count type, start count and
        // interval in that order.
        countType = attributes.getInt(0, COUNT_TYPE_SECONDS);
        startCount = attributes.getInt(1, 0);
        remainingTime = startCount;
        interval = attributes.getInt(2, 1000);
        attributes.recycle();
        setText(getDisplayTime(startCount));
    }

    /**
     * Setup the initial parameters of the CountdownTimer
     *
     * @param millisInFuture    The starting value of the timer in milliseconds.
     * @param countDownInterval The interval along the way to receive onTick(long) callbacks.
     */
    public void setParams(long millisInFuture, long countDownInterval) {
        // Does not refresh the text. Both values take effect on the next start().
        startCount = millisInFuture;
        interval = countDownInterval;
    }

    /**
     * Setup the new startCount parameter
     *
     * @param startCount the new startCount
     */
    public void setStartCount(long startCount) {
        // Leaves remainingTime and any running timer untouched; only the text changes.
        this.startCount = startCount;
        setText(getDisplayTime(startCount));
    }

    /**
     * Sets a new Interval for the timer
     *
     * @param interval The interval along the way to receive onTick(long) callbacks.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    /**
     * Stops any running timer and starts a new CountdownTimer that updates the displayed text
     */
    @Override
    public void start() {
        // Stopping first ensures only one timer ever updates the text.
        stop();
        setText(getDisplayTime(startCount));
        // A new timer is built each time, so changes from setParams and setInterval apply here.
        mCustomCountdownTimer = new CustomCountdownTimer(startCount, interval);
        mCustomCountdownTimer.start();
    }

    /**
     * Cancels the CountdownTimer and disposes the reference
     */
    @Override
    public void stop() {
        if (mCustomCountdownTimer != null) {
            mCustomCountdownTimer.cancel();
            mCustomCountdownTimer = null;
        }
    }

    /**
     * Gets the display string of the interval based on the countType property
     *
     * @param millisUntilFinished the interval
     * @see CustomReverseCountChronometer#countType
     */
    private String getDisplayTime(long millisUntilFinished) {
        // In time mode, 3725000 ms gives 3725 s, h = 1, m = 2, s = 5, shown as "1:02:05". 25000 ms
        // shows "00:25", since hours are dropped when zero. Seconds mode truncates, so 10500 ms
        // shows "10s".
        String display = "";
        if (countType == COUNT_TYPE_TIME) {
            long secsUntilFinished = millisUntilFinished / 1000;
            final long h = secsUntilFinished / (60 * 60);

            secsUntilFinished -= h * 60 * 60;

            final long m = secsUntilFinished / 60;

            secsUntilFinished -= m * 60;

            final long s = secsUntilFinished;

            display += (h > 0) ? (String.valueOf(h) + ":") : "";
            display += (m < 10) ? "0" : "";
            display += String.valueOf(m) + ":";
            display += (s < 10) ? "0" : "";
            display += String.valueOf(s);
        } else {
            display = String.valueOf(millisUntilFinished / 1000) + "s";
        }
        return display;
    }

    // CountdownTimer that keeps the remaining time and the displayed text up to date
    private class CustomCountdownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to
         *                          {@link #start()}
         *                          until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CustomCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Forces the final text to zero, "00:00" or "0s", as the last tick may come before the
            // end.
            setText(getDisplayTime(0L));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            remainingTime = millisUntilFinished;
            setText(getDisplayTime(millisUntilFinished));
        }
    }
}
