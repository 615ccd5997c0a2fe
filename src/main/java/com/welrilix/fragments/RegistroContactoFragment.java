/*
 * Holds a contact registration form and turns it into a JSON object for a company, self-employed
 * or other registration type. Country and sector lists may be supplied before or after the view
 * exists: the setters store them, and onCreateView applies any stored list once the spinners are
 * found. The host may prefill the phone, NIF or email field from a previous search. validate
 * checks the fields in a fixed order and throws an Exception carrying a Spanish message for the
 * first failure. getValues then reads the form into the JSON fields sent elsewhere.
 */
package com.welrilix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.entidades.SectorItem;
import com.welrilix.entidades.eTipoRegistro;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroContactoFragment extends Fragment {
	private Spinner			_spinsectores,
							_spinpaises;
	private EditTextGravityLight	_nombre,
							_apellidos,
							_nif,
							_calle,
							_poblacion,
							_cp,
							_email,
							_telefono;
	/**
	 * Chooses the field prefilled with _valor in onCreateView: 0 phone, 1 NIF, 2 email; any other
	 * value prefills nothing. Must be set before the view is created.
	 */
	private int 			_tipoBusqueda;
	private AppFideliza     _delegate = AppFideliza.getInstance();
	/**
	 * Defaults to Empresa; it decides whether the sector spinner is shown and which noun the error
	 * messages use.
	 */
	private eTipoRegistro 	_tipo = eTipoRegistro.Empresa;
	private ArrayList<String>	_paises;
	private ArrayList<SectorItem>	_sectores;
	private String 			_valor;

	public eTipoRegistro getTipo() {
		return _tipo;
	}
	public void setTipo(eTipoRegistro tipo) { _tipo = tipo; }

    public void setTipoBusqueda(int tipoBusqueda) { _tipoBusqueda = tipoBusqueda; }
	public void setValor(String valor) { _valor = valor; }

	public void clearNifField() {
		if(_nif != null) {
			_nif.setText("");
		}
	}
	
	/**
	 * Because each ArrayAdapter is built on the stored list itself, the spinner positions match
	 * indexes in _sectores, and getValues relies on this.
	 */
	public void setSectores(ArrayList<SectorItem> sectores) {
		_sectores = sectores;
		// Data can arrive before the view exists, so it is stored and the adapter is skipped;
		// onCreateView applies the stored list later.
		if (_spinsectores == null) {
			return;
		}
    	ArrayAdapter<SectorItem> adapter = new ArrayAdapter<SectorItem>(getActivity(), R.layout.custom_spinner_item, _sectores);

    	_spinsectores.setAdapter(adapter);

	}

	public void setPaises(ArrayList<String> paises) {
		_paises = paises;
		if (_spinpaises == null) {
			return;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, _paises);

		_spinpaises.setAdapter(adapter);
		// Preselects Spain under its Spanish or English name, checking the Spanish one first; if
		// neither is present, the spinner keeps its default selection.
		Integer posicion = paises.indexOf("España");
		if (posicion == -1) {
			posicion = paises.indexOf("Spain");
		}
		if (posicion >= 0) {
			_spinpaises.setSelection(posicion);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_registro_contacto, container, false);
		
		TextViewGravityLight lbl_sector = v.findViewById(R.id.registro_contacto_lblsector);
		_spinsectores = v.findViewById(R.id.registro_contacto_spinsector);
		_spinpaises = v.findViewById(R.id.registro_contacto_spinpais);

		_nombre = v.findViewById(R.id.registro_contacto_txtnombre);
		_apellidos = v.findViewById(R.id.registro_contacto_txtapellidos);
		_nif = v.findViewById(R.id.registro_contacto_txtnif);
		_calle = v.findViewById(R.id.registro_contacto_direccion);
		_poblacion = v.findViewById(R.id.registro_contacto_poblacion);
		_cp = v.findViewById(R.id.registro_contacto_CP);
		_email = v.findViewById(R.id.registro_contacto_email);
		_telefono = v.findViewById(R.id.registro_contacto_telefono);

		// The sector field is shown only for Autonomo registrations; it stays in the view tree,
		// and getValues still reads its selection.
		if (_tipo != eTipoRegistro.Autonomo) {
			lbl_sector.setVisibility(View.GONE);
			_spinsectores.setVisibility(View.GONE);
		}

		switch (_tipoBusqueda) {
			case 0:
				_telefono.setText((_valor != null ? _valor: ""));
				break;
			case 1:
				_nif.setText((_valor != null ? _valor: ""));
				break;
			case 2:
				_email.setText((_valor != null ? _valor: ""));
				break;

		}

		// Lists that arrived before the view existed are applied now.
		if (_sectores != null) {
			setSectores(_sectores);
		}
		if (_paises != null) {
			setPaises(_paises);
		}

		return v;
	}

	private String getExceptionMessage(String nombre_Campo) {
		String mensaje;
		// Example: with _tipo Empresa and "Nombre" the result is "Debe indicar el campo Nombre del
		// Contacto."; every type other than Empresa and Autonomo gets the Usuario wording.
		switch (_tipo) {
			case Empresa:
				mensaje = "Debe indicar el campo %s del Contacto.";
				break;
			case Autonomo:
				mensaje = "Debe indicar el campo %s del Autónomo.";
				break;
			default:
				mensaje = "Debe indicar el campo %s del Usuario.";
				break;
		}

		return String.format(mensaje, nombre_Campo);
	}

	private String getFormatExceptionMessage(String nombre_Campo) {
		String mensaje;
		switch (_tipo) {
			case Empresa:
				mensaje = "El formato del campo %s del Contacto no es válido.";
				break;
			case Autonomo:
				mensaje = "El formato del campo %s del Autónomo no es válido.";
				break;
			default:
				mensaje = "El formato del campo %s del Usuario no es válido.";
				break;
		}

		return String.format(mensaje, nombre_Campo);
	}

	/**
	 * Requires the view and _paises to exist, since the selected country is read by spinner
	 * position. Fields are checked in a fixed order and only the first failure is thrown, so its
	 * message names a single field. NIF format is checked only for Spain; postal code, phone and
	 * email formats are checked for every country. Returns true when every check passes.
	 */
	public boolean validate() throws Exception {
		String pais = _paises.get(_spinpaises.getSelectedItemPosition()).trim();
		Boolean comprobacionNif = false;
		if (pais.equals("España") || pais.equals("Spain")) {
			// The NIF format is only checked for Spain
			comprobacionNif = true;
		}
		if (pais.trim().isEmpty()) {
			throw new Exception(getExceptionMessage("País"));
		} else if (_nombre.getText().toString().trim().isEmpty()) {
			throw new Exception(getExceptionMessage("Nombre"));
		} else  if (_apellidos.getText().toString().trim().isEmpty()) {
			throw new Exception(getExceptionMessage("Apellidos"));
		} else if (_nif.getText().toString().trim().isEmpty()) {
			throw new Exception(getExceptionMessage("N.I.F./N.I.E."));
		} else if (comprobacionNif && !Helpers.IsValidNif(_nif.getText().toString().trim())){
			throw new Exception(getFormatExceptionMessage("C.I.F."));
		} else  if (_calle.getText().toString().trim().isEmpty()) {
			throw new Exception(getExceptionMessage("Dirección"));
		} else  if (_poblacion.getText().toString().trim().isEmpty()) {
			throw new Exception(getExceptionMessage("Población"));
		} else if (_cp.getText().toString().trim().isEmpty()) {
			throw new Exception(getExceptionMessage("Código Postal"));
		} else if (!Helpers.IsValidCP(_cp.getText().toString().trim())) {
			throw new Exception(getFormatExceptionMessage("Código Postal"));
		} else if (_telefono.getText().toString().trim().isEmpty()) {
			throw new Exception(getExceptionMessage("Teléfono"));
		} else if (!Helpers.IsValidPhoneNumber(_telefono.getText().toString())) {
			throw new Exception(getFormatExceptionMessage( "Teléfono"));
		} else if (_email.getText().toString().trim().isEmpty()) {
			throw new Exception(getExceptionMessage("Correo Electrónico"));
		} else if (!Helpers.IsValidEmail(_email.getText().toString())) {
			throw new Exception(getFormatExceptionMessage("Correo Electrónico"));
		}

		return true;

	}

	/**
	 * Values are stored as typed, without trimming, and this method does not call validate, so
	 * callers validate first. Example: Nombre "Ana" and Apellidos "López" give "Ana López" for
	 * both Nombre and NombreFiscal. Id is always 0 and Provincia always empty. The sector is read
	 * even when its spinner is hidden, so _sectores must be set for every registration type.
	 */
	public JSONObject getValues() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("Id", 0);
		obj.put("Nombre", String.format("%s %s", 
							_nombre.getText().toString(), 
							_apellidos.getText().toString()));
		obj.put("NombreFiscal", String.format("%s %s", 
							_nombre.getText().toString(), 
							_apellidos.getText().toString()));
		obj.put("Sector", _sectores.get(_spinsectores.getSelectedItemPosition()).getId());
		obj.put("Nif", _nif.getText().toString());
		obj.put("Calle", _calle.getText().toString());
		obj.put("Poblacion", _poblacion.getText().toString());
		obj.put("Provincia", "");
		obj.put("CodigoPostal", _cp.getText().toString());
		obj.put("Pais", _paises.get(_spinpaises.getSelectedItemPosition()));
		obj.put("Telefono", _telefono.getText().toString());
		obj.put("Email", _email.getText().toString());
		
		return obj;
	}
	
	
}
