/*
 * Handles web-service replies for the two ticket-loyalty endpoints, updates the shared session's
 * points and shows the outcome in a dialog. On success it rebuilds the current identity with the
 * points from the reply's response object and refreshes the menu when the menu is showing. Every
 * outcome message, including success, is thrown as an exception so that one catch block shows it
 * in an alert on the current activity. Replies for any other endpoint are ignored.
 */
package com.welrilix.utiles;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welrilix.entidades.Identidad;
import com.welrilix.fideliza.MenuActivity;
import com.welrilix.fideliza.R;
import com.welrilix.services.WSListener;

import org.json.JSONObject;

public class TicketWSHandler implements WSListener{
	
	private AppFideliza _delegate;

	public TicketWSHandler() {
		_delegate = AppFideliza.getInstance();
	}

	@Override
	public void responseReceived(JSONObject json, String urlService, Object object) {
		try {
		if(json.getBoolean("success")){
			if(urlService.equals("/fimovimientos/fidelizar") || urlService.equals("/fimovimientos/fidelizarnuevaventa")){				
				// optDouble falls back to the current points, so a reply without Puntos leaves the
				// balance unchanged.
				double puntosIdentidad = json.getJSONObject("response").optDouble("Puntos", _delegate.getIdentidad().getPuntos());			
				// The identity is replaced, not modified; every field except the points is copied
				// from the current identity.
				_delegate.setIdentidad(new Identidad(_delegate.getCurrentActivity(), _delegate.getIdentidad().getToken(),
					_delegate.getIdentidad().getNombre(), _delegate.getIdentidad().getTarjeta(),
					_delegate.getIdentidad().getTextoRecompensa(), Double.valueOf(puntosIdentidad)));				
				// The on-screen balance is refreshed only when the menu is the current activity.
				if(_delegate.getCurrentActivity() instanceof MenuActivity){
					((MenuActivity) _delegate.getCurrentActivity()).getMainMenu().setPuntos(_delegate.getIdentidad().getPuntos());
				}
				// Success is reported through the same throw as the failures, so the catch below
				// displays it. The leading ":)" marks it as good news, against ":(" for failures.
				throw new Exception(":) El ticket se ha fidelizado correctamente.");
			}					
		}else{
			if(urlService.equals("/fimovimientos/fidelizar") || urlService.equals("/fimovimientos/fidelizarnuevaventa")){
				// Code 1005 gets the expired-ticket text and 1006 the already-loyalised text. Any
				// other code gets the generic failure text.
				if(json.getInt("code") == 1005){
					throw new Exception(":( El ticket ha expirado. No se puede fidelizar.");					
				}else if(json.getInt("code") == 1006){
					throw new Exception(":( El ticket ya ha sido fidelizado. Compruebe sus movimientos.");					
				}else{
					throw new Exception(":( No se ha podido fidelizar el ticket indicado.");					
				}
			}					
		}
		} catch (Exception e) {
			// Catches the thrown outcome messages and also JSON errors, such as a missing success
			// or code key; their message is shown as is.
			new AlertDialog.Builder(_delegate.getCurrentActivity())
			.setTitle(R.string.app_name)
			.setMessage(e.getMessage())			
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The button only closes the dialog.
					return;
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();			
		}
		
	}

	@Override
	public void requestFinishedWithError(String message, String urlService, Object object) {			
		// Transport failures on other endpoints show nothing. The message parameter is never shown
		// to the user.
		if(urlService.equals("/fimovimientos/fidelizar") || urlService.equals("/fimovimientos/fidelizarnuevaventa")){
			new AlertDialog.Builder(_delegate.getCurrentActivity())
					.setTitle(R.string.app_name)
					.setMessage("No se ha podido fidelizar el ticket indicado. Inténtelo de nuevo.")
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
