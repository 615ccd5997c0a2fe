/*
 * Collects a manually entered card (description, card number, platform, user and password) from
 * five text fields into string fields that have getters and setters. The host sets the listener
 * and may preset the values before the view is built, because onCreateView copies them back into
 * the text fields. The validate button checks the four required fields in order and stops at the
 * first empty one. Only when all four are filled does it store them and call commitFragment, so
 * the listener can read them through the getters. The title bar's back button calls closeFragment
 * with false.
 */
package com.welrilix.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.utiles.AppFideliza;

public class AgregarTarjetaManual extends Fragment 
{
	private IFragmentListener _listener;
	private EditTextGravityLight _txtNumTarjeta;
	private EditTextGravityLight _txtPlataforma;
	private EditTextGravityLight _txtUsuario;
	private EditTextGravityLight _txtContrasena;
	private EditTextGravityLight _txtDescripcion;
	/**
	 * These strings hold values preset through the setters or accepted by the validate button.
	 * They outlive the view and are written back into the text fields whenever the view is
	 * rebuilt.
	 */
	private String _descripcion;
	private String _numTarjeta;
	private String _plataforma;
	private String _usuario;
	private String _contrasena;

	public void setListener(IFragmentListener listener)
	{
		_listener = listener;
	}
	
	public String getDescripcion() 
	{
		return _descripcion;
	}

	public void setDescripcion(String _descripcion) {
		this._descripcion = _descripcion;
	}
	
	public String getNumTarjeta() 
	{
		return _numTarjeta;
	}

	public void setNumTarjeta(String _numTarjeta) 
	{
		this._numTarjeta = _numTarjeta;
	}

	public String getPlataforma() 
	{
		return _plataforma;
	}

	public void setPlataforma(String _plataforma)
	{
		this._plataforma = _plataforma;
	}

	public String getUsuario() 
	{
		return _usuario;
	}

	public void setUsuario(String _usuario) 
	{
		this._usuario = _usuario;
	}

	public String getContrasena() 
	{
		return _contrasena;
	}

	public void setContrasena(String _contrasena) 
	{
		this._contrasena = _contrasena;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		View rootView = inflater.inflate(R.layout.fragment_agregar_tarjeta_manual, container, false);
		_txtDescripcion = (EditTextGravityLight) rootView.findViewById(R.id.agregar_tarjeta_manual_descripcion);
		_txtNumTarjeta = (EditTextGravityLight) rootView.findViewById(R.id.agregar_tarjeta_manual_numtarjeta);
		_txtPlataforma = (EditTextGravityLight) rootView.findViewById(R.id.agregar_tarjeta_manual_plataforma);
		_txtUsuario = (EditTextGravityLight) rootView.findViewById(R.id.agregar_tarjeta_manual_usuario);
		_txtContrasena = (EditTextGravityLight) rootView.findViewById(R.id.agregar_tarjeta_manual_contrasena);
			
		ImageButton btnValidar = (ImageButton) rootView.findViewById(R.id.agregar_tarjeta_manual_validar);
		
		btnValidar.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0)
			{
				// The input manager is fetched before the checks so that each failing branch can
				// raise the soft keyboard on the field it focuses.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				
				// The description is optional. It is stored even when empty, and before the
				// checks, so it is kept even when a later check fails.
				setDescripcion(_txtDescripcion.getText().toString());
				
				// Checks run in the order card number, platform, user, password, and each return
				// leaves the later stored values untouched. For example, with the card number
				// filled and the platform empty, only the description and the card number are
				// updated.
				if(_txtNumTarjeta.getText().toString().isEmpty()){
					Toast.makeText(getActivity(), "Por favor, introduzca un número de tarjeta.", Toast.LENGTH_LONG).show();
					_txtNumTarjeta.requestFocus();
					// SHOW_IMPLICIT is a non-explicit request to show the keyboard, so the input
					// method may decline it.
					imm.showSoftInput(_txtNumTarjeta, InputMethodManager.SHOW_IMPLICIT);
					return;
				}else{
					setNumTarjeta(_txtNumTarjeta.getText().toString());
				}
				
				if(_txtPlataforma.getText().toString().isEmpty()){
					Toast.makeText(getActivity(), "Por favor, introduzca un nombre de plataforma.", Toast.LENGTH_LONG).show();
					_txtPlataforma.requestFocus();
					imm.showSoftInput(_txtPlataforma, InputMethodManager.SHOW_IMPLICIT);
					return;
				}else{
					setPlataforma(_txtPlataforma.getText().toString());
				}
				
				if(_txtUsuario.getText().toString().isEmpty()){
					Toast.makeText(getActivity(), "Por favor, introduzca el usuario de la plataforma.", Toast.LENGTH_LONG).show();
					_txtUsuario.requestFocus();
					imm.showSoftInput(_txtUsuario, InputMethodManager.SHOW_IMPLICIT);
					return;
				}else{
					setUsuario(_txtUsuario.getText().toString());
				}
				
				if(_txtContrasena.getText().toString().isEmpty()){
					Toast.makeText(getActivity(), "Por favor, introduzca la contraseña del usuario.", Toast.LENGTH_LONG).show();
					_txtContrasena.requestFocus();
					imm.showSoftInput(_txtContrasena, InputMethodManager.SHOW_IMPLICIT);
					return;
				}else{
					setContrasena(_txtContrasena.getText().toString());
				}
				
				
				// This is reached only when all four required fields are non-empty. With no
				// listener set, the values are stored but nothing else happens.
				if (_listener != null) 
				{
					_listener.commitFragment(AgregarTarjetaManual.this);
				};
			}
		});	
		
		TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.agregar_tarjeta_manual_titlebar);
		titleBar.setListener(new IOnTitleBarListener() 
		{
			@Override
			public void onMenu() 
			{
				
			}
			
			@Override
			public void onBack() 
			{
				// Back reads nothing from the text fields, so edits made since the last validation
				// are not written to the string fields.
				if (_listener != null) _listener.closeFragment(AgregarTarjetaManual.this, false);
			}
		});
		
		// If a string field was never set it is null, and the matching text field is shown empty.
		_txtDescripcion.setText(_descripcion);
		_txtNumTarjeta.setText(_numTarjeta);
		_txtPlataforma.setText(_plataforma);
		_txtUsuario.setText(_usuario);
		_txtContrasena.setText(_contrasena);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen name to the app's tracking each time the fragment resumes.
		AppFideliza.getInstance().trackScreenView("Agregar Tarjeta Manual Fragment");
	}

}
