/*
 * Shows the associates held in the identity of the shared AppFideliza instance, one AsociadoView
 * per entry in a vertical list. When that list is empty, it requests the associates from the web
 * service using the identity token and shows a loading view; the WSListener callbacks then fill
 * the list and draw it. When the list already has entries, they are drawn directly. A failure on
 * the associates path shows an alert whose button closes the fragment through the listener.
 * setContext must be called before the view is created, because the context is used for the
 * subscription check, the request, the views and the dialogs.
 */
package com.welrilix.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welrilix.customViews.AsociadoView;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Asociado;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSListener;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsociadosFragment extends Fragment implements WSListener 
{
	private IFragmentListener _listener;
	private Context _context;
	LinearLayout layout;
	
	/**
	 * The identity on this shared instance carries the token, the theme color and the associates
	 * list, and that list serves as a cache across fragment instances.
	 */
	private AppFideliza _delegate = AppFideliza.getInstance();

	public void setListener(IFragmentListener listener) 
	{
		_listener = listener;
	}
	
	public void setContext(Context context)
	{
		_context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_asociados, container, false);
		layout = (LinearLayout) rootView.findViewById(R.id.fragment_asociados_lista);
		
		TitleBar titleBar = (TitleBar) rootView.findViewById(R.id.fragment_asociados_title);
		
		String RestriccionSuscripcion = Helpers.RestriccionSuscripcion(_context);
		
		// The title becomes "Asociados" only when the subscription restriction equals
		// "servicioscolabora"; otherwise the layout's own title stays.
		Boolean value = RestriccionSuscripcion.equals("servicioscolabora");
	 	
        if (value)
        {
        	titleBar.setTitle("Asociados");
        }
		
		titleBar.setListener(new IOnTitleBarListener() 
		{
			@Override
			public void onMenu() {
				
			}
			
			@Override
			public void onBack() 
			{
				if (_listener != null)
					_listener.closeFragment(AsociadosFragment.this, false);
			}
		});
		
		titleBar.setColor(_delegate.getIdentidad().getColor());
		
		// An empty cache triggers a fetch. A non-empty cache is drawn at once and no request is
		// sent, so the list is not refreshed while it has entries.
		if (_delegate.getIdentidad().getAsociados().size() <= 0)
		{
			try 
			{
				// The token is URL-encoded as UTF-8 because it goes into the query string. Any
				// exception from encoding or sending falls into the catch below.
				String params = String.format("token=%s", URLEncoder.encode(_delegate.getIdentidad().getToken(), "UTF-8"));
				new WSLauncher(_context, this).sendGet("/ficomercio/asociados", params, null);
				
				// The loading view is shown after sendGet returns. responseReceived removes it in
				// its finally block, and requestFinishedWithError removes it first.
				_delegate.showLoadingView(_context);
			} 
			catch (Exception e)
			{
				// A failure while building or sending the request shows the same alert as a failed
				// response.
				new AlertDialog.Builder(_context)
			    .setTitle(R.string.app_name)
			    .setMessage(":(    ¡¡¡No tiene Comercios asociados!!!")
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	if (_listener != null)
							_listener.closeFragment(AsociadosFragment.this, false);
			        }
			     })
			    .setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		}
		else
		{
			LoadAsociados();
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppFideliza.getInstance().trackScreenView("Asociados Fragment");
	}

	private void LoadAsociados()
	{
		// This appends one view per cached entry without clearing the layout first, so it must run
		// only once per layout.
		for (int i = 0; i < _delegate.getIdentidad().getAsociados().size(); i++) 
		{
			AsociadoView asociadoView = new AsociadoView(_context);
			asociadoView.setAsociado(_delegate.getIdentidad().getAsociados().get(i));
			
			layout.addView(asociadoView);
		}
	}
	
	@Override
	public void responseReceived(JSONObject response, String path, Object object) 
	{
		try 
		{
			// A false success flag is turned into an exception that lands in the catch block, and
			// for the associates path that shows the alert. The exception is /pushdevices/anular,
			// which returns quietly.
			if (response.getBoolean("success"))
			{
				switch (path)
				{
				case "/ficomercio/asociados":
					if (!response.getBoolean("success"))
						throw new Exception(response.getString("message"));
					
					JSONArray array = response.getJSONArray("response");
					// An empty array is treated as a failure, so the user sees the "no associates"
					// alert instead of a blank list.
					if (array == null || array.length() <= 0) 
						throw new Exception("No tiene asociados.");
					
					for (int i = 0; i < array.length(); i++) 
					{
						// Entries are added to the shared identity's list, so later instances find
						// a non-empty cache and skip the request.
						_delegate.getIdentidad().getAsociados().add(new Asociado(array.getJSONObject(i)));
					}
					
					LoadAsociados();					
					break;
					
				case "/pushdevices/anular":
					break;
				}	
			}
			else if (path == "/pushdevices/anular")
			{
				return;
			}
			else
			{
				throw new Exception("La tarjta seleccionada no es válida.");
			}
		} 
		catch (Exception e) 
		{
			// Only the associates path shows an alert; failures on any other path are dropped
			// silently.
			switch (path)
			{
			case "/ficomercio/asociados":
				new AlertDialog.Builder(_context)
			    .setTitle(R.string.app_name)
			    .setMessage(":(    ¡¡¡No tiene Comercios asociados!!!")
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			    {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	if (_listener != null)
							_listener.closeFragment(AsociadosFragment.this, false);
			        }
			     })
			    .setIcon(android.R.drawable.ic_dialog_alert).show();
				
				break;
			}
		}
		finally
		{
			_delegate.removeLoadingView();
		}
	}

	@Override
	public void requestFinishedWithError(String error, String path, Object object) 
	{
		// The loading view is removed before any alert is built, for every path.
		_delegate.removeLoadingView();
		
		switch (path)
		{
		case "/ficomercio/asociados":
			new AlertDialog.Builder(_context)
		    .setTitle(R.string.app_name)
		    .setMessage(":(    ¡¡¡No tiene Comercios asociados!!!")
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which) 
		        {
		        	if (_listener != null)
						_listener.closeFragment(AsociadosFragment.this, false);
		        }
		     })
		    .setIcon(android.R.drawable.ic_dialog_alert).show();
			
			break;
		}
	}

}
