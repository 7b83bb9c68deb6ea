/*
 * Adapts the ScanCircleView ring to the CPU cooler screen: startCooling and stopCooling pass to
 * the base class's start and stop, and onProgress forwards each progress value to the listener
 * when one is set. setIsDrawSuccessBitmap sets the base class's drawSuccess flag and redraws.
 */
package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The CPU cooler ring: a cooling runs from 0 to 100 percent, and a filled centre shows success.
 */
public class CPUCoolerCircleView extends ScanCircleView {

    public interface ScanProgressListener {
        void onCoolingProgress(float progress);
    }

    private ScanProgressListener listener;

    public CPUCoolerCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanProgressListener(ScanProgressListener listener) {
        this.listener = listener;
    }

    public void startCooling() {
        start();
    }

    public void stopCooling() {
        stop();
    }

    public void setIsDrawSuccessBitmap(boolean drawSuccess) {
        this.drawSuccess = drawSuccess;
        invalidate();
    }

    @Override
    void onProgress(float progress) {
        if (listener != null) {
            listener.onCoolingProgress(progress);
        }
    }
}
