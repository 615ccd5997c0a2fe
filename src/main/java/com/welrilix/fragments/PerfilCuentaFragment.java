/*
 * Shows and edits a profile's account data through eight text fields, among them a fiscal name,
 * plus extra option views built from the account's options. setPerfil keeps the account part and
 * reads the principal flag from the contact part. When the contact is not principal, a BlurView
 * drawn over _scrollView is made visible. setPerfil and onCreateView may run in either order, and
 * whichever finds both the view and the profile in place fills the form. getValues reads the
 * fields and option widgets back into one JSON object, and each resume reports a screen view.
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

import com.welrilix.customViews.BlurView;
import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.entidades.Perfil;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerfilCuentaFragment extends Fragment{

	private LinearLayout _scrollView,_opciones;
	private EditTextGravityLight _nombre,_nombreFiscal,_calle,_poblacion,_provincia,_codigoPostal,_telefono,_email;
	private Perfil.PerfilCuenta _perfil;
	/**
	 * Principal flag of the contact part, kept so that onCreateView can decide on the blur when
	 * setPerfil ran first.
	 */
	private boolean _principal;
	
	private BlurView _blur;
	
	private AppFideliza _delegate = AppFideliza.getInstance();
	
	/**
	 * Takes the whole profile because the blur decision depends on the contact part. Before
	 * onCreateView the fields are null and the empty catch swallows the failure, so only _perfil
	 * and _principal are kept and onCreateView applies them.
	 */
	public void setPerfil(Perfil pPerfil){
		_perfil = pPerfil.getCuenta();		
		try {
			// Read before the first setText, so the flag is kept even when the fields are still
			// null. If this line throws instead, _principal keeps its earlier value, which is
			// false on first use, and onCreateView then shows the blur.
			_principal = pPerfil.getContacto().getPrincipal();
			_nombre.setText(_perfil.getNombre());
			_nombreFiscal.setText(_perfil.getNombreFiscal());
			_calle.setText(_perfil.getDireccion().getCalle());
			_poblacion.setText(_perfil.getDireccion().getPoblacion());
			_provincia.setText(_perfil.getDireccion().getProvincia());
			_codigoPostal.setText(_perfil.getDireccion().getCodigoPostal());
			_telefono.setText(_perfil.getDireccion().getTelefono());
			_email.setText(_perfil.getDireccion().getEmail());
			
			addOpciones(_perfil.getOpciones());
			
			// Only turns the blur on; nothing in this class hides it again.
			if(!pPerfil.getContacto().getPrincipal()){
				_blur.setVisibility(View.VISIBLE);
			}
			
			
		} catch (Exception e) {}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.fragment_perfil_cuenta, container, false);
				
		_scrollView = (LinearLayout) rootView.findViewById(R.id.fragment_cuenta_scrollChild);
		_opciones = (LinearLayout) rootView.findViewById(R.id.fragment_cuenta_layout_opciones);
		_blur = (BlurView) rootView.findViewById(R.id.fragment_cuenta_blur);
		
		// Runs before addOpciones, so only labels already in the layout take the identity color.
		// Unlike the contact form, _opciones is not painted.
		setTextViewTextColor(AppFideliza.getInstance().getIdentidad().getColor());
		
		_nombre = (EditTextGravityLight) rootView.findViewById(R.id.cuenta_campo_nombre);
		_nombreFiscal = (EditTextGravityLight) rootView.findViewById(R.id.cuenta_campo_nombreFiscal);
		_calle = (EditTextGravityLight) rootView.findViewById(R.id.cuenta_campo_direccion);
		_poblacion = (EditTextGravityLight) rootView.findViewById(R.id.cuenta_campo_poblacion);
		_provincia = (EditTextGravityLight) rootView.findViewById(R.id.cuenta_campo_provincia);
		_codigoPostal = (EditTextGravityLight) rootView.findViewById(R.id.cuenta_campo_CP);
		_email = (EditTextGravityLight) rootView.findViewById(R.id.cuenta_campo_email);
		_telefono = (EditTextGravityLight) rootView.findViewById(R.id.cuenta_campo_telefono);	
		
		// Fills the fields, options and blur when setPerfil ran before the view existed.
		if(_perfil!= null){
			_nombre.setText(_perfil.getNombre());
			_nombreFiscal.setText(_perfil.getNombreFiscal());
			_calle.setText(_perfil.getDireccion().getCalle());
			_poblacion.setText(_perfil.getDireccion().getPoblacion());
			_provincia.setText(_perfil.getDireccion().getProvincia());
			_codigoPostal.setText(_perfil.getDireccion().getCodigoPostal());
			_telefono.setText(_perfil.getDireccion().getTelefono());
			_email.setText(_perfil.getDireccion().getEmail());
			
			addOpciones(_perfil.getOpciones());
			
			if(!_principal){
				_blur.setVisibility(View.VISIBLE);
			}
		}
		
		
		// Points the blur at the whole form, fields and options included, after they are filled;
		// this happens whether or not the blur is visible.
		_blur.setBlurredView(_scrollView);
		
		return rootView;
	}
	
	@Override 
	public void onResume(){ // After a pause OR at startup
	    super.onResume();
	    AppFideliza.getInstance().trackScreenView("Perfil Cuenta Fragment");

	}
	
	private void setTextViewTextColor(int pColor){
		for(int i = 0; i < _scrollView.getChildCount(); i++){
			if(_scrollView.getChildAt(i) instanceof TextViewGravityLight){
				TextViewGravityLight aView = (TextViewGravityLight) _scrollView.getChildAt(i);
				aView.setTextColor(pColor);
			}
		}
	}
	
	/**
	 * Tipos 1 and 3 add a label and then its input, and tipo 2 adds the input first and the label
	 * after it. Tipo 0 adds only the input, and other tipos add nothing.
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
				_scrollView.addView(pOpciones.get(i).getInputView(getActivity(),_opciones));
				_scrollView.addView(pOpciones.get(i).getEtiquetaView(getActivity(),_opciones));
				break;
				
			case 3:
				_scrollView.addView(pOpciones.get(i).getEtiquetaView(getActivity(),_opciones));
				_scrollView.addView(pOpciones.get(i).getInputView(getActivity(),_opciones));
				break;				
			}
		}
	}

	/**
	 * Needs setPerfil and onCreateView both to have run. The result carries NombreFiscal but no
	 * Principal key, unlike the contact form.
	 */
	public JSONObject getValues() throws JSONException{

	    JSONArray perfiles = new JSONArray();

	
		for (int i = 0; i < _scrollView.getChildCount(); i++){
			View aView = _scrollView.getChildAt(i);
			// Children without a tag, or whose tag text is not valid JSON, are not treated as
			// options.
			if(aView.getTag() != null){				
				Perfil.PerfilOpcion opcion;
				try {
					opcion = new Perfil.PerfilOpcion(new JSONObject(aView.getTag().toString()));
				} catch (JSONException e) {
					continue;
				}
				
				// The tipo fixes the widget class: a CheckBox for tipo 0, a Spinner or a text
				// field for tipo 1 depending on its defaults, and a text field for tipo 3.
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
					// Tipo 2 is sent with the values taken from its tag, since its view is not
					// read.
					break;
					
				case 3:
					// An empty or non-numeric field keeps the option's value as it was.
					try {
						// Text 7 stores 7, while a number past the int range fails to parse like
						// any other non-numeric text.
						opcion.setNumberValue(Integer.parseInt(((EditTextGravityLight)aView).getText().toString()));
					} catch (NumberFormatException e) {}
					 break;

				default:
					// Any other tipo skips building an entry for this view.
					continue;
				}			
				
			    JSONObject itemData = new JSONObject();
			
					itemData.put("Id", opcion.getId());
					itemData.put("IdPerfil", opcion.getIdPerfil());
					itemData.put("ValorString", opcion.getStringValue());
					itemData.put("ValorDateTime", opcion.getDateValue());
					itemData.put("ValorNumber", opcion.getNumberValue());
					itemData.put("ValorBoolean", opcion.getBooleanValue());
				
				// Appends at the end, so the array follows the order of the children in
				// _scrollView.
				perfiles.put(perfiles.length(), itemData);	
			}
		}		
		
		
	    JSONObject data = new JSONObject();
	    
		// Id comes from the stored account; the other keys are the current text of each field.
		data.put("Id", _perfil.getId());
		data.put("Nombre", _nombre.getText().toString());
		data.put("NombreFiscal", _nombreFiscal.getText().toString());
		data.put("Calle", _calle.getText().toString());
		data.put("Poblacion", _poblacion.getText().toString());
		data.put("Provincia", _provincia.getText().toString());
		data.put("CodigoPostal", _codigoPostal.getText().toString());
		data.put("Telefono", _telefono.getText().toString());
		data.put("Email", _email.getText().toString());		
		data.put("Perfiles", perfiles);
		
		
		return data;		
	}

}
