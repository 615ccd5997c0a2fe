/*
 * Shows and edits the signed-in user's profile on two pager tabs, with a right-side drawer menu
 * and a save button in the footer. onCreate wires the title bar, footer, pager adapter and sliding
 * tabs, removes some drawer options according to platform flags, then requests the profile with
 * the identity token and shows a loading view. responseReceived chooses its branch by request
 * path: a profile reply is parsed into a Perfil and passed to the account and contact fragments
 * held by the adapter, and an update reply shows a success dialog that closes the screen.
 * saveChanges gathers both fragments' values and posts them, and every response or connection
 * error removes the loading view.
 */
package com.welrilix.fideliza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.welrilix.adapters.PerfilTabsPagerAdapter;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.MenuOpcion;
import com.welrilix.entidades.Perfil;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSListener;
import com.welrilix.utiles.SlidingTabLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfilActivity extends AppActivity implements WSListener {
    /**
     * Handed to the pager adapter as the tab count, together with ImageIds.
     */
    private final int NUM_OF_TABS = 2;
    private Context _context;
    private TitleBar _titleBar;
    private LinearLayout _pie;
    private ImageButton _btn;
    private PerfilTabsPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    private SlidingTabLayout mTabs;
    /**
     * Tab drawables handed to PerfilTabsPagerAdapter in this order.
     */
    private int[] ImageIds= {
            R.drawable.btn_perfil_perfil,
            R.drawable.btn_contactos,
            R.drawable.btn_perfil_opciones
    };
    /**
     * Stays null until a successful profile reply is parsed in responseReceived.
     */
    private Perfil _perfil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        _context = this;

        _titleBar = (TitleBar) findViewById(R.id.perfil_title);
        // Back closes the screen; menu opens the drawer that setDrawerLayout registers later in
        // onCreate.
        _titleBar.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                finish();
            }

            @Override
            public void onMenu() {
                // OPEN MENU
                getDrawerLayout().openDrawer(Gravity.RIGHT);
            }
        });

        _pie = (LinearLayout) findViewById(R.id.perfil_pie);
        // The footer takes the identity colour, the same colour that onResume gives to the title
        // bar and the tab indicator.
        _pie.setBackgroundColor(getDelegate().getIdentidad().getColor());
        _btn = (ImageButton) findViewById(R.id.perfil_btnguardar);
        _btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChanges();
            }
        });

        // The adapter owns the account and contact fragments that responseReceived and saveChanges
        // reach through its getters.
        mPagerAdapter = new PerfilTabsPagerAdapter(getSupportFragmentManager(), ImageIds, NUM_OF_TABS, _context);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        mTabs = (SlidingTabLayout) findViewById(R.id.tabs);
        mTabs.setDistributeEvenly(true);
        mTabs.setCustomTabView(R.layout.custom_tool_tab, 0);
        // Spacing and custom tab layout are set first, and then setViewPager binds the pager.
        mTabs.setViewPager(mViewPager);

        // When the platform's invite flag equals 1, the invite entry is taken out of the
        // delegate's drawer options. contains and remove find it through MenuOpcion.equals, not by
        // identity, because this object is newly built.
        if (getDelegate().getIdentidad().getTarjeta().getPlataforma().getInvitar() == 1) {
            // Invitar Amigo
            MenuOpcion opc = new MenuOpcion(R.drawable.btn_share, "Invitar", MenuOpcion.Tags.INVITARAMIGO);
            if (getDelegate().getOptions(this).contains(opc)) {
                getDelegate().getOptions(this).remove(opc);
            }
        }
        // Same rule for the points-transfer flag; the label is built from the reward text, e.g.
        // "Enviar " followed by getTextoRecompensa().
        if (getDelegate().getIdentidad().getTarjeta().getPlataforma().getTraspasoPuntos() == 1) {
            // Traspaso de Puntos
            MenuOpcion opc = new MenuOpcion(R.drawable.btn_traspaso, String.format("Enviar %s", getDelegate().getIdentidad().getTextoRecompensa()), MenuOpcion.Tags.TRASPASOPUNTOS);
            if (getDelegate().getOptions(this).contains(opc)) {
                getDelegate().getOptions(this).remove(opc);
            }
        }
        // Registers the drawer views with AppActivity; the title bar's onMenu uses
        // getDrawerLayout.
        setDrawerLayout((DrawerLayout) findViewById(R.id.menu_drawer_layout));
        setDrawerList((ListView) findViewById(R.id.menu_right_drawer));

        try {
            // The token is URL-encoded as a query parameter. Java requires UTF-8 support, so the
            // catch below is not reached for this charset.
            String parametros = String.format("token=%s", URLEncoder.encode(getDelegate().getIdentidad().getToken(), "UTF-8"));
            new WSLauncher(_context, this).sendGet("/ficlientes/perfil", parametros, null);
            // Shown after the request is launched and removed in responseReceived's finally block
            // or in requestFinishedWithError.
            getDelegate().showLoadingView(_context);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so colour changes to the identity are applied again each time the
        // screen returns.
        getDelegate().trackScreenView("Perfil");
        getDelegate().setCurrentActivity(this);

        _titleBar.setColor(getDelegate().getIdentidad().getColor());

        // The colorizer returns the same identity colour for every tab index.
        mTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int i) {
                return getDelegate().getIdentidad().getColor();
            }
        });

    }

    @Override
    public void responseReceived(JSONObject response, String requested, Object tag) {
        try {
            // A path that matches no case does nothing, but the finally block still removes the
            // loading view.
            switch (requested) {
                case "/ficlientes/perfil":
                    // Perfil
                    try {
                        // If success is false, an Exception carrying the server message goes to
                        // the generic handler, whose OK closes the screen. A missing field or a
                        // wrong type raises JSONException instead, which is caught first because
                        // it extends Exception. That handler only dismisses the dialog, so the
                        // user stays on the screen.
                        if (response.getBoolean("success")) {
                            _perfil = new Perfil(response.getJSONObject("response"));
                            // The account fragment gets the whole profile; the contact fragment
                            // gets only its nested contact.
                            mPagerAdapter.getPerfilCuentaFragment().setPerfil(_perfil);
                            mPagerAdapter.getPerfilContactoFragment().setPerfil(_perfil.getContacto());

                        } else {
                            throw new Exception(response.getString("message"));
                        }
                    } catch (JSONException je) {
                        new AlertDialog.Builder(_context)
                                .setTitle(R.string.app_name)
                                .setMessage("Ha habido un problema con la respuesta del servidor. Por favor, inténtelo de nuevo.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                        je.printStackTrace();
                    } catch (Exception e) {
                        new AlertDialog.Builder(_context)
                                .setTitle(R.string.app_name)
                                .setMessage(e.getMessage())
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    break;

                case "/ficlientes/updateperfil":
                    // Actualizar perfil
                    try {
                        // On success the confirmation dialog's OK button closes the screen, so the
                        // user returns to the previous activity.
                        if (response.getBoolean("success")) {
                            new AlertDialog.Builder(_context)
                                    .setTitle("¡ÉXITO!")
                                    .setMessage("Datos actualizados correctamente.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();

                        } else {
                            throw new Exception(response.getString("message"));
                        }
                    } catch (JSONException je) {
                        new AlertDialog.Builder(_context)
                                .setTitle(R.string.app_name)
                                .setMessage("Ha habido un problema con la respuesta del servidor. Por favor, inténtelo de nuevo.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                        je.printStackTrace();
                    } catch (Exception e) {
                        new AlertDialog.Builder(_context)
                                .setTitle(R.string.app_name)
                                .setMessage(e.getMessage())
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    break;
            }
        } finally {
            // Runs on every outcome of the switch, both the parsed replies and the handled
            // exceptions.
            getDelegate().removeLoadingView();
        }
    }

    @Override
    public void requestFinishedWithError(String errorMessage, String requested, Object tag) {
        // A connection failure only dismisses its dialog, so the user stays on the screen and can
        // retry the save.
        getDelegate().removeLoadingView();
        new AlertDialog.Builder(_context)
                .setTitle(R.string.app_name)
                .setMessage("No se ha podido conectar con el servidor. Por favor, inténtelo de nuevo.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * The body holds three keys: Token, Cuenta and Contacto. Cuenta and Contacto come from each
     * fragment's getValues.
     */
    private void saveChanges() {
        JSONObject params = new JSONObject();
        // If a put throws, only the keys added before it remain, and the post below still goes
        // out.
        try {
            params.put("Token", getDelegate().getIdentidad().getToken());
            params.put("Cuenta", mPagerAdapter.getPerfilCuentaFragment().getValues());
            params.put("Contacto", mPagerAdapter.getPerfilContactoFragment().getValues());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The query string is empty because the token travels in the body. The reply comes back to
        // responseReceived under this path.
        new WSLauncher(_context, this).sendPost("/ficlientes/updateperfil", "", params, null);
        getDelegate().showLoadingView(_context);
    }
}
