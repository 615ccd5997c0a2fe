/*
 * Handles the web-service reply for the points-transfer endpoint and reports the result in a
 * dialog on the current activity. On success it rebuilds the session identity with the balance
 * from the reply's response object, refreshes the menu if it is the current activity, and reports
 * success. An unsuccessful reply reports a generic failure. Both outcomes travel as exception
 * messages to a single catch block that shows the alert.
 */
package com.welrilix.utiles;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welrilix.entidades.Identidad;
import com.welrilix.fideliza.MenuActivity;
import com.welrilix.fideliza.R;
import com.welrilix.services.WSListener;

import org.json.JSONObject;

public class TraspasoWSHandler implements WSListener {

	private AppFideliza _delegate;

	public TraspasoWSHandler() {
		_delegate = AppFideliza.getInstance();
	}

	@Override
	public void responseReceived(JSONObject json, String urlService,
			Object object) {
		try{		
			if(json.getBoolean("success")){
				if(urlService.equals("/fitarjetas/traspasopuntos")){
					// A reply without Puntos keeps the current balance, so only the points value
					// can change.
					double puntosIdentidad = json.getJSONObject("response").optDouble(
							"Puntos", _delegate.getIdentidad().getPuntos());
					_delegate.setIdentidad(new Identidad(_delegate.getCurrentActivity(), _delegate
							.getIdentidad().getToken(), _delegate.getIdentidad().getNombre(),
							_delegate.getIdentidad().getTarjeta(), _delegate.getIdentidad()
									.getTextoRecompensa(), Double.valueOf(puntosIdentidad)));
					
					if (_delegate.getCurrentActivity() instanceof MenuActivity) {
						((MenuActivity) _delegate.getCurrentActivity()).getMainMenu().setPuntos(_delegate.getIdentidad().getPuntos());
					}
					
					// The reward text comes from the identity just set, which copied it unchanged
					// from the previous one. The message is thrown so the catch below displays it.
					throw new Exception(String.format("El traspaso de %s se ha realizado correctamente.", _delegate.getIdentidad().getTextoRecompensa()));
				}			
			}else{
				if(urlService.equals("/fitarjetas/traspasopuntos")){
					// No error code is read here, so every unsuccessful reply gets this same
					// message.
					throw new Exception("El traspaso no se ha podido completar. Inténtelo de nuevo.");									
				}											
			}
		} catch (Exception e) {
			new AlertDialog.Builder(_delegate.getCurrentActivity())
			.setTitle(R.string.app_name)
			.setMessage(e.getMessage())			
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			})
			.setIcon(R.mipmap.ic_launcher)
			.show();			
		}
	}

	@Override
	public void requestFinishedWithError(String message, String urlService,
			Object object) {
		// Transport errors for other endpoints produce no dialog. The message parameter is not
		// shown to the user.
		if(urlService.equals("/fitarjetas/traspasopuntos")){
			new AlertDialog.Builder(_delegate.getCurrentActivity())
					.setTitle(R.string.app_name)
					.setMessage("El traspaso no se ha podido completar. Inténtelo de nuevo.")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();										
		}								
	}

}
