/*
 * Displays a voucher given through setBono: its description, identifier, two QR images and a
 * barcode, all tinted with the identity's color. Type 0 shows an expiry date and hides the uses
 * row. Type 2 hides the expiry date and shows the remaining uses. Going back from a type 2 voucher
 * also requests that voucher again from the web service before the fragment closes through the
 * listener. setBono must be called before the view is created, because onCreateView reads the
 * voucher at once.
 */
package com.welrilix.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrilix.customViews.AutoResizeTextView;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Bono;
import com.welrilix.fideliza.BonosActivity;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.services.WSLauncher;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.net.URLEncoder;

public class DetalleBonoFragment extends Fragment {

	private IFragmentListener _listener;
	private AutoResizeTextView _txtdescripcion;
	private AutoResizeTextView _txtcaducidad;
	private ImageView _imgqr;
	private ImageView _imgMiniqr;
	private ImageView _imgbarcode;
	private AutoResizeTextView _txtidentificador;
	private AutoResizeTextView _usosLabel;
	private LinearLayout _usosLayout;
	private Bono _bono;
	private AppFideliza _delegate = AppFideliza.getInstance();

	public void setListener(IFragmentListener listener) 
	{
		_listener = listener;
	}

	public void setBono(Bono bono) 
	{
		_bono = bono;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detalle_bono, container, false);
		
		_txtdescripcion = (AutoResizeTextView) rootView.findViewById(R.id.fragment_detalle_bono_descripcion);
		_txtcaducidad = (AutoResizeTextView) rootView.findViewById(R.id.fragment_detalle_bono_caducidad);
		_imgqr = (ImageView) rootView.findViewById(R.id.fragment_detalle_bono_qr);
		_imgMiniqr = (ImageView) rootView.findViewById(R.id.fragment_detalle_bono_mini_qr);
		_imgbarcode = (ImageView) rootView.findViewById(R.id.fragment_detalle_bono_barcode);
		_txtidentificador = (AutoResizeTextView) rootView.findViewById(R.id.fragment_detalle_bono_identificador);
		_usosLayout = (LinearLayout) rootView.findViewById(R.id.fragment_detalle_bono_usosLayout);
		_usosLabel = (AutoResizeTextView) rootView.findViewById(R.id.fragment_detalle_bono_usosLabel);
		TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.fragment_detalle_bono_title);
		titleBar.setListener(new IOnTitleBarListener() 
		{
			@Override
			public void onMenu() 
			{
				
			}
			
			@Override
			public void onBack() 
			{
				// Only type 2 vouchers are requested again on back. The response goes to the
				// hosting activity, so the activity must be a BonosActivity or the cast throws
				// ClassCastException.
				if(_bono.getTipo() == 2)
				{
					Toast.makeText(getActivity(), "Actualizando Vale", Toast.LENGTH_SHORT).show();
					
					_delegate.showLoadingView(_delegate.getCurrentActivity());
					
					try 
					{
						// The token is URL-encoded as UTF-8, and the voucher id is formatted with
						// %d.
						String params = String.format("token=%s&id=%d", 	URLEncoder.encode(_delegate.getIdentidad().getToken(), "UTF-8"), _bono.getId());

						new WSLauncher(getActivity(), (BonosActivity) getActivity()).sendGet("/fibonos/bono", params, null);
					} 
					catch (Exception e) 
					{
						// If building or sending the request fails, only the loading view is
						// removed, and the fragment still closes below.
						_delegate.removeLoadingView();
					}	
				}
					
				
				// This runs for every voucher type right after the request is sent, so the
				// fragment closes without waiting for the response.
				if (_listener != null) _listener.closeFragment(DetalleBonoFragment.this, false);
			}
		});	
		
		// Every tinted view reads the same identity color, so it must be set before this view is
		// created.
		titleBar.setColor(_delegate.getIdentidad().getColor());
		
		_txtdescripcion.setTextColor(_delegate.getIdentidad().getColor());
		_txtcaducidad.setTextColor(_delegate.getIdentidad().getColor());
		_txtidentificador.setTextColor(_delegate.getIdentidad().getColor());
		_imgqr.setBackgroundColor(_delegate.getIdentidad().getColor());
		_imgMiniqr.setBackgroundColor(_delegate.getIdentidad().getColor());
		_imgbarcode.setBackgroundColor(_delegate.getIdentidad().getColor());
		_usosLabel.setTextColor(_delegate.getIdentidad().getColor());
		
		
		_txtdescripcion.setText(_bono.getDescripcion());
		_txtidentificador.setText(_bono.getIdentificador());

		_imgMiniqr.setImageBitmap(_bono.getQRCode(100));
		_imgqr.setImageBitmap(_bono.getQRCode(600));
		_imgbarcode.setImageBitmap(_bono.getBarCode(900));
		
		// Types other than 0 and 2 leave both the expiry text and the uses row as the layout
		// defines them.
		switch (_bono.getTipo())
		{
		case 0: // Caducidad
			_txtcaducidad.setText(String.format("Válido hasta %s", Helpers.LocalDateString(_bono.getCaducidad())));
			_usosLayout.setVisibility(View.GONE);
			break;

		case 2: // Usos
			_txtcaducidad.setVisibility(View.GONE);
			
			// Remaining uses = units minus used units. For example, 5 units with 2 used shows "3".
			// No uses left (5 with 5 used), zero units or more used than granted shows "No
			// válido." in red.
			if(_bono.getUnidades() > 0 && (_bono.getUnidades() - _bono.getUnidadesUsadas()  > 0))
			{
				_usosLabel.setText(String.format("%d", _bono.getUnidades() - _bono.getUnidadesUsadas()));
			}
			else
			{
				_usosLabel.setText("No válido.");
				// Red replaces the identity color set earlier on this label, because this call
				// runs after it.
				_usosLabel.setTextColor(Color.RED);
			}
			break;
		}
		
	
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen name to the app's tracking each time the fragment resumes.
		AppFideliza.getInstance().trackScreenView("Detalle Bono Fragment");
	}

}
