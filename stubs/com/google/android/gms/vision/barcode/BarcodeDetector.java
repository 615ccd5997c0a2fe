// Stand-in for Google's com.google.android.gms.vision.barcode.BarcodeDetector, because Google's
// services are not available here. There is no camera: detectar(texto) acts as one, handing the
// processor a single QR code with that text (see Detector.entregar).
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private final int formatos;

    private BarcodeDetector(int formatos) {
        this.formatos = formatos;
    }

    /** Test hook: as if the camera had read one QR code holding texto. */
    public boolean detectar(String texto) {
        // The formats set are ignored, so any text is delivered as a QR code.
        return entregar(new Barcode(Barcode.QR_CODE, texto, texto));
    }

    public static class Builder {
        private int formatos;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formatos) {
            this.formatos = formatos;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formatos);
        }
    }
}
