// Stand-in for Google's com.google.android.gms.vision.barcode.Barcode, because Google's services
// are not available here. A read code: its format and its text, both as read and as shown.
package com.google.android.gms.vision.barcode;

public class Barcode {

    /**
     * In the real library this constant is 256, not 1.
     */
    public static final int QR_CODE = 1;

    public int format;
    public String rawValue;
    public String displayValue;

    public Barcode(int format, String rawValue, String displayValue) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
