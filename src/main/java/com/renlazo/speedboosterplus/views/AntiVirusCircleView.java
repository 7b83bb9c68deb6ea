/*
 * Adapts the ScanCircleView ring to the antivirus screen: startScan, stopScan and isScanning pass
 * straight to the base class's start, stop and isRunning. Each progress value the base class hands
 * to onProgress goes on to the listener.
 */
package com.renlazo.speedboosterplus.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The antivirus scan ring: a scan runs from 0 to 100 percent.
 */
public class AntiVirusCircleView extends ScanCircleView {

    public interface ScanProgressListener {
        void onScanProgress(float progress);
    }

    private ScanProgressListener listener;

    public AntiVirusCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanProgressListener(ScanProgressListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        start();
    }

    public void stopScan() {
        stop();
    }

    public boolean isScanning() {
        return isRunning();
    }

    @Override
    void onProgress(float progress) {
        // With no listener set, progress is dropped.
        if (listener != null) {
            listener.onScanProgress(progress);
        }
    }
}
