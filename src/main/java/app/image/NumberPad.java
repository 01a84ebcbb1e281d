/*
 * Builds a numeric keypad of TextView keys inside a ViewGroup and collects tapped keys into a
 * string buffer. Each key carries an Integer tag: 0 to 9 for digits, -1 for delete and
 * Integer.MIN_VALUE for the decimal point, and onClick acts on that tag, flashes the key and
 * notifies the owning screen. Callers can also fill the buffer with appendNumber or appendText,
 * read it back with getText or getValue, and set animating so the next tap replaces the shown
 * value instead of extending it.
 */
package app.image;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.ui2.ErrorLogger;

public class NumberPad implements View.OnClickListener {

    private final BaseScreen owner;
    private final StringBuilder buffer = new StringBuilder();
    private final float borderWidth = .5f;
    private final int fillColor = Color.WHITE;
    /**
     * Set only by appendNumber, never by key taps; getValue falls back to it.
     */
    private int lastValue;
    /**
     * When true, the next tap empties the buffer before applying its key, and the flag resets.
     */
    private boolean animating = false;
    private final int borderColor = 0xffc7c7cc;

    public NumberPad(BaseScreen owner) {
        this.owner = owner;
    }

    private void setupKey(TextView tv, int i) {
        tv.setText(i + "");
        tv.setTag(i);
        tv.setOnClickListener(this);
        tv.setBackground(BaseScreen.makeRoundedBackground(fillColor, borderWidth, borderColor, 5f));
    }

    public final void clear() {
        buffer.setLength(0);
    }

    public final void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public final void appendNumber(int i) {
        lastValue = i;
        buffer.append(i);
    }
    public final void appendText(String s) {
        buffer.append(s);
    }
    public final void buildKeys(ViewGroup list, boolean usePointKey) {
        // z takes 7, 4 and 1, giving rows 7-8-9, 4-5-6 and 1-2-3 from top to bottom, each row's
        // keys numbered up from z.
        int z = 7;
        int[] ids = {R.id.n1, R.id.n2, R.id.n3};
        while (z >= 1) {
            View keyPadRow = BaseScreen.inflater.inflate(R.layout.ios_number_pad_row, list, false);
            list.addView(keyPadRow);
            int i = z;
            for (int id : ids) {
                TextView tv = keyPadRow.findViewById(id);
                setupKey(tv, i);
                i++;
            }
            z -= 3;
        }

        // The last row holds zero and delete, plus a point key only when usePointKey is true.
        View keyPadRow = usePointKey ? BaseScreen.inflater.inflate(R.layout.ios_number_pad_row_image, list, false)
                : BaseScreen.inflater.inflate(R.layout.ios_number_pad_row_large_zero, list, false);
        list.addView(keyPadRow);

        TextView tv = keyPadRow.findViewById(R.id.zero);
        setupKey(tv, 0);
        if (usePointKey) {
            tv = keyPadRow.findViewById(R.id.point);
            tv.setText(".");
            tv.setTag(Integer.MIN_VALUE);
            tv.setBackground(BaseScreen.makeRoundedBackground(fillColor, borderWidth, borderColor, 5f));
            tv.setOnClickListener(this);
        }

        View deleteKey = keyPadRow.findViewById(R.id.delete_number_layout);
        deleteKey.setOnClickListener(this);
        deleteKey.setTag(-1);
        deleteKey.setBackground(BaseScreen.makeRoundedBackground(fillColor, borderWidth, borderColor, 5f));
    }

    public final String getText() {
        return buffer.toString();
    }

    /**
     * Parses the whole buffer. An unparsable buffer such as "1.5" is logged and lastValue is used.
     * A result below defValue also yields lastValue: with buffer "0", defValue 1 and lastValue 5
     * the answer is 5.
     */
    public final int getValue(int defValue) {
        int value = lastValue;
        if (buffer.length() > 0) {
            try {
                value = Integer.parseInt(buffer.toString());
            } catch (Exception ignored) {
                ErrorLogger.log(ignored);
            }
        }
        return value < defValue ? lastValue : value;
    }

    @Override
    public void onClick(View view) {
        try {
            // A view without an Integer tag throws here; the catch logs it and the tap is dropped.
            int i = (int) view.getTag();
            if (animating) {
                animating = false;
                buffer.setLength(0);
            }

            // Digits append, -1 removes the last character if there is one, and the point is
            // appended only when none is present yet; other tags leave the buffer as it is.
            if (i >= 0 && i <= 9) {
                buffer.append(i);
            } else if (i == -1) {
                int length = buffer.length();
                if (length > 0) {
                    buffer.delete(length - 1, length);
                }
            } else if (i == Integer.MIN_VALUE && !buffer.toString().contains(".")) {
                buffer.append(".");
            }

            // Fades the tapped key from gray to white over 250 ms, rebuilding the rounded drawable
            // each frame; this and the owner event run on every tap, even one that changed
            // nothing.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0xffbdbdbd, Color.WHITE);
            colorAnimation.setDuration(250);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setBackground(BaseScreen.makeRoundedBackground((Integer) animator.getAnimatedValue(), borderWidth, borderColor, 5f));
                }
            });
            colorAnimation.start();

            owner.onEvent(25142666);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
}
