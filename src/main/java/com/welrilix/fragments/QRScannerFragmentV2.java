/*
 * Shows a full-screen QR scanner that reads one code from the camera and hands its text to an
 * IScannerListener. The host sets the listener, title, colour, help text and footer visibility
 * before the view is built, since onCreateView reads them only once. onCreateView links a
 * BarcodeDetector limited to QR codes to a CameraSource, starts the camera when the preview
 * surface exists and camera permission is granted, and stops it when the surface goes away. The
 * first detection stops the camera, plays the notification sound and reports the value on the UI
 * thread. A flash toggle, a manual-entry button and a grid of fading guide lines complete the
 * screen.
 */
package com.welrilix.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.welrilix.customViews.TitleBar;
import com.welrilix.fideliza.MenuActivity;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.listeners.IScannerListener;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;

public class QRScannerFragmentV2 extends Fragment {

    /**
     * Every exit from the screen goes through this listener (closeScanner) and so does the result
     * (getResult); most calls check it for null first, but the title bar's back action does not.
     */
    private IScannerListener _scannerListener;
    /**
     * Read only in onCreateView, so the setters must be called before the view is created to have
     * any effect.
     */
    private String          _title,
                            _textoAyuda;
    /**
     * Zero means no colour was set: the title bar and footer keep their layout colours and the
     * torch icon falls back to R.color.colorDefault.
     */
    private int _color;
    /**
     * Written on the detector's thread and read there on each frame; the first detection sets it,
     * so later frames are ignored.
     */
    private boolean _isRead = false;
    private boolean _pieVisible = false;
    private RelativeLayout _pieLayout;
    private RelativeLayout mCameraLayout;

    public void setScannerListener(IScannerListener scannerListener) {
        this._scannerListener = scannerListener;
    }

    public void setTitle(String title) {
        _title = title;
    }
    public void setColor (int color) {_color = color;}

    public void setPieVisible (boolean isVisible) {_pieVisible = isVisible;}
    public void setTextoAyuda (String texto) {_textoAyuda = texto;}

    /**
     * The hosting activity, captured in onCreateView; used for toasts, dialogs, resources and the
     * guide-line views.
     */
    private Context _context;

    public QRScannerFragmentV2() {
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_qr_scanner_v2, container, false);
        _context = this.getActivity();
        _isRead = false;

        TitleBar titleBar = v.findViewById(R.id.qr_scanner_v2_titlebar);

        titleBar.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                _scannerListener.closeScanner(QRScannerFragmentV2.this);
            }

            @Override
            public void onMenu() {
            }

        });

        // A null title or help text is passed on as is; what the views show then depends on
        // TitleBar and TextView.
        titleBar.setTitle(_title);
        TextView texto = v.findViewById(R.id.qr_scanner_v2_texto);
        texto.setText(_textoAyuda);
        _pieLayout = v.findViewById(R.id.qr_scanner_v2_pie);
        // Only switches the footer on; its hidden state is assumed to come from the layout.
        if (_pieVisible) {
            _pieLayout.setVisibility(View.VISIBLE);


        }

        if (_color != 0) {
            titleBar.setColor(_color);
            _pieLayout.setBackgroundColor(_color);
        }

        mCameraLayout = v.findViewById(R.id.camera_relativeLayout);

        final SurfaceView cameraView = v.findViewById(R.id.qr_scanner_v2_camera_view);
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getActivity())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        final CameraSource cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector).build();
        // A detector that is not operational gets a blocking dialog instead of the toast, and its
        // only button stops the camera and closes the scanner.
        if (barcodeDetector.isOperational()) {
            Toast.makeText(_context,"Lector QR inicializado correctamente.",Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(_context)
                    .setCancelable(false)
                    .setTitle("¡ATENCIÓN!")
                    .setMessage("Detección QR no operativa.\n Su dispositivo no dispone en este momento de memoria suficiente para activar el escáner de códigos QR.\n Por favor, cierre todas las aplicaciones que tenga en segundo plano e inténtelo de nuevo.")
                    .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cameraSource.stop();
                            if (QRScannerFragmentV2.this._scannerListener != null) {
                                _scannerListener.closeScanner(QRScannerFragmentV2.this);
                            }
                            dialog.cancel();
                        }
                    })
                    .create().show();
        }

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                // Runs each time the preview surface is created, so the camera restarts after the
                // surface is recreated; without the permission the scanner closes instead of
                // asking for it.
                try {
                    //Check for permissions
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                        // Continuous-picture focus is applied through Helpers after the camera has
                        // started, since the camera object exists only once start succeeds.
                        Helpers.cameraFocus(cameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if( _scannerListener != null ) {

                        _scannerListener.closeScanner(QRScannerFragmentV2.this);
                    }

                } catch (IOException e) {
                    Log.e("CAMERA SOURCE", e.getMessage());
                    // A camera that does not start closes the scanner, as without permission.
                    if( _scannerListener != null ) {
                        _scannerListener.closeScanner(QRScannerFragmentV2.this);
                    }
                }


            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping here frees the camera whenever the preview disappears, for example when
                // the fragment leaves the screen.
                cameraSource.stop();
            }
        });

        // The Mobile Vision library calls this processor on its own detection thread, not on the
        // UI thread, which is why the result is posted with runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // The detector keeps delivering frames after the first hit, so this flag makes
                // sure only one result is reported; it is reset in onCreateView, so the fragment
                // reads at most one code per view creation.
                if (_isRead) {
                    return;
                } else {
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    if (barcodes.size() != 0) {
                        // The flag is set before posting to the UI thread, so frames that arrive
                        // while the Runnable waits are dropped.
                        _isRead = true;
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                cameraSource.stop();

                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(getActivity(), notification);
                                // A phone without a default notification sound has no ringtone.
                                if (r != null) r.play();

                                if( _scannerListener != null ) {

                                    // Only the first item of the SparseArray is reported; if one
                                    // frame holds several QR codes, the others are discarded. The
                                    // format string is always "QR_CODE".
                                    _scannerListener.getResult(
                                            QRScannerFragmentV2.this,
                                            barcodes.valueAt(0).displayValue,
                                            "QR_CODE");

                                }
                            }
                        });

                    }
                }
            }
        });

        ImageButton flashButton = v.findViewById(R.id.flash_button);


        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CameraSource exposes no flash control, so its first declared field of type
                // Camera is read through reflection and the loop stops at that field.
                Field[] declaredFields = CameraSource.class.getDeclaredFields();

                for (Field field : declaredFields) {
                    if (field.getType() == Camera.class) {
                        field.setAccessible(true);
                        try {
                            Camera camera = (Camera) field.get(cameraSource);
                            if (camera != null) {
                                Camera.Parameters params = camera.getParameters();

                                // The flash mode toggles between torch and off, and the button
                                // icon is retinted to match: white when off, the screen colour
                                // when lit. Any other mode is left as it is. On a camera without
                                // flash support getFlashMode may return null; the resulting
                                // NullPointerException is caught below.
                                if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

                                    Drawable drawable = _context.getResources().getDrawable(R.drawable.flash_icon);
                                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                                    v.setBackground(drawable);
                                } else if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                                    Drawable drawable = _context.getResources().getDrawable(R.drawable.flash_icon);
                                    // The tint uses _color; with no color set (0) it uses the
                                    // default colour, not a fully transparent one.
                                    drawable.setColorFilter(_color != 0 ? _color : _context.getResources().getColor(R.color.colorDefault), PorterDuff.Mode.MULTIPLY);
                                    v.setBackground(drawable);
                                }
                                // The parameters are applied even when neither branch ran; in that
                                // case they are unchanged.
                                camera.setParameters(params);
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

            }
        });

        Button envioManualButton = v.findViewById(R.id.qr_scanner_v2_envio_manual_button);
        envioManualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View argview) {
                // Manual entry starts only when the host is a MenuActivity; under other hosts the
                // button only closes the scanner.
                if(QRScannerFragmentV2.this.getActivity() instanceof MenuActivity) {
                    ((MenuActivity)QRScannerFragmentV2.this.getActivity()).initEnvioManual();
                }
                if( _scannerListener != null ) {

                    _scannerListener.closeScanner(QRScannerFragmentV2.this);

                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppFideliza.getInstance().trackScreenView("QRScanner Fragment");

        // The 50 ms delay lets the layout measure mCameraLayout first; before layout its width and
        // height are 0 and every line would be placed at 0.
        Handler mHandler = new Handler();
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                drawCameraLines();
            }
        };
        mHandler.postDelayed(mRunnable, 50);
    }

    /**
     * Divides the camera area into a 5 by 5 grid with four horizontal and four vertical light-grey
     * lines. The sizes use integer division before the float conversion: a width of 1083 gives
     * 216, so the vertical lines sit at 216, 432, 648 and 864. Line thickness is
     * Helpers.getScreenDensity times 1, cut to an int. Horizontal lines fade in at 0, 50, 100 and
     * 150 ms and vertical ones at 250 to 400 ms, each over 300 ms. Each call adds eight new views.
     */
    private void drawCameraLines() {
        int cantidadLineas = 5;
        float adaptedWidth = mCameraLayout.getWidth() / cantidadLineas;
        float adaptedHeight = mCameraLayout.getHeight() / cantidadLineas;

        for (int i = 1; i <=4; i++) {
            ImageView hLine = new ImageView(_context);
            hLine.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(Helpers.getScreenDensity(_context)*1)));
            hLine.setBackgroundColor(Color.LTGRAY);
            hLine.setX(0);
            hLine.setY(i * adaptedHeight);
            mCameraLayout.addView(hLine);
            fadeInAnimation(hLine, 300, (i-1)*50);

            ImageView vLine = new ImageView(_context);
            vLine.setLayoutParams(new RelativeLayout.LayoutParams((int)(Helpers.getScreenDensity(_context)*1), RelativeLayout.LayoutParams.MATCH_PARENT));
            vLine.setBackgroundColor(Color.LTGRAY);
            vLine.setX(i * adaptedWidth);
            vLine.setY(0);
            mCameraLayout.addView(vLine);
            fadeInAnimation(vLine, 300, (i-1)*50+250);

        }

    }

    private void fadeInAnimation(View viewToAnimate, long duration, long startOffSet) {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f,1.0f);
        fadeIn.setDuration(duration);
        fadeIn.setStartOffset(startOffSet);
        // Fill-after keeps each line fully opaque after the animation; without it the lines would
        // return to their unanimated state.
        fadeIn.setFillAfter(true);
        viewToAnimate.startAnimation(fadeIn);
    }

}
