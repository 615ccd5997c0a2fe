// Stand-in for Google's com.google.android.gms.vision.CameraSource, because Google's services are
// not available here. There is no camera: start and stop do nothing, and what the detector is handed
// (BarcodeDetector.detectar) stands for what the camera sees. It holds no android.hardware.Camera field,
// so code that looks for one by reflection finds none.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Declared with IOException because the callers catch it; nothing here throws it. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        return this;
    }

    public void stop() {
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
