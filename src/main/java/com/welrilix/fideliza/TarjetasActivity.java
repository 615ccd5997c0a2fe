/*
 * Shows the stored loyalty cards grouped by platform and lets the user open, inspect or delete
 * each one. onResume clears the USER_PREFS preferences and, after a short delay, loadPlataformas
 * rebuilds the list from the database and calls checkNotifications on the card views. Tapping a
 * card stores it in _selTarjeta and sends a GET to "/fitarjetas/validar"; responseReceived then
 * writes the returned credentials and platform fields back to the database, sets the delegate's
 * Identidad, saves the active state and opens MenuActivity. A long press offers a detail fragment
 * or deletion, which removes the row and posts "/pushdevices/anular". Because _selTarjeta is
 * shared between onClick and responseReceived, a validation response is applied to the card tapped
 * last.
 */
package com.welrilix.fideliza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrilix.customViews.BlurView;
import com.welrilix.customViews.MyScrollView;
import com.welrilix.customViews.PlataformaView;
import com.welrilix.customViews.TarjetaView;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Identidad;
import com.welrilix.entidades.Plataforma;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.fragments.DetalleTarjetaFragment;
import com.welrilix.listeners.IOnClickTarjetaListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.listeners.OnScrollViewListener;
import com.welrilix.services.ServiceResponse;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSLauncherState;
import com.welrilix.services.WSListener;
import com.welrilix.services.actions.ActionObtenerLogoResponse;
import com.welrilix.services.actions.ActionValidarTarjetaResponse;
import com.welrilix.services.actions.ActionValidarTarjetaState;
import com.welrilix.utiles.DataBaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives web-service callbacks from WSLauncher and card taps from the PlataformaView children
 * that loadPlataformas registers it on.
 */
public class TarjetasActivity extends AppActivity implements WSListener, IOnClickTarjetaListener {

	private Context _context;
	private DataBaseHelper _dbContext;
	NotificationManager _notificationManager;
	private LinearLayout _lista;
	/**
	 * Set by onClick before the validation request goes out; both the validation and logo branches
	 * of responseReceived read it and modify it in place.
	 */
	private Tarjeta _selTarjeta;
	/**
	 * Assigned in loadPlataformas; the scroll listener set there invalidates mBlurBar, which is
	 * assigned a few lines later, before any scroll can occur.
	 */
	private MyScrollView mScrollView;
	private BlurView mBlurBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tarjetas);
		_context = this;
		_dbContext = new DataBaseHelper(getApplicationContext());
		_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		((TitleBar)findViewById(R.id.agregar_tarjeta_titlebar)).setListener(new IOnTitleBarListener() {
			
			@Override
			public void onMenu() {
				// do nothing
			}
			
			@Override
			public void onBack() {
				// do nothing
			}
		});
		((ImageButton)findViewById(R.id.tarjetas_agregar)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_context, AgregarTarjetaActivity.class);
				intent.putExtra("HAYTARJETAS", true);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getDelegate().trackScreenView("Tarjetas");
		getDelegate().setCurrentActivity(this);
		TextViewGravityLight usernameLabel = (TextViewGravityLight) findViewById(R.id.tarjetas_username_label);
		usernameLabel.setVisibility(View.GONE);
		// Deferring the rebuild matters because loadPlataformas sizes its top spacer from
		// labelsLayout.getMeasuredHeight(), which is 0 before the first measure pass.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadPlataformas();
			}
		}, 20);
		// Clears every key in USER_PREFS, including ACTIVE written after a successful validation,
		// so each return to this screen drops the active card state; commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}
	
	@Override
	public void responseReceived(JSONObject json, String action, Object data) {
		ServiceResponse response = new ServiceResponse(json);
		WSLauncherState launchState = (WSLauncherState) data;
		try {
			if (response.getSuccess()) {
				switch (launchState.getAction()) {
				case "/fitarjetas/validar":
					ActionValidarTarjetaResponse validarResponse = new ActionValidarTarjetaResponse(_context, json);
					ActionValidarTarjetaState validarState = (ActionValidarTarjetaState) launchState.getData();
					// tarjeta only serves as the database helper; the row written is _selTarjeta
					// itself, and that same object is later handed to the new Identidad.
					Tarjeta tarjeta = new Tarjeta(_dbContext);
					Tarjeta tarjetaGuardada = _selTarjeta;
					tarjetaGuardada.setUsuario(validarState.getUsuario());
					tarjetaGuardada.setPassword(validarState.getPwd());
					tarjetaGuardada.setCodigoReferencia(validarResponse.getCodigoReferencia());
					tarjeta.Update(tarjetaGuardada);
					Plataforma plataforma = validarResponse.getPlataforma();
					Plataforma plataformaDb = new Plataforma(_dbContext);
					// Only the fields copied below are overwritten on the stored platform; others,
					// such as its subscription, keep their database values.
					Plataforma plataformaGuardada = _selTarjeta.getPlataforma();
					plataformaGuardada.setNombre(plataforma.getNombre());
					plataformaGuardada.setColor(plataforma.getColor());
					plataformaGuardada.setFidelizar(plataforma.getFidelizar());
					plataformaGuardada.setPlazoFidelizar(plataforma.getPlazoFidelizar());
					plataformaGuardada.setInvitar(plataforma.getInvitar());
					plataformaGuardada.setTraspasoPuntos(plataforma.getTraspasoPuntos());
					plataformaGuardada.setRecompensaAnfitrion(plataforma.getRecompensaAnfitrion());
					plataformaGuardada.setRecompensaInvitado(plataforma.getRecompensaInvitado());
					plataformaGuardada.setUrlAltaClientes(plataforma.getUrlAltaClientes());
					plataformaDb.Update(plataformaGuardada);
					getDelegate().setIdentidad(new Identidad(getApplicationContext(), validarResponse.getToken(), validarResponse.getNombre(), _selTarjeta, validarResponse.getTextoRecompensa(), validarResponse.getPuntos(), validarResponse.getAsociados()));
					SharedPreferences prefs = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					// The preference holds the string form of the request state that succeeded,
					// not the server response.
					edit.putString("ACTIVE", validarState.toString());
					edit.commit();
					// Pairs with showLoadingView in onClick before leaving for MenuActivity.
					getDelegate().removeLoadingView();
					startActivity(new Intent(_context, MenuActivity.class));
					break;
				case "/fiplataformas/logo":
					ActionObtenerLogoResponse logoResponse = new ActionObtenerLogoResponse(_context, json);
					// The logo is cached under the card id, e.g. id 7 becomes "7.png" in the app's
					// internal files directory; try-with-resources closes the stream even if
					// compress throws, and that exception reaches the catch, which ignores this
					// action.
					File file = new File(_context.getFilesDir(), String.format("%s.png", _selTarjeta.getId()));
					try (FileOutputStream out = new FileOutputStream(file)) {
						logoResponse.getLogo().compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					break;
				default:
					break;
				}
			} else {
				// A failed logo response is dropped without any message.
				if (launchState.getAction() == "/fiplataformas/logo") {
					return;
				}
				// Any other failure except "/pushdevices/anular" is turned into an exception so
				// the catch below decides how to react; anular failures end here quietly.
				if (launchState.getAction() != "/pushdevices/anular") {
					throw new Exception("La tarjta seleccionada no es válida.");
				}
			}
		} catch (Exception ex) {
			// The catch sees both the thrown failure and any exception raised while handling a
			// successful response; only the validation action gets a reaction.
			switch (launchState.getAction()) {
			case "/fitarjetas/validar":
				// Code 1002: retry the validation with the data sent back by the server
				if (response.getCode() == 1002) {
					ActionValidarTarjetaResponse validarResponse = new ActionValidarTarjetaResponse(_context, json);
					ActionValidarTarjetaState validarState = (ActionValidarTarjetaState) launchState.getData();
					if (validarState.getReintentar()) {
						ActionValidarTarjetaState reintentoState = validarResponse.createStateFromData(false);
						// A null state from the server data means no retry can be built, so only
						// the loading view is removed.
						if (reintentoState == null) {
							getDelegate().removeLoadingView();
						} else {
							WSLauncher launcher = new WSLauncher(_context, this);
							launcher.sendGet("/fitarjetas/validar", reintentoState.getParamsString(), reintentoState);
						}
					} else {
						getDelegate().removeLoadingView();
					}
				} else {
					// Any code other than 1002 shows the invalid-card dialog; its button does
					// nothing beyond closing it.
					new AlertDialog.Builder(_context).setTitle(R.string.app_name).setMessage("La tarjeta seleccionada no es válida.")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
					getDelegate().removeLoadingView();
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void requestFinishedWithError(String originMessage,
			String byAction, Object data) {
		// The loading view is removed for every failed request, including the silent cases below.
		getDelegate().removeLoadingView();
		// Logo and anular requests run in the background, so their network errors show no dialog.
		switch (byAction) {
		case "/fiplataformas/logo":
			break;
		case "/pushdevices/anular":
			break;
		default:
			new AlertDialog.Builder(_context).setTitle(R.string.app_name).setMessage("No se ha podido comunicar con el servidor. Por favor, inténtelo de nuevo.")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	}
	        })
	        .setIcon(android.R.drawable.ic_dialog_alert).show();
			break;
		}
	}

	@Override
	public void onClick(Tarjeta tarjeta, TarjetaView tarjetaView) {
		// Every validation outcome handled in responseReceived or requestFinishedWithError ends by
		// removing this loading view, or by sending the single retry.
		getDelegate().showLoadingView(_context);
		_selTarjeta = tarjeta;
		try {
			ActionValidarTarjetaState state = new ActionValidarTarjetaState(
					tarjeta.getPlataforma().getSuscripcion(), tarjeta.getNumeroTarjeta(),
					tarjeta.getUsuario(), tarjeta.getPassword(), true);
			WSLauncher launcher = new WSLauncher(_context, this);
			launcher.sendGet("/fitarjetas/validar", state.getParamsString(), state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLongClick(final Tarjeta tarjeta) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle("OPCIONES")
		.setNegativeButton("Eliminar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	deleteTarjeta(tarjeta, _context);
                dialog.cancel();
            }
        }).setPositiveButton("Ver", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty token and name and zero points are used because the identity here only
				// carries the card into the detail fragment; no server call is made.
				Identidad identidad = new Identidad(_context, "", "", tarjeta, "", 0.0);
				DetalleTarjetaFragment detalleFragment = new DetalleTarjetaFragment();
				// With this activity as listener, closeFragment reloads the list when the fragment
				// closes with action true.
				detalleFragment.setListener(TarjetasActivity.this);
				detalleFragment.setIdentidad(identidad);
				openFragment(detalleFragment);
				dialog.cancel();
			}
		});;
		builder.create().show();
	}
	
	private void loadPlataformas() {
		_lista = (LinearLayout) findViewById(R.id.tarjetas_lista);
		// Removing all children first keeps repeated calls, e.g. after a delete or fragment close,
		// from stacking duplicate platform views.
		_lista.removeAllViews();
		LinearLayout labelsLayout = (LinearLayout) findViewById(R.id.labels_layout);
		ImageView space1 = new ImageView(_context);
		// The white top spacer has the label bar's measured height, so it is 0 pixels if the
		// layout has not been measured yet.
		space1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, labelsLayout.getMeasuredHeight()));
		space1.setBackgroundColor(Color.WHITE);
		_lista.addView(space1);
		Tarjeta tarjetaDb = new Tarjeta(_dbContext);
		// Each map entry holds the cards of one platform; the first card of each group supplies
		// the Plataforma, so groups are expected to be non-empty, and the map's iteration order
		// sets the display order.
		Map<Integer, List<Tarjeta>> map = tarjetaDb.groupbyPlataforma(tarjetaDb.Get());
		Iterator<Entry<Integer, List<Tarjeta>>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
		    Map.Entry<Integer, List<Tarjeta>> pairs = iterator.next();
		    Plataforma plataforma = pairs.getValue().get(0).getPlataforma();
			PlataformaView plataformaView = new PlataformaView(_context);
			plataformaView.setPlataforma(plataforma);
			plataformaView.setListener(this);
			plataformaView.setTarjetas(pairs.getValue(), null);
			_lista.addView(plataformaView);
		}
		ImageView space2 = new ImageView(_context);
		// The 1000-pixel transparent spacer at the bottom gives the last platform room to scroll
		// upward.
		space2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1000));
		space2.setBackgroundColor(Color.TRANSPARENT);
		_lista.addView(space2);
		mScrollView = (MyScrollView) findViewById(R.id.tarjetas_scrollview);
		mScrollView.setListener(new OnScrollViewListener() {
			
			@Override
			public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldX,
					int oldY) {
				// Each scroll step redraws the blur bar so it blurs the content now behind it.
				mBlurBar.invalidate();
			}
		});
		mBlurBar = (BlurView) findViewById(R.id.tarjetas_blur_bar);
		View blurView = (View) findViewById(R.id.tarjetas_blurred_view);
		mBlurBar.setBlurredView(blurView);
        // Runs after all platform views are added, since updateNotifications walks the children of
        // _lista.
        updateNotifications();
	}
	
	private void deleteTarjeta(final Tarjeta tarjeta, final Context context) {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The row is deleted first; the delegate's identity is then cleared only when
					// it points at the same card, compared by getTarjetaId.
					new Tarjeta(_dbContext).Delete(tarjeta);
					if (getDelegate().getIdentidad() != null
							&& getDelegate().getIdentidad().getTarjeta().getTarjetaId() == tarjeta.getTarjetaId()) {
						getDelegate().setIdentidad(null);
					}
					String suscripcion = tarjeta.getPlataforma().getSuscripcion();
					String usuario = tarjeta.getUsuario();
					String pwd = tarjeta.getPassword();
					// The token is the Base64 of "suscripcion|usuario|pwd"; for example
					// subscription S, user u and password p encode the text "S|u|p".
					String credentials = String.format("%s|%s|%s", suscripcion, usuario, pwd);
					WSLauncher launcher = new WSLauncher(_context, TarjetasActivity.this);
					JSONObject jsonObject = new JSONObject();
					JSONObject jsonObjectData = new JSONObject();
					// If building the JSON or encoding fails, the stack trace is printed and the
					// request is still sent with whatever fields were set.
					try {
						jsonObject.put("token", Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.DEFAULT));
						jsonObjectData.put("device", getDelegate().getSavedDeviceToken());
						jsonObjectData.put("plataforma", "Android");
						jsonObjectData.put("aplicacion", context.getResources().getString(R.string.NombreApp));
						jsonObjectData.put("tarjeta", tarjeta.getNumeroTarjeta());
						jsonObject.put("data", jsonObjectData);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Sent with no launcher state; the list is rebuilt right away without waiting
					// for the server's answer.
					launcher.sendPost("/pushdevices/anular", null, jsonObject, null);
					loadPlataformas();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
			        dialog.cancel();
					break;
				}
		
			}	
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle("¡ATENCIÓN!")
		.setMessage("Está a punto de eliminar la tarjeta permanentemente. ¿Está seguro?").setNegativeButton("Cancelar", clickListener).setPositiveButton("Eliminar", clickListener);
		builder.create().show();
	}
	
	public void updateNotifications() {
		// Spacers are ImageViews, so only PlataformaView children are visited, and each of their
		// card views rechecks its notifications.
		for (int i = 0; i < _lista.getChildCount(); i++) {
			if (_lista.getChildAt(i) instanceof PlataformaView) {
				ArrayList<TarjetaView> tarjetas = ((PlataformaView) _lista.getChildAt(i)).getTarjetaViews();
				if (tarjetas != null && tarjetas.size() > 0) {
					for (TarjetaView tarjetaView : tarjetas) {
						tarjetaView.checkNotifications();
					}
				}
			}
		}
	}
	
	/**
	 * A true action means the fragment changed something, so the card list is rebuilt.
	 */
	@Override
	public void closeFragment(Fragment fragment, boolean action) {
		super.closeFragment(fragment, action);
		if (action)
			loadPlataformas();
	}
}
