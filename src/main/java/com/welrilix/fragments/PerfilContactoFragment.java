/*
 * Shows and edits a profile's contact data through seven text fields for the name and address
 * details, plus extra option views built from the profile's options. setPerfil and onCreateView
 * may run in either order, and whichever of them finds both the view and the profile in place
 * fills the fields and appends the options to _scrollView. getValues then reads the fields back
 * and walks the children of _scrollView. It rebuilds each option from its view tag, copies in the
 * widget's current value and returns one JSON object for the whole contact profile. Each resume
 * also reports a screen view through the app singleton.
 */
package com.welrilix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.entidades.Perfil;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerfilContactoFragment extends Fragment{

	/**
	 * _scrollView holds the labels and fields from the layout and receives the option views;
	 * _opciones is passed to the option view builders and is painted with the identity color.
	 */
	private LinearLayout _scrollView,_opciones;
	private EditTextGravityLight _nombre,_calle,_poblacion,_provincia,_codigoPostal,_telefono,_email;
	private Perfil.PerfilContacto _perfil;
	
	private AppFideliza _delegate = AppFideliza.getInstance();
	
	/**
	 * Works before or after the view exists. Before onCreateView the fields are null, the first
	 * setText throws and the empty catch swallows it, so only _perfil is stored and onCreateView
	 * fills the fields and adds the options later.
	 */
	public void setPerfil(Perfil.PerfilContacto pPerfil){
		_perfil = pPerfil;
		try {
			_nombre.setText(_perfil.getNombre());
			_calle.setText(_perfil.getDireccion().getCalle());
			_poblacion.setText(_perfil.getDireccion().getPoblacion());
			_provincia.setText(_perfil.getDireccion().getProvincia());
			_codigoPostal.setText(_perfil.getDireccion().getCodigoPostal());
			_telefono.setText(_perfil.getDireccion().getTelefono());
			_email.setText(_perfil.getDireccion().getEmail());
			
			addOpciones(_perfil.getOpciones());

		} catch (Exception e) {}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_perfil_contacto, container, false);
				
		_scrollView = (LinearLayout) rootView.findViewById(R.id.fragment_contacto_scrollChild);	
		_opciones = (LinearLayout) rootView.findViewById(R.id.fragment_contacto_layout_opciones);
		
		// Runs before addOpciones, so only labels already in the layout take the identity color;
		// option views appended later are not recolored.
		setTextViewTextColor(AppFideliza.getInstance().getIdentidad().getColor());
		_opciones.setBackgroundColor(AppFideliza.getInstance().getIdentidad().getColor());
		
		_nombre = (EditTextGravityLight) rootView.findViewById(R.id.contacto_campo_nombre);
		_calle = (EditTextGravityLight) rootView.findViewById(R.id.contacto_campo_direccion);
		_poblacion = (EditTextGravityLight) rootView.findViewById(R.id.contacto_campo_poblacion);
		_provincia = (EditTextGravityLight) rootView.findViewById(R.id.contacto_campo_provincia);
		_codigoPostal = (EditTextGravityLight) rootView.findViewById(R.id.contacto_campo_CP);
		_email = (EditTextGravityLight) rootView.findViewById(R.id.contacto_campo_email);
		_telefono = (EditTextGravityLight) rootView.findViewById(R.id.contacto_campo_telefono);	
		
		// Covers the case where setPerfil ran before the view existed.
		if(_perfil != null){
			_nombre.setText(_perfil.getNombre());
			_calle.setText(_perfil.getDireccion().getCalle());
			_poblacion.setText(_perfil.getDireccion().getPoblacion());
			_provincia.setText(_perfil.getDireccion().getProvincia());
			_codigoPostal.setText(_perfil.getDireccion().getCodigoPostal());
			_telefono.setText(_perfil.getDireccion().getTelefono());
			_email.setText(_perfil.getDireccion().getEmail());			
			
			addOpciones(_perfil.getOpciones());
		}
		
		return rootView;
	}
	
	@Override 
	public void onResume(){ // After a pause OR at startup
	    super.onResume();
	    AppFideliza.getInstance().trackScreenView("Perfil Contacto Fragment");

	}
	
	private void setTextViewTextColor(int pColor){
		// Only direct children are checked, so labels nested inside another layout keep their
		// color.
		for(int i = 0; i < _scrollView.getChildCount(); i++){
			if(_scrollView.getChildAt(i) instanceof TextViewGravityLight){
				TextViewGravityLight aView = (TextViewGravityLight) _scrollView.getChildAt(i);
				aView.setTextColor(pColor);
			}
		}
	}
		
	/**
	 * Tipo 0 gets only an input view, and tipos 1, 2 and 3 each get a label followed by its input;
	 * any other tipo adds nothing. Views are appended after the children already in _scrollView.
	 */
	private void addOpciones(ArrayList<com.welrilix.entidades.Perfil.PerfilOpcion> pOpciones){
		for (int i = 0;i < pOpciones.size(); i++) {
			
			int tipo = pOpciones.get(i).getTipo();
			switch (tipo) {
			case 0:
				_scrollView.addView(pOpciones.get(i).getInputView(getActivity(),_opciones));
				break;

			case 1:
				_scrollView.addView(pOpciones.get(i).getEtiquetaView(getActivity(),_opciones));
				_scrollView.addView(pOpciones.get(i).getInputView(getActivity(),_opciones));
				break;
				
			case 2:
				_scrollView.addView(pOpciones.get(i).getEtiquetaView(getActivity(),_opciones));
				_scrollView.addView(pOpciones.get(i).getInputView(getActivity(),_opciones));
				break;
				
			case 3:
				_scrollView.addView(pOpciones.get(i).getEtiquetaView(getActivity(),_opciones));
				_scrollView.addView(pOpciones.get(i).getInputView(getActivity(),_opciones));
				break;				
			}
		}
	}
	
	/**
	 * Needs both setPerfil and onCreateView to have run, because it reads _perfil and every field;
	 * if either has not run it throws NullPointerException.
	 */
	public JSONObject getValues() throws JSONException{

	    JSONArray perfiles = new JSONArray();
	
		for (int i = 0; i < _scrollView.getChildCount(); i++){
			View aView = _scrollView.getChildAt(i);
			// Only tagged children count as options, and a tag whose text is not valid JSON is
			// skipped rather than failing the whole call.
			if(aView.getTag() != null){				
				Perfil.PerfilOpcion opcion;
				try {
					opcion = new Perfil.PerfilOpcion(new JSONObject(aView.getTag().toString()));
				} catch (JSONException e) {
					continue;
				}
				
				// The tipo decides how the view is read: tipo 0 as a CheckBox, tipo 1 as a Spinner
				// when it has defaults or as a text field otherwise, and tipo 3 as a text field.
				switch (opcion.getTipo()) {
				case 0:
					opcion.setBooleanValue(((CheckBox) aView).isChecked());
					break;
					
				case 1:		
					if(opcion.getDefaults().size() > 0){
						opcion.setStringValue(((Spinner)aView).getSelectedItem().toString());
					}else{
						opcion.setStringValue(((EditTextGravityLight)aView).getText().toString());
					}
					break;
					
				case 2:
					// Tipo 2 reads nothing from its view, so the option is sent with the values it
					// was rebuilt with from the tag.
					break;
					
				case 3:
					// An empty or non-numeric field keeps the option's value as it was.
					try {
						// Text 42 stores 42, while digits beyond the int range also fail to parse
						// and leave the old value.
						opcion.setNumberValue(Integer.parseInt(((EditTextGravityLight)aView).getText().toString()));
					} catch (NumberFormatException e) {}
					 break;

				default:
					// An unknown tipo skips the JSON building below, so this view adds no entry.
					continue;
				}			
				
			    JSONObject itemData = new JSONObject();
			
					itemData.put("Id", opcion.getId());
					itemData.put("IdPerfil", opcion.getIdPerfil());
					itemData.put("ValorString", opcion.getStringValue());
					itemData.put("ValorDateTime", opcion.getDateValue());
					itemData.put("ValorNumber", opcion.getNumberValue());
					itemData.put("ValorBoolean", opcion.getBooleanValue());
				
				// Putting at the current length appends, so entries keep the order of the views in
				// _scrollView.
				perfiles.put(perfiles.length(), itemData);	
			}
		}		

		
	    JSONObject data = new JSONObject();
			
		// Id and Principal come from the stored profile rather than from a field, so they pass
		// through unchanged; every other key is the current text of its field.
		data.put("Id", _perfil.getId());
		data.put("Nombre", _nombre.getText().toString());
		data.put("Calle", this._calle.getText().toString());
		data.put("Poblacion", _poblacion.getText().toString());
		data.put("Provincia", _provincia.getText().toString());
		data.put("CodigoPostal", _codigoPostal.getText().toString());
		data.put("Telefono", _telefono.getText().toString());
		data.put("Email", _email.getText().toString());
		data.put("Principal", _perfil.getPrincipal());
		data.put("Perfiles", perfiles);
		
		
		return data;		
	}

}
