/*
 * Abstract base for list screens. It inflates the selector layout, gives subclasses the list
 * container and title bar, and wires Back to finish and the menu button to the right-hand drawer.
 * Its WSListener methods are empty, so a subclass that sends requests must override them to handle
 * replies.
 */
package com.welrilix.fideliza;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.MenuOpcion;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.services.WSListener;

import org.json.JSONObject;

public abstract class SelectorActivity extends AppActivity implements WSListener {

	private Context _context;

	private LinearLayout _list;
	private TitleBar _title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_selector);
		_context = this;

		_list = (LinearLayout) findViewById(R.id.selector_lista);

		_title = (TitleBar)findViewById(R.id.selector_titlebar);
	    _title.setListener(new IOnTitleBarListener() {

			@Override
			public void onBack() {
				SelectorActivity.this.finish();
			}

			@Override
			public void onMenu() {
				SelectorActivity.this.getDrawerLayout().openDrawer(Gravity.END);
			}
		});

		// Requires an identity whose card and platform are already set. When the platform's invite
		// flag is 1, the invite and transfer entries are removed from the shared options list.
		// Matching relies on MenuOpcion.equals, since contains and remove compare with equals.
		if (getDelegate().getIdentidad().getTarjeta().getPlataforma().getInvitar() == 1) {
			MenuOpcion invitar = new MenuOpcion(R.drawable.btn_share, "Invitar", MenuOpcion.Tags.INVITARAMIGO);
			if (getDelegate().getOptions(_context).contains(invitar))
				getDelegate().getOptions(_context).remove(invitar);
			MenuOpcion traspaso = new MenuOpcion(R.drawable.btn_traspaso, String.format("Enviar %s", getDelegate().getIdentidad().getTextoRecompensa()), MenuOpcion.Tags.TRASPASOPUNTOS);
			if (getDelegate().getOptions(_context).contains(traspaso))
				getDelegate().getOptions(_context).remove(traspaso);
		}

		// The drawer and its list are registered with the base class after the options list has
		// been adjusted.
		setDrawerLayout((DrawerLayout)findViewById(R.id.selector_drawer_layout));
		setDrawerList((ListView)findViewById(R.id.selector_right_drawer));
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The title color is reapplied on every resume, so it follows the current identity after
		// returning from another screen.
		_title.setColor(getDelegate().getIdentidad().getColor());
	}

	public LinearLayout getList() {
		return _list;
	}

	public TitleBar getTitleBar() {
		return _title;
	}

	
	/**
	 * Empty by default: replies are ignored unless a subclass overrides this.
	 */
	@Override
	public void responseReceived(JSONObject returnValue, String action, Object entity) {
		
	}


	@Override
	public void requestFinishedWithError(String errorMessage, String action, Object entity) {

	}
}
