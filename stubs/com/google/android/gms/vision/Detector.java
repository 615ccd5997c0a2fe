// Stand-in for Google's com.google.android.gms.vision.Detector, because Google's services are not
// available here. There is no camera feeding it: the detector delivers what it is handed through
// entregar(...), building the detections and passing them to its processor on the caller's thread.
package com.google.android.gms.vision;

import android.util.SparseArray;

public class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Always ready: nothing has to be downloaded here. */
    public boolean isOperational() {
        return true;
    }

    /**
     * Test hook that acts as the camera: the items, keyed 0, 1, ... in order, are passed as one set of
     * detections to the processor. With no items the processor gets an empty set. Returns false, and
     * delivers nothing, when no processor has been set.
     */
    @SafeVarargs
    public final boolean entregar(T... elementos) {
        Processor<T> p = processor;
        if (p == null) {
            return false;
        }
        SparseArray<T> items = new SparseArray<>();
        for (int i = 0; i < elementos.length; i++) {
            items.put(i, elementos[i]);
        }
        p.receiveDetections(new Detections<>(items));
        return true;
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
