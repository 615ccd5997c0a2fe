/*
 * Decodes a service reply whose body is Base64 text into a Bitmap, read through getLogo; both
 * constructors pass the raw reply to ServiceResponse and then decode it.
 */
package com.welrilix.services.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welrilix.services.ServiceResponse;

import org.json.JSONObject;

public class ActionObtenerLogoResponse extends ServiceResponse {

    private Context _context;

    private Context getContext() { return _context; }

    private Bitmap _logo;

    public Bitmap getLogo() { return _logo; }

    public ActionObtenerLogoResponse(Context context, String data) {
        super(data);
        inicializar();
    }

    public ActionObtenerLogoResponse(Context context, JSONObject json) {
        super(json);
        inicializar();
    }

    private void inicializar() {
        Object body = getResponse();
        // With no body there is nothing to decode, so getLogo returns null.
        if (body == null) return;
        byte[] decodedString = Base64.decode(body.toString(), Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a supported image format, so getLogo
        // can be null here as well.
        _logo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
