/*
 * Static utilities used across the app, with no shared state between them. They cover date
 * formatting and the age of timestamps, address geocoding, and decoding Base64 gzip text, whose
 * failure is reported as an unreadable QR code. Others handle camera focus, downsampled bitmap
 * loading and tinting, reading subscription and app settings from resources, and format checks for
 * email, phone, NIF and postal codes. The only internal calls are in the two bitmap decoders,
 * which run calculateInSampleSizeForHeightOnly between a bounds-only decode and the real one.
 */
package com.welrilix.utiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selbezo.valida.Validador;
import com.welrilix.fideliza.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.vision.CameraSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Helpers {
    //convierte long timestamp unix en formato dia-mes-año en hora local
    public static String LocalDateString(long val){
        Date date = new Date(val);
        // The formatter uses the device's default time zone, so 0 prints as 01-01-1970 east of UTC
        // and 31-12-1969 west of it.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        return format.format(date);
    }

    //compara en timestamp unix con la hora local del telefono, devuelve diferencia en la unidad indicada
    public static long CompareWithNow(long val,TimeUnit unit){
        Date date = new Date(val);
        long diff =  Calendar.getInstance().getTime().getTime() - date.getTime();
        // The difference is taken as an absolute value, so past and future timestamps give the
        // same result, and convert truncates: 90 minutes asked for in HOURS gives 1.
        return unit.convert(Math.abs(diff), TimeUnit.MILLISECONDS);
    }

    /**
     * Marker annotation with source retention and no members; it only labels the mode parameter of
     * cameraFocus and adds no check of its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface FocusMode {
    }

    //para conseguir la densidad segun resolución pantalla
    public static float getScreenDensity(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static ArrayList arrayStringToArrayList(String[] lista){
        // Returns a raw ArrayList; a null input throws inside the try and is swallowed, so the
        // caller gets an empty list.
        ArrayList<String> array = new ArrayList<>();
        try
        {
            for (int i = 0; i < lista.length;i++){
                array.add(lista[i]);
            }
        } catch (Throwable ignored)
        {
        }
        return array;
    }

    public static LatLng getPositionFromAddress(Context context,String strAddress) {

        Geocoder coder = new Geocoder(context, Locale.getDefault());
        // Coordinates of -10000 lie outside any valid latitude or longitude and mark that no match
        // was found.
        double latitude = -10000, longitude = -10000;

        try {
            List<Address> addresses = coder.getFromLocationName(strAddress, 1);

            if (addresses != null && addresses.size() > 0) {
                Address location = addresses.get(0);
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            if (latitude != -10000 && longitude != -10000) {
                return new LatLng(latitude, longitude);
            } else {
                return null;
            }

        } catch (IOException e) {
            Log.e("getPositionFromAddress", "No se ha podido conectar con Geocoder -> " + e.toString());
        } finally {
            // Because this finally block returns, its result replaces the try's return and any
            // exception from the try, so every path ends here with a point or null.
            if (latitude != -10000 && longitude != -10000) {
                return new LatLng(latitude, longitude);
            } else {
                return null;
            }
        }

    }

    public static String unZipString(String zippedStr) throws Exception {
       try {
           // The input is Base64-decoded, gunzipped and read line by line with the platform
           // default charset.
           byte[] compressed = Base64.decode(zippedStr, Base64.DEFAULT);
           ByteArrayInputStream is = new ByteArrayInputStream(compressed);
           GZIPInputStream gis = new GZIPInputStream(is);
           BufferedReader br = new BufferedReader(new InputStreamReader(gis));
           StringBuilder sb = new StringBuilder();
           String line;
           while ((line = br.readLine()) != null) {
               // Lines are appended without separators, so any line breaks in the unzipped text
               // are lost.
               sb.append(line);
           }
           br.close();
           return sb.toString();
       }
        catch(Exception e){
            // Any failure, from bad Base64 to a corrupt gzip stream, is replaced by this single
            // message and the original cause is dropped.
            throw new Exception("No se ha podido leer el código QR.");
        }
    }

    //para enfocar la imagen en la camara
    public static boolean cameraFocus(CameraSource cameraSource, @FocusMode String mode) {
        // CameraSource gives no public access to its Camera, so its private fields are scanned by
        // reflection and the first field of type Camera is used.
        Field[] declaredFields = CameraSource.class.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    Camera camera = (Camera) field.get(cameraSource);
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();
                        if (!params.getSupportedFocusModes().contains(mode)) {
                            return false;
                        }
                        params.setFocusMode(mode);
                        camera.setParameters(params);
                        return true;
                    }
                    // A null Camera means the source has not opened the camera yet, so no focus
                    // mode can be set.
                    return false;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    public static int calculateInSampleSizeForHeightOnly(BitmapFactory.Options options, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles the factor while half the height, divided by it, still exceeds reqHeight.
            // With height 1000 and reqHeight 100 it goes 1, 2, 4 and then 8, since 500/8 is 62,
            // and the image decodes at 125 px, never below reqHeight.
            while ((halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    //para el tamaño de las imagenes
    public static Bitmap decodeSampledBitmapFromFile(String rutaCompleta, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outHeight and outWidth without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(rutaCompleta, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSizeForHeightOnly(options, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes with the chosen inSampleSize and returns null if the file cannot
        // be decoded.
        return BitmapFactory.decodeFile(rutaCompleta, options);
    }

    //para el tamaño de las imagenes
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int offset, int length,int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Follows the same two-pass pattern as decodeSampledBitmapFromFile, but reads from the
        // given slice of the byte array.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSizeForHeightOnly(options, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }

    public static String RestriccionSuscripcion(Context contexto){
        String sNombreSuscripcion = contexto.getResources().getString(R.string.RestriccionSuscripcion);
        // An empty resource value falls back to "clientedemo".
        if(!sNombreSuscripcion.isEmpty()){
            return sNombreSuscripcion;
        }else{
            return "clientedemo";
        }
    }

    public static int GetIdSuscripcion(Context contexto){
        int nIdSuscripcion = 0;
        try
        {
            // If the resource is missing, the exception is logged and 0 is returned.
            nIdSuscripcion = contexto.getResources().getInteger(R.integer.IdSuscripcion);

        } catch (Exception e)
        {
            Log.e("GetIdSuscripcion", "Error al recoger el IdSuscripcion en el " +
                    "archivo string.xml de la carpeta res/values del flavorclientedemo \n-> " + e.toString());
        }
        return nIdSuscripcion;
    }
    
    public static String GetNombreSuscripcion(Context contexto){
        String sNombreSuscripcion = "";
        try
        {
            // If the resource is missing, an empty string is returned.
            sNombreSuscripcion = contexto.getResources().getString(R.string.NombreSuscripcion);

        } catch (Exception e)
        {
            Log.e("GetNombreSuscripcion", "Error al recoger el NombreSuscripcion en el " +
                    "archivo string.xml de la carpeta res/values del flavorclientedemo \n-> " + e.toString());
        }
        return sNombreSuscripcion;
    }

    public static String GetNombreApp(Context contexto){
        String sNombreApp = "";
        try
        {
            sNombreApp = contexto.getResources().getString(R.string.NombreApp);
        } catch (Exception e)
        {
            Log.e("GetNombreApp", "Error al recoger el NombreApp en el " +
                    "archivo string.xml de la carpeta res/values del flavorclientedemo \n-> " + e.toString());
            // A missing resource falls back to "Fideliza" rather than an empty name.
            sNombreApp = "Fideliza";
        }
        return sNombreApp;
    }


    public static String aesEncrypt(){
        return "";
    }

    public static String aesDecrypt(String encriptado){
        return "";
    }


    public static boolean IsValidEmail(String mail) {
        // Requires only at least one character on each side of an @, so "a@b" and even "a@b@c"
        // pass, while "@b" fails.
        String emailRegEx = "^(.+)@(.+)$";
        Pattern pattern = Pattern.compile(emailRegEx);
        Matcher matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    public static boolean IsValidPhoneNumber(String phone) {
        // Accepts an optional 0034 or +34 prefix joined directly to nine digits grouped 3-2-1-1-2.
        // Each group may be separated by a dash, a space or both, so "612 34 5 6 78" and
        // "+34612345678" match but "+34 612345678" does not.
        String phoneRegEx = "^(0034|\\+34)?(\\d\\d\\d)-? ?(\\d\\d)-? ?(\\d)-? ?(\\d)-? ?(\\d\\d)$";
        Pattern pattern = Pattern.compile(phoneRegEx);
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    public static boolean IsValidNif(String nif) {
        Validador v = new Validador();
        boolean isvalid = false;
        int i = v.checkNif(nif);
        // Only a positive result from checkNif counts as valid; zero or negative gives false.
        if (i > 0) isvalid = true;
        return isvalid;
    }

    public static boolean IsValidCP(String cp) {
        // Five digits whose first two are 01 to 52: "28001" passes, while "00123" and "53001"
        // fail.
        String cpRegEx = "^(0[1-9]|[1-4][0-9]|5[0-2])[0-9]{3}$";
        Pattern pattern = Pattern.compile(cpRegEx);
        Matcher matcher = pattern.matcher(cp);
        return matcher.matches();
    }

    public static Bitmap changeImageColor(Bitmap sourceBitmap, int color) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();

        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Multiplies each pixel's red, green and blue by the matching channel of color over 255,
        // tinting the image, and the add value 1 raises blue by one; alpha is kept.
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);

        return resultBitmap;
    }

    public static Drawable convertBitmapToDrawable(Context contexto, Bitmap bitmap){
        return new BitmapDrawable(contexto.getResources(), bitmap);
    }

    public static Bitmap convertDrawableToBitmap(Drawable drawable){
        if(drawable instanceof BitmapDrawable) {
            // Returns the bitmap held by the drawable itself, not a new one.
            return ((BitmapDrawable)drawable).getBitmap();
        }
        // Relies on the drawable's intrinsic size; drawables with no intrinsic size report -1, and
        // createBitmap throws for that.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static ArrayList<String> getPaises() {
        // Country names come out in the device's default language; locales with no country are
        // skipped and duplicates are kept once before sorting case-insensitively.
        Locale[] locale = Locale.getAvailableLocales();
        ArrayList<String> countries = new ArrayList<String>();
        for( Locale loc : locale ){
            String country = loc.getDisplayCountry();
            if( country.length() > 0 && !countries.contains(country) ){
                countries.add( country );
            }
        }
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        return countries;
    }
}
