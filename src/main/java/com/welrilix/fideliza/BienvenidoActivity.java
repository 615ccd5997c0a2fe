package com.welrilix.fideliza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welrilix.customViews.ButtonGravityLight;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

/**
 * Welcome screen shown when no card is stored: it leads either to adding the first card or to
 * registering a new customer on the app's own platform.
 */
public class BienvenidoActivity extends AppCompatActivity {

    private Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bienvenido);

        // Kept because inside the click listeners "this" is the listener, not the activity.
        _context = this;

        ButtonGravityLight agregar = (ButtonGravityLight) findViewById(R.id.bienvenido_agregar);
        agregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // HAYTARJETAS false makes AgregarTarjetaActivity open the card list after the
                // first card is saved, instead of just closing.
                Intent i = new Intent(_context, AgregarTarjetaActivity.class);
                // Without this extra, AgregarTarjetaActivity may behave as if cards were already
                // stored.
                i.putExtra("HAYTARJETAS", false);
                startActivity(i);
            }
        });

        ButtonGravityLight registro = (ButtonGravityLight) findViewById(R.id.bienvenido_registro);
        registro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new registration has no searched value: TIPOBUSQUEDA 0 with an empty VALOR
                // leaves the form fields empty.
                Intent i = new Intent(_context, RegistroInicioActivity.class);
                // The registration form gets the id and name of the app's own subscription, both
                // read through Helpers.
                i.putExtra("PLATAFORMA", Helpers.GetIdSuscripcion(_context));
                i.putExtra("PLATAFORMANOMBRE", Helpers.GetNombreSuscripcion(_context));
                i.putExtra("TIPOBUSQUEDA", 0);
                i.putExtra("VALOR", "");
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracked in onResume, so every return to this screen counts as a view.
        AppFideliza.getInstance().trackScreenView("Bienvenido");
    }
}
