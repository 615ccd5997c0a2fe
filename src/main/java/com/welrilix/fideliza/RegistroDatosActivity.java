/*
 * Collects the sign-up data for a new card across tabbed fragments, submits it to the server, and
 * stores the resulting platform and card on the device. onCreate reads the registration kind and
 * search values from the intent and builds the pager. It then requests sectors, profile options
 * and legal terms, and responseReceived passes that reply to the fragments. saveChanges validates
 * the fragments, merges their values into one JSON body and posts it. When the post succeeds,
 * responseReceived stores the platform and card, sets the identity, saves the state to preferences
 * and restarts the task at MenuActivity.
 */
package com.welrilix.fideliza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.welrilix.adapters.RegistroTabsPagerAdapter;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Identidad;
import com.welrilix.entidades.Perfil;
import com.welrilix.entidades.Plataforma;
import com.welrilix.entidades.SectorItem;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.entidades.eTipoRegistro;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSListener;
import com.welrilix.services.actions.ActionValidarTarjetaResponse;
import com.welrilix.services.actions.ActionValidarTarjetaState;
import com.welrilix.utiles.DataBaseHelper;
import com.welrilix.utiles.Helpers;
import com.welrilix.utiles.SlidingTabLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroDatosActivity extends AppActivity implements WSListener {

	private Context _context;
	/**
	 * Card label set in saveChanges, for example "Tarjeta Ana" from the contact's "Nombre". It is
	 * read when the sign-up reply stores the card, so it must be set before that reply arrives.
	 */
	private String _descripcionTarjeta;
	private eTipoRegistro _tipoRegistro;
	/**
	 * Passed unchanged, together with _valor, to the pager adapter.
	 */
	private int _tipoBusqueda;
	private String _valor;
	/**
	 * Platform id sent as the query parameter of both requests; it is 0 when the extra is absent.
	 */
	private int _plataforma;
	/**
	 * Used only in the error toasts shown after a failed sign-up.
	 */
	private String _nombrePlataforma;

	/**
	 * These four lists stay null until the sectors reply has been parsed in responseReceived.
	 */
	private ArrayList<SectorItem> _sectores;
	private ArrayList<String> _paises;
	private ArrayList<Perfil.PerfilOpcion> _opcionesCuenta;
	private ArrayList<Perfil.PerfilOpcion> _opcionesContacto;

	private RegistroTabsPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private SlidingTabLayout mTabs;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this;
		// "TIPO" is read as an index into eTipoRegistro.values(). A missing extra gives 0, the
		// first constant.
		_tipoRegistro = eTipoRegistro.values()[this.getIntent().getIntExtra("TIPO", 0)];
		_tipoBusqueda = this.getIntent().getIntExtra("TIPOBUSQUEDA", 0);
		_valor = this.getIntent().getStringExtra("VALOR");
		_plataforma = this.getIntent().getIntExtra("PLATAFORMA", 0);
		_nombrePlataforma = this.getIntent().getStringExtra("PLATAFORMANOMBRE");

		setContentView(R.layout.activity_registro_datos);

		TitleBar titleBar = (TitleBar)findViewById(R.id.registro_datos_titlebar);
	    titleBar.setListener(new IOnTitleBarListener() {

			@Override
			public void onBack() {
				finish();
			}

			@Override
			public void onMenu() {
			}
		});

		ImageButton guardar = (ImageButton)findViewById(R.id.registro_datos_registrar);
		guardar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveChanges();
			}
	    });

		// There is no default case, so any other kind keeps the layout's own title.
		switch(_tipoRegistro) {
		case Empresa:
			titleBar.setTitle("Registrar Empresa");
			break;
		case Autonomo:
			titleBar.setTitle("Registrar Autónomo");
			break;
		case Particular:
			titleBar.setTitle("Registrar Particular");
			break;
		}

		// The adapter is built before any server data exists; the fragments get sectors, countries
		// and options later, through the adapter's getters in responseReceived.
		mPagerAdapter = new RegistroTabsPagerAdapter(getSupportFragmentManager(), _tipoRegistro, _tipoBusqueda, _valor, _context);

		mViewPager = (ViewPager)findViewById(R.id.registro_datos_pager);
		mViewPager.setAdapter(mPagerAdapter);
		// Keeps two pages on each side of the current one alive instead of the default one.
		mViewPager.setOffscreenPageLimit(2);

		mTabs = (SlidingTabLayout)findViewById(R.id.registro_datos_tabs);
		mTabs.setDistributeEvenly(true);
		mTabs.setCustomTabView(R.layout.custom_tool_tab, 0);
		mTabs.setViewPager(mViewPager);

		// For example, platform 7 gives "plataforma=7".
		String parametros = String.format("plataforma=%d", _plataforma);

		WSLauncher ws = new WSLauncher(_context, this);
		ws.sendGet("/ficlientes/sectoresperfilestodos", parametros, null);

		// The loading view is removed either in the finally block of responseReceived or in
		// requestFinishedWithError.
		getDelegate().showLoadingView(_context);
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		getDelegate().trackScreenView("Registro");
	    getDelegate().setCurrentActivity(this);
	}


	/**
	 * A reply whose "success" is false is turned into an Exception carrying the server's
	 * "message", so it reaches the generic handler below. Malformed JSON reaches the JSONException
	 * handler instead.
	 */
	@Override
	public void responseReceived(JSONObject returnValue, String action, Object entity) {
		try {
			if (!returnValue.getBoolean("success"))
				throw new Exception(returnValue.getString("message"));
			
			// Any other action string falls through the switch and only removes the loading view.
			switch(action) {
			case "/ficlientes/sectoresperfilestodos":
				JSONObject response = returnValue.getJSONObject("response");
				JSONObject jsonPerfiles = response.getJSONObject("Perfiles");
				// The same sector and country lists are given to both the account and contact
				// fragments.
				_sectores = SectorItem.getDefaults(response.getJSONArray("Sectores"));
				_paises = Helpers.getPaises();
				// 0 Cuenta, 1 Contacto
				_opcionesCuenta = Perfil.PerfilOpcion.getDefaults(jsonPerfiles.getJSONArray("Cuenta"), 0);
				_opcionesContacto = Perfil.PerfilOpcion.getDefaults(jsonPerfiles.getJSONArray("Contacto"), 1);

				mPagerAdapter.getRegistroCuentaFragment().setSectores(_sectores);
				mPagerAdapter.getRegistroCuentaFragment().setPaises(_paises);

				mPagerAdapter.getRegistroContactoFragment().setSectores(_sectores);
				mPagerAdapter.getRegistroContactoFragment().setPaises(_paises);

				mPagerAdapter.getRegistroOpcionesFragment().setOpcionesCuenta(_opcionesCuenta);
				mPagerAdapter.getRegistroOpcionesFragment().setOpcionesContacto(_opcionesContacto);

				mPagerAdapter.getRegistroOpcionesFragment().setCondicionesLegales(response.getString("CondicionesLegales"));
				mPagerAdapter.getRegistroOpcionesFragment().setDatosCondiciones(response.getJSONObject("DatosCondiciones"));

				// Called only after all options and legal data are set, so the options tab redraws
				// once with complete data.
				mPagerAdapter.getRegistroOpcionesFragment().refreshOpciones();
			
				break;

			case "/ficlientes/newperfil":
				ActionValidarTarjetaResponse aResponse = new ActionValidarTarjetaResponse(_context, returnValue);
				// The state built from the reply supplies the subscription, password and card
				// value used below, and its toString() is what gets saved to preferences.
				ActionValidarTarjetaState newState = aResponse.createStateFromData(false);

				Plataforma plataformaBD = new Plataforma(new DataBaseHelper(this.getApplicationContext()));
				Plataforma plataforma = new Plataforma(aResponse.getPlataforma().getId(), aResponse.getPlataforma().getNombre(),
					newState.getSuscripcion(), aResponse.getPlataforma().getLogo(), aResponse.getPlataforma().getColor(),
					aResponse.getPlataforma().getFidelizar(), aResponse.getPlataforma().getPlazoFidelizar(),
					aResponse.getPlataforma().getInvitar(), aResponse.getPlataforma().getTraspasoPuntos(),
					aResponse.getPlataforma().getRecompensaAnfitrion(), aResponse.getPlataforma().getRecompensaInvitado(),
					aResponse.getPlataforma().getUrlAltaClientes());
				// Upserts by platform id: if no row matches, the platform is inserted; otherwise
				// it is updated. For example, a stored platform 7 is overwritten with the fresh
				// values.
				ArrayList<Plataforma> plataformas = plataformaBD.Get(String.format("PLATAFORMAID = %d", plataforma.getId()));
				if (plataformas.size() < 1)
					plataformaBD.Insert(plataforma);
				else
					plataformaBD.Update(plataforma);
				
				Tarjeta tarjetaBD = new Tarjeta(new DataBaseHelper(this.getApplicationContext()));
				Tarjeta tarjeta = new Tarjeta(0, aResponse.getIdTarjeta(), _descripcionTarjeta, aResponse.getUsuario(),
					newState.getPwd(), newState.getTarjeta(), aResponse.getCodigoReferencia(), plataforma.getId());
				tarjetaBD.Insert(tarjeta);
				// Cleared so that a later sign-up in this activity does not reuse the old label.
				_descripcionTarjeta = "";

				// Reads the card back by card id and platform id. The stored row, not the
				// in-memory object, is what Identidad receives, and an empty result aborts with a
				// message.
				ArrayList<Tarjeta> tarjetas = tarjetaBD.Get(String.format("TARJETAS.TARJETAID = %d AND TARJETAS.IDPLATAFORMA = %d", tarjeta.getTarjetaId(), plataforma.getId()));
				if (tarjetas.size() < 1)
					throw new Exception("No se ha podido almacenar la tarjeta creada. Reinicie la aplicación.");

				//guardar tarjeta en aplicación
				Identidad identidad = new Identidad(this.getApplicationContext(), aResponse.getToken(),
					aResponse.getNombre(), tarjetas.get(0), aResponse.getTextoRecompensa(),
					aResponse.getPuntos(), aResponse.getAsociados());
				getDelegate().setIdentidad(identidad);

				SharedPreferences.Editor ed = this.getSharedPreferences("USER_PREFS", MODE_PRIVATE).edit();
				ed.putString("ACTIVE", newState.toString());
				// commit() writes synchronously, so the saved state is on disk before MenuActivity
				// starts.
				ed.commit();

				Intent i = new Intent(_context, MenuActivity.class);
				// Clearing the task removes both registration screens, so Back from the menu
				// cannot return to this form.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
				break;
			}
		} catch (JSONException e) {
			// For the sign-up post a parse error only shows a toast, so the user can press save
			// again. For the sectors request a dialog is shown and the activity stays open.
			if (action == "/ficlientes/newperfil")
				Toast.makeText(_context, String.format("No se ha podido completar el proceso de Alta. Por favor, inténtelo de nuevo.\n\nSi el error persiste, contacte con el Servicio de Atención de %s.", _nombrePlataforma), Toast.LENGTH_LONG).show();
			else
				new AlertDialog.Builder(_context)
						.setTitle(R.string.app_name)
						.setMessage("Ha habido un problema con la respuesta del servidor. Por favor, inténtelo de nuevo.")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert).show()
				;
			e.printStackTrace();
		} catch (Exception e) {
			if (action == "/ficlientes/newperfil") {
				try {
					// The server's "code" selects the message: 1010 means the platform could not
					// be reached, 1011 a duplicate NIF, and 1012 an invalid email. Any other code
					// gives the generic sign-up message, and a missing "code" does too, through
					// the inner catch.
					switch(returnValue.getInt("code")) {
					case 1010:
						Toast.makeText(_context, String.format("No se ha podido conectar con la plataforma o no es válida. Por favor, inténtelo de nuevo.\n\nSi el error persiste, contacte con el Servicio de Atención de %s.", _nombrePlataforma), Toast.LENGTH_LONG).show();
						break;
					case 1011:
						// Each fragment getter is null-checked before the NIF field in that
						// fragment is cleared.
						if (mPagerAdapter.getRegistroCuentaFragment() != null)
							mPagerAdapter.getRegistroCuentaFragment().clearNifField();
						if (mPagerAdapter.getRegistroContactoFragment() != null)
							mPagerAdapter.getRegistroContactoFragment().clearNifField();
						Toast.makeText(_context, String.format("Ya existe una Cuenta con ese N.I.F./N.I.E./C.I.F., especifique uno nuevo o contacte con el Servicio de Atención de %s.", _nombrePlataforma), Toast.LENGTH_LONG).show();
						break;
					case 1012:
						Toast.makeText(_context, "El correo electrónico no es válido, especifique uno diferente.", Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(_context, String.format("No se ha podido completar el proceso de Alta. Por favor, inténtelo de nuevo.\n\nSi el error persiste, contacte con el Servicio de Atención de %s.", _nombrePlataforma), Toast.LENGTH_LONG).show();
						break;
					}
				} catch (JSONException e1) {
					Toast.makeText(_context, String.format("No se ha podido completar el proceso de Alta. Por favor, inténtelo de nuevo.\n\nSi el error persiste, contacte con el Servicio de Atención de %s.", _nombrePlataforma), Toast.LENGTH_LONG).show();
					e1.printStackTrace();
				}
			} else
				new AlertDialog.Builder(_context)
						.setTitle(R.string.app_name)
						.setMessage(e.getMessage())
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Dismissing this dialog closes the activity, so a failed sectors
								// request ends registration instead of leaving an unfilled form.
								finish();
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert).show()
				;
		} finally {
			// Runs on every path, including after finish(), so the loading view never outlives the
			// reply.
			getDelegate().removeLoadingView();
		}
	}


	@Override
	public void requestFinishedWithError(String errorMessage, String action, Object entity) {
		// A transport failure hides the loading view and shows a dialog. Nothing is retried
		// automatically; for a failed post the user can press save again.
		getDelegate().removeLoadingView();
		new AlertDialog.Builder(_context)
			.setTitle(R.string.app_name)
			.setMessage("No se ha podido conectar con el servidor. Por favor, inténtelo de nuevo.")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert).show()
			;
	}


	/**
	 * Empresa validates all three fragments. Autonomo, Particular and any other kind validate only
	 * contact and options, and take the account values from the contact fragment. The first
	 * validate() that throws stops the save, and its message is shown as a toast.
	 */
	private void saveChanges() {
		JSONObject data = new JSONObject();
		JSONObject cuenta = new JSONObject();
		JSONObject contacto = new JSONObject();
		JSONObject opciones = new JSONObject();

		switch(_tipoRegistro) {
		case Empresa:
			try {
				mPagerAdapter.getRegistroCuentaFragment().validate();
				mPagerAdapter.getRegistroContactoFragment().validate();
				mPagerAdapter.getRegistroOpcionesFragment().validate();
			} catch (Exception e) {
				Toast.makeText(_context, e.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				cuenta = mPagerAdapter.getRegistroCuentaFragment().getValues();
				contacto = mPagerAdapter.getRegistroContactoFragment().getValues();
				opciones = mPagerAdapter.getRegistroOpcionesFragment().getValues();

				// TipoEmpresa tells the server the account kind, using the codes in the trailing
				// comment.
				cuenta.put("TipoEmpresa", 0); //0 Empresa, 1 Autónomo, 2 Particular
			} catch (JSONException e) {
				// If the values cannot be built as JSON, nothing is sent and no message is shown.
				return;
			}
			break;
		case Autonomo:
		case Particular:
		default:
			try {
				mPagerAdapter.getRegistroContactoFragment().validate();
				mPagerAdapter.getRegistroOpcionesFragment().validate();
			} catch (Exception e) {
				Toast.makeText(_context, e.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				cuenta = mPagerAdapter.getRegistroContactoFragment().getValues();
				contacto = mPagerAdapter.getRegistroContactoFragment().getValues();
				opciones = mPagerAdapter.getRegistroOpcionesFragment().getValues();

				if (_tipoRegistro == eTipoRegistro.Autonomo)
					cuenta.put("TipoEmpresa", 1); //0 Empresa, 1 Autónomo, 2 Particular
				else
					cuenta.put("TipoEmpresa", 2); //0 Empresa, 1 Autónomo, 2 Particular
			} catch (JSONException e) {
				return;
			}
			break;
		}

		try {
			// 0 Cuenta, 1 Contacto
			cuenta.put("Perfiles", mPagerAdapter.getRegistroOpcionesFragment().getOpcionesValues(0));
			contacto.put("Perfiles", mPagerAdapter.getRegistroOpcionesFragment().getOpcionesValues(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Token is sent empty in this request.
			data.put("Token", "");
			data.put("Cuenta", cuenta);
			data.put("Contacto", contacto);
			data.put("Opciones", opciones);

			// For example, "Nombre" = "Ana" gives "Tarjeta Ana". If "Nombre" is missing, the label
			// keeps its previous value.
			_descripcionTarjeta = String.format("Tarjeta %s", contacto.getString("Nombre"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String parametros = String.format("plataforma=%s", _plataforma);

		WSLauncher ws = new WSLauncher(_context, this);
		// The reply comes back to responseReceived under the action "/ficlientes/newperfil".
		ws.sendPost("/ficlientes/newperfil", parametros, data, null);

		getDelegate().showLoadingView(_context);
	}
}
