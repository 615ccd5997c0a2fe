/*
 * First registration step: it lets the user choose between company, self-employed and individual
 * sign-up. Each of the three buttons starts RegistroDatosActivity with its own "TIPO" value and
 * forwards the platform id, platform name, search type and value it received in its own intent.
 */
package com.welrilix.fideliza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.eTipoRegistro;
import com.welrilix.listeners.IOnTitleBarListener;

public class RegistroInicioActivity extends AppActivity {

	private Context _context;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_context = this;
		final eTipoRegistro tipoRegistro = eTipoRegistro.values()[this.getIntent().getIntExtra("TIPO", 0)];
		final int tipoBusqueda = this.getIntent().getIntExtra("TIPOBUSQUEDA", 0);
		final String valor = this.getIntent().getStringExtra("VALOR");
		// These values are final so the click listeners below can capture them and forward them
		// unchanged.
		final int plataforma = this.getIntent().getIntExtra("PLATAFORMA", 0);
		final String nombrePlataforma = this.getIntent().getStringExtra("PLATAFORMANOMBRE");

		setContentView(R.layout.activity_registro_inicio);

		TitleBar titleBar = (TitleBar) findViewById(R.id.registro_inicio_titlebar);
		titleBar.setListener(new IOnTitleBarListener() {

			@Override
			public void onBack() {
				finish();
			}

			@Override
			public void onMenu() {
			}
		});
		
		ImageButton nuevaEmpresa = (ImageButton) findViewById(R.id.registro_inicio_empresa);
	    nuevaEmpresa.setOnClickListener(new View.OnClickListener() {
	    	
			@Override
	        public void onClick(View view) {
				Intent i = new Intent(_context, RegistroDatosActivity.class);
				// The three listeners differ only in this "TIPO" value.
				i.putExtra("TIPO", eTipoRegistro.Empresa.getValue());
				i.putExtra("PLATAFORMA", plataforma);
				i.putExtra("PLATAFORMANOMBRE", nombrePlataforma);
				i.putExtra("TIPOBUSQUEDA", tipoBusqueda);
				i.putExtra("VALOR", valor);
				// This screen stays on the back stack; a successful sign-up later clears the whole
				// task when it opens the menu.
				startActivity(i);
	        }
			
	    });

	    ImageButton nuevoAutonomo = (ImageButton) findViewById(R.id.registro_inicio_autonomo);
	    nuevoAutonomo.setOnClickListener(new View.OnClickListener() {
	    	
			@Override
	        public void onClick(View view) {
				Intent i = new Intent(_context, RegistroDatosActivity.class);
				i.putExtra("TIPO", eTipoRegistro.Autonomo.getValue());
				i.putExtra("PLATAFORMA", plataforma);
				i.putExtra("PLATAFORMANOMBRE", nombrePlataforma);
				i.putExtra("TIPOBUSQUEDA", tipoBusqueda);
				i.putExtra("VALOR", valor);
				startActivity(i);
	        }
			
	    });

	    ImageButton nuevoParticular = (ImageButton) findViewById(R.id.registro_inicio_particular);
	    nuevoParticular.setOnClickListener(new View.OnClickListener() {
	    	
			@Override
	        public void onClick(View view) {
				Intent i = new Intent(_context, RegistroDatosActivity.class);
				i.putExtra("TIPO", eTipoRegistro.Particular.getValue());
				i.putExtra("PLATAFORMA", plataforma);
				i.putExtra("PLATAFORMANOMBRE", nombrePlataforma);
				i.putExtra("TIPOBUSQUEDA", tipoBusqueda);
				i.putExtra("VALOR", valor);
				startActivity(i);
	        }
			
	    });
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// Tracked under the same screen name, "Registro", as the data-entry screen.
		getDelegate().trackScreenView("Registro");
        getDelegate().setCurrentActivity(this);
	}
}
