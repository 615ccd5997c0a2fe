/*
 * Asks for a security code for the card passed in through setTarjeta and hands it to the host
 * through the listener. The validate button sets the result to Ok, copies the text field into the
 * value, and calls commitFragment so the host can read getResult, getValue and getTarjeta. Back
 * calls closeFragment with false and leaves the result at Cancel.
 */
package com.welrilix.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.entidades.ePasswordFragmentResult;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;

public class CodigoSeguridadFragment extends Fragment 
{
	private IFragmentListener _listener;
	private EditTextGravityLight _valor;
	/**
	 * The result defaults to Cancel, so a fragment closed without validating reports Cancel.
	 */
	private ePasswordFragmentResult _result = ePasswordFragmentResult.Cancel;
	private Tarjeta _tarjeta;
	private String _value = "";

	public void setListener(IFragmentListener listener) 
	{
		_listener = listener;
	}
	
	public void setTarjeta(Tarjeta tarjeta) 
	{
		_tarjeta = tarjeta;
	}
	
	public Tarjeta getTarjeta() 
	{
		return _tarjeta;
	}
	
	public ePasswordFragmentResult getResult()
	{
		return _result;
	}
	public String getValue()
	{
		return _value;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_codigo_seguridad, container, false);
	
		_valor = (EditTextGravityLight) rootView.findViewById(R.id.codigo_seguridad_valor);
	
		TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.codigo_seguridad_titlebar);
		titleBar.setListener(new IOnTitleBarListener() 
		{
			@Override
			public void onMenu() 
			{
				
			}
			
			@Override
			public void onBack() 
			{
				if (_listener != null) 
					_listener.closeFragment(CodigoSeguridadFragment.this, false);
			}
		});
		
		ImageButton btnValidar = (ImageButton) rootView.findViewById(R.id.codigo_seguridad_validar);
		btnValidar.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0)
			{
				_result = ePasswordFragmentResult.Ok;
				// Any text is accepted, so an empty field gives result Ok with an empty value.
				_value = _valor.getText().toString();

				if (_listener != null)
				{
					_listener.commitFragment(CodigoSeguridadFragment.this);
				}
			}
		});	
		
		return rootView;
	}
	
	
}
