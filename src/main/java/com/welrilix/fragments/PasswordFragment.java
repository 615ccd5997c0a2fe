/*
 * Collects a password and reports it through commitFragment; the caller then reads getResult and
 * getValue. The result starts as Cancel. It changes only through the forgotten-password link
 * (ForgottenPassword) or the validate button (Ok, with the typed text copied into the value). Back
 * calls closeFragment and leaves the result untouched. The card passed to setTarjeta is only
 * stored so the caller can read it back.
 */
package com.welrilix.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.entidades.ePasswordFragmentResult;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;

public class PasswordFragment extends Fragment {

    private IFragmentListener _listener;

    private Tarjeta _tarjeta;

    public void setListener(IFragmentListener listener) { _listener = listener; }
    public void setTarjeta(Tarjeta tarjeta) { _tarjeta = tarjeta; }
    public Tarjeta getTarjeta() { return _tarjeta; }

    /**
     * Stays Cancel when the fragment is left through back without pressing either action.
     */
    private ePasswordFragmentResult _result = ePasswordFragmentResult.Cancel;
    public ePasswordFragmentResult getResult() { return _result; }

    private EditTextGravityLight _valor;

    /**
     * Stays empty unless validate is pressed; the forgotten-password path does not copy the field.
     */
    private String _value = "";
    public String getValue() { return _value; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_password, container, false);

        _valor = (EditTextGravityLight) rootView.findViewById(R.id.password_valor);

        TitleBar title = (TitleBar) rootView.findViewById(R.id.password_titlebar);

        title.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                if (_listener != null) {
                    _listener.closeFragment(PasswordFragment.this, false);
                }
            }

            @Override
            public void onMenu() {

            }
        });

        TextViewGravityLight olvidada = (TextViewGravityLight) rootView.findViewById(R.id.password_olvidada);

        olvidada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the result is set here; the typed text is not captured.
                _result = ePasswordFragmentResult.ForgottenPassword;
                if (_listener != null) {
                    _listener.commitFragment(PasswordFragment.this);
                }
            }
        });

        ImageButton validar = (ImageButton) rootView.findViewById(R.id.password_validar);

        validar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _result = ePasswordFragmentResult.Ok;
                // The text is copied before commitFragment, so getValue already holds it when the
                // listener runs.
                _value = _valor.getText().toString();
                if (_listener != null) {
                    _listener.commitFragment(PasswordFragment.this);
                }
            }
        });

        return rootView;
    }
}
