/*
 * Stacks a progress ring and a hidden result block in one frame and drives both for the junk clean
 * screen. Callers start the ring with its turning beam, halt it, fill its centre to mark success,
 * and then reveal the centred block of text and home button. Each step only changes the ring's or
 * the block's state, and no order between them is checked. The ring's percent reports are dropped
 * here.
 */
package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlazo.speedboosterplus.R;

/**
 * The junk clean's ring: it fills while the cleaning runs, and the result then shows on it with
 * a home button.
 */
public class JunkFragmentCleaningCircleView extends FrameLayout {

    public interface HomeButtonClickListener {
        void onHomeButtonClick();
    }

    private final ScanCircleView ring;
    private final LinearLayout result;
    private final Button homeButton;

    public JunkFragmentCleaningCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ring is an anonymous subclass because its progress hook is abstract; the empty body
        // discards every percent report.
        ring = new ScanCircleView(context, null) {
            @Override
            void onProgress(float progress) {
            }
        };
        addView(ring);
        result = new LinearLayout(context);
        result.setOrientation(LinearLayout.VERTICAL);
        // Hidden until showResult; it is added after the ring, so it draws on top as the second
        // child.
        result.setVisibility(GONE);
        TextView text = new TextView(context);
        text.setText(R.string.junk_cleaned);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(22);
        result.addView(text);
        homeButton = new Button(context);
        homeButton.setText(R.string.home);
        result.addView(homeButton);
        addView(result, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setHomeButtonClickListener(final HomeButtonClickListener listener) {
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onHomeButtonClick();
            }
        });
    }

    public void startCleaning() {
        ring.setIsToDrawScanRotate(true);
        ring.start();
    }

    /**
     * Unlike stopCleaning, this leaves the beam flag set, so the beam stays drawn at its last
     * angle.
     */
    public void pauseAnimation() {
        ring.stop();
    }

    public void stopCleaning() {
        ring.stop();
        ring.setIsToDrawScanRotate(false);
    }

    /**
     * The cleaning is done: the ring's centre fills.
     */
    public void finishCleaning() {
        ring.drawSuccess = true;
        ring.invalidate();
    }

    public void showResult() {
        result.setVisibility(VISIBLE);
    }
}
