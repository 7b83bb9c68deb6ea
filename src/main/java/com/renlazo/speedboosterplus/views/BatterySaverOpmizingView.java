package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The battery saver's optimizing ring. It runs by itself each time it comes into sight, and
 * reports the end of the optimizing.
 */
public class BatterySaverOpmizingView extends ScanCircleView {

    public interface FinishOptimizeListener {
        void onFinishOptimize();
    }

    private FinishOptimizeListener listener;

    public BatterySaverOpmizingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFinishOptimizeListener(FinishOptimizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isShown() && !isRunning()) {
            start();
        }
    }

    @Override
    void onProgress(float progress) {
        if (progress == 100 && listener != null) {
            listener.onFinishOptimize();
        }
    }
}
