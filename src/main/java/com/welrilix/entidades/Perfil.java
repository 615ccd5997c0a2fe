/*
 * Parses a profile JSON object into an account part and a contact part, each with an address and a
 * list of profile options, and turns each option into an Android input view. Perfil reads "Cuenta"
 * and "Contacto". PerfilCuenta and PerfilContacto read their own fields and build PerfilOpcion
 * items from "Perfiles", giving them consumer type 0 and 1 respectively. Each PerfilOpcion keeps
 * the JSON object it was built from and writes its current values back into that object in
 * toString. Input views carry that JSON string as their tag, and the date picker rebuilds the
 * option from the tag, updates it and stores it back.
 */
package com.welrilix.entidades;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Perfil {

    public PerfilCuenta getCuenta() {
        return _cuenta;
    }

    public PerfilContacto getContacto() {
        return _contacto;
    }

    private PerfilCuenta _cuenta;
    private PerfilContacto _contacto;

    /**
     * Throws for a null argument. A JSONException is only printed, so a missing "Cuenta" leaves
     * both parts null, because "Contacto" is never read, while a missing "Contacto" leaves only
     * the contact null. Errors inside the nested constructors are caught there and do not reach
     * this catch.
     */
    public Perfil(JSONObject json) {
        if (json == null) {
            throw new InvalidParameterException("El parámetro Json no puede ser nulo");
        }

        try {
            _cuenta = new PerfilCuenta(json.getJSONObject("Cuenta"));
            _contacto = new PerfilContacto(json.getJSONObject("Contacto"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a non-static inner class, so it can only be created through a Perfil instance, as
     * the constructor above does.
     */
    public class PerfilCuenta {
        private int _id;
        private String _nombre;
        private String _nombreFiscal;

        public int getId() {
            return _id;
        }

        public Direccion getDireccion() {
            return _direccion;
        }

        public String getNombreFiscal() {
            return _nombreFiscal;
        }

        public String getNombre() {
            return _nombre;
        }

        public ArrayList<PerfilOpcion> getOpciones() {
            return _opciones;
        }

        private ArrayList<PerfilOpcion> _opciones;
        private Direccion _direccion;

        /**
         * Reads the fields in order and stops at the first missing required key, printing the
         * error; every field after it keeps its default of 0 or null. For example, without
         * "Direccion" both the address and the options list stay null, so getOpciones can return
         * null.
         */
        public PerfilCuenta(JSONObject jsonObject) {
            if (jsonObject == null) {
                throw new InvalidParameterException("El parámetro Json no puede ser nulo");
            }

            try {
                _id = jsonObject.getInt("Id");
                _nombre = jsonObject.getString("Nombre");
                _nombreFiscal = jsonObject.getString("NombreFiscal");
                _direccion = new Direccion(jsonObject.getJSONObject("Direccion"));
                _opciones = new ArrayList<PerfilOpcion>();

                // getJSONArray throws when "Perfiles" is absent, which goes to the catch with
                // _opciones already set to an empty list.
                JSONArray opciones = jsonObject.getJSONArray("Perfiles");

                if (opciones != null && opciones.length() > 0) {
                    for (int i = 0; i < opciones.length(); i++) {
                        // Each option gets consumer type 0, and the option's constructor writes
                        // that type into the element's own JSON object. If one element fails, the
                        // loop ends and the options added before it are kept.
                        _opciones.add(new PerfilOpcion(opciones.getJSONObject(i), 0));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same parsing scheme as PerfilCuenta and also reads the "Principal" flag; options
     * built here get consumer type 1.
     */
    public class PerfilContacto {
        public int getId() {
            return _id;
        }

        private int _id;
        private boolean _principal;

        public Direccion getDireccion() {
            return _direccion;
        }

        public String getNombre() {
            return _nombre;
        }

        public boolean getPrincipal() {
            return _principal;
        }

        private String _nombre;
        private Direccion _direccion;


        public ArrayList<PerfilOpcion> getOpciones() {
            return _opciones;
        }

        private ArrayList<PerfilOpcion> _opciones;

        public PerfilContacto(JSONObject jsonObject) {

            if (jsonObject == null) {
                throw new InvalidParameterException("El parámetro Json no puede ser nulo");
            }

            try {
                _id = jsonObject.getInt("Id");
                _nombre = jsonObject.getString("Nombre");
                // optBoolean does not throw, so a missing or non-boolean "Principal" means false
                // and parsing continues.
                _principal = jsonObject.optBoolean("Principal", false);
                _direccion = new Direccion(jsonObject.getJSONObject("Direccion"));
                _opciones = new ArrayList<PerfilOpcion>();

                JSONArray opciones = jsonObject.getJSONArray("Perfiles");

                if (opciones != null && opciones.length() > 0) {
                    for (int i = 0; i < opciones.length(); i++) {
                        _opciones.add(new PerfilOpcion(opciones.getJSONObject(i), 1));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is a static nested class, so it can be built from any JSON object, including one parsed
     * back from a view tag.
     */
    public static class PerfilOpcion {

        /**
         * Margins are in density-independent units, and the view builders multiply them by the
         * screen density: 8 at density 2.0 gives 16 pixels. The bottom margin is always 0.
         */
        private final int LEFT_MARGIN = 8;
        private final int RIGHT_MARGIN = 8;
        private final int TOP_MARGIN = 5;

        /**
         * The app singleton is fetched at construction; its identity colour tints the labels, the
         * checkboxes and the calendar button.
         */
        private AppFideliza _delegate;
        /**
         * Holds the JSON object passed in by reference. toString writes the current values into
         * it, so the caller's object changes as well.
         */
        private JSONObject _data;

        private int _id;

        public int getId() {
            return _id;
        }

        public int getIdPerfil() {
            return _idPerfil;
        }

        public int getTipoPerfilConsumidor() {
            return _tipoPerfilConsumidor;
        }

        public String getEtiqueta() {
            return _etiqueta;
        }

        public int getTipo() {
            return _tipo;
        }

        public ArrayList<String> getDefaults() {
            return _defaults;
        }

        public String getStringValue() {
            return _stringValue;
        }

        public void setStringValue(String value) {
            _stringValue = value;
        }

        public long getDateValue() {
            return _dateValue;
        }

        public void setDateValue(long value) {
            _dateValue = value;
        }

        public int getNumberValue() {
            return _numberValue;
        }

        public void setNumberValue(int value) {
            _numberValue = value;
        }

        public boolean getBooleanValue() {
            return _booleanValue;
        }

        public void setBooleanValue(boolean value) {
            _booleanValue = value;
        }

        private int _idPerfil;
        private int _tipoPerfilConsumidor;
        private String _etiqueta;
        private int _tipo;
        private ArrayList<String> _defaults;
        private String _stringValue;
        private long _dateValue;
        private int _numberValue;
        private boolean _booleanValue;

        /**
         * Uses consumer type 0.
         */
        public static ArrayList<PerfilOpcion> getDefaults(JSONArray json) {
            return getDefaults(json, 0);
        }

        /**
         * Builds one option per array element. Because the return sits in finally, the list built
         * so far is returned even when an element throws. With three elements where the second is
         * not an object, a list of one option comes back.
         */
        public static ArrayList<PerfilOpcion> getDefaults(JSONArray json, int tipoPerfilConsumidor) {
            if(json == null) {
                throw new InvalidParameterException("El parámetro array no puede ser nulo");
            }

            ArrayList<PerfilOpcion> opciones = new ArrayList<PerfilOpcion>();

            try {
                for (int i = 0; i < json.length(); i++) {
                    opciones.add(new PerfilOpcion(json.getJSONObject(i), tipoPerfilConsumidor));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                return opciones;
            }
        }

        /**
         * Writes the given consumer type into the JSON before reading it, so the stored object,
         * and every later toString output, carries that type. Missing keys fall back to 0, false
         * or an empty string. "predeterminados" is split on the pipe character, so "S|M|L" yields
         * three choices.
         */
        public PerfilOpcion(JSONObject json, int tipoPerfilConsumidor) throws JSONException {
            if(json == null) {
                throw new InvalidParameterException("El parámetro Json no puede ser nulo");
            }

            json.put("tipoperfilconsumidor", tipoPerfilConsumidor);

            _delegate = AppFideliza.getInstance();
            _data = json;
            _id = json.optInt("id", 0);
            _idPerfil = json.optInt("idperfil", 0);
            _tipoPerfilConsumidor = json.optInt("tipoperfilconsumidor");
            _etiqueta = json.optString("nombre", "");
            _tipo = json.optInt("tipo", 0);
            _defaults = Helpers.arrayStringToArrayList(json.optString("predeterminados", "").split("\\|"));
            _stringValue = json.optString("valorstring");
            _dateValue = json.optLong("valordatetime", 0);
            _numberValue = json.optInt("valornumero", 0);
            _booleanValue = json.optBoolean("valorboolean", false);
        }

        /**
         * Reads the same keys without changing the JSON, so the consumer type already present in
         * the object is kept. The date picker uses this constructor to rebuild an option from a
         * view tag, where the type was written earlier.
         */
        public PerfilOpcion(JSONObject json) {
            if(json == null) {
                throw new InvalidParameterException("El parámetro Json no puede ser nulo");
            }

            _delegate = AppFideliza.getInstance();
            _data = json;
            _id = json.optInt("id", 0);
            _idPerfil = json.optInt("idperfil", 0);
            _tipoPerfilConsumidor = json.optInt("tipoperfilconsumidor");
            _etiqueta = json.optString("nombre", "");
            _tipo = json.optInt("tipo", 0);
            _defaults = Helpers.arrayStringToArrayList(json.optString("predeterminados", "").split("\\|"));
            _stringValue = json.optString("valorstring");
            _dateValue = json.optLong("valordatetime", 0);
            _numberValue = json.optInt("valornumero", 0);
            _booleanValue = json.optBoolean("valorboolean", false);
        }

        /**
         * Copies the four current values into the stored JSON and returns it serialized, so
         * changes made through the setters appear in the output. A JSONException from put is
         * ignored and the string is still returned.
         */
        public String toString() {
            try {
                _data.put("valorstring", _stringValue);
                _data.put("valordatetime", _dateValue);
                _data.put("valornumero", _numberValue);
                _data.put("valorboolean", _booleanValue);
            } catch (JSONException e) { }

            return _data.toString();
        }

        /**
         * Builds a label that fills the width with weight 1, uses density-scaled margins, and
         * shows the option name as 25sp text in the identity colour. Both arguments must be
         * non-null.
         */
        public View getEtiquetaView(Context context, LinearLayout layout) {

            if (context == null) {
                throw new InvalidParameterException("El parámetro context no puede ser nulo.");
            }

            if (layout == null) {
                throw new InvalidParameterException("El parámetro layout no puede ser nulo.");
            }

            float scale = context.getResources().getDisplayMetrics().density;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            layoutParams.setMargins((int) (LEFT_MARGIN * scale), (int) (TOP_MARGIN * scale), (int) (RIGHT_MARGIN * scale), 0);

            TextViewGravityLight view = new TextViewGravityLight(context, null);
            view.setLayoutParams(layoutParams);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            view.setTextColor(_delegate.getIdentidad().getColor());
            view.setText(getEtiqueta());

            return view;
        }

        /**
         * Chooses the input by option type: 0 gives a checkbox, 2 a date row and 3 a numeric
         * field. Any other type, 1 included, becomes a spinner when the option has default values
         * and a single-line text field otherwise.
         */
        public View getInputView(final Context context, LinearLayout layout) {
            int type = getTipo();

            switch (type) {
                case 0:
                    // bool
                    return getInputBooleanView(context, layout);
                case 2:
                    // datetime
                    return getInputDateView(context, layout);
                case 3:
                    // numeric
                    return getInputNumberView(context, layout);
                default:

                    if (getDefaults().size() > 0) {
                        return getInputSelectorView(context, layout);
                    } else {
                        // text
                        return getInputTextView(context, layout);
                    }
            }
        }

        private View getInputTextView(Context context, LinearLayout layout) {
            if (context == null) {
                throw new InvalidParameterException("El parámetro context no puede ser nulo.");
            }

            if (layout == null) {
                throw new InvalidParameterException("El parámetro layout no puede ser nulo.");
            }

            float scale = context.getResources().getDisplayMetrics().density;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            layoutParams.setMargins((int) (LEFT_MARGIN * scale), (int) (TOP_MARGIN * scale), (int) (RIGHT_MARGIN * scale), 0);

            EditTextGravityLight edittext = new EditTextGravityLight(context, null);
            edittext.setLayoutParams(layoutParams);
            edittext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            edittext.setTextColor(Color.BLACK);
            edittext.setSingleLine(true);
            edittext.setInputType(InputType.TYPE_CLASS_TEXT);
            edittext.setText(getStringValue());
            // The tag holds the option's JSON as it was when the view was built; text typed later
            // is not written back into it here.
            edittext.setTag(this.toString());

            return edittext;
        }

        private View getInputSelectorView(final Context context, LinearLayout layout) {
            if (context == null) {
                throw new InvalidParameterException("El parámetro context no puede ser nulo.");
            }

            if (layout == null) {
                throw new InvalidParameterException("El parámetro layout no puede ser nulo.");
            }

            float scale = context.getResources().getDisplayMetrics().density;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            layoutParams.setMargins((int) (LEFT_MARGIN * scale), (int) (TOP_MARGIN * scale), (int) (RIGHT_MARGIN * scale), 0);

            // The spinner lists the default values in their split order, using the app's custom
            // item layout.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.custom_spinner_item, getDefaults());

            Spinner spinner = new Spinner(context);

            spinner.setLayoutParams(layoutParams);
            spinner.setAdapter(dataAdapter);
            spinner.setTag(this.toString());

            // Selects the entry equal to the stored string; getPosition returns -1 when no entry
            // matches.
            int spinnerPosition = dataAdapter.getPosition(getStringValue());
            spinner.setSelection(spinnerPosition);

            return spinner;
        }

        /**
         * Builds a checkbox labelled with the option name, tinted with the identity colour and
         * checked according to the stored boolean value.
         */
        private View getInputBooleanView(Context context, LinearLayout layout) {
            if (context == null) {
                throw new InvalidParameterException("El parámetro context no puede ser nulo.");
            }

            if (layout == null) {
                throw new InvalidParameterException("El parámetro layout no puede ser nulo.");
            }

            float scale = context.getResources().getDisplayMetrics().density;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            layoutParams.setMargins((int) (LEFT_MARGIN * scale), (int) (TOP_MARGIN * scale), (int) (RIGHT_MARGIN * scale), 0);

            CheckBox checkBox = new CheckBox(context);

            checkBox.setLayoutParams(layoutParams);
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            checkBox.setTextColor(_delegate.getIdentidad().getColor());
            checkBox.setText(getEtiqueta());
            checkBox.setChecked(getBooleanValue());
            checkBox.setTag(this.toString());

            return checkBox;
        }

        private View getInputNumberView(Context context, LinearLayout layout) {
            if (context == null) {
                throw new InvalidParameterException("El parámetro context no puede ser nulo.");
            }

            if (layout == null) {
                throw new InvalidParameterException("El parámetro layout no puede ser nulo.");
            }

            float scale = context.getResources().getDisplayMetrics().density;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            layoutParams.setMargins((int) (LEFT_MARGIN * scale), (int) (TOP_MARGIN * scale), (int) (RIGHT_MARGIN * scale), 0);

            EditTextGravityLight editText = new EditTextGravityLight(context, null);
            editText.setLayoutParams(layoutParams);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            editText.setTextColor(Color.BLACK);
            editText.setSingleLine(true);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The number is shown as text, so a missing "valornumero" appears as 0. The input type
            // asks for a numeric keyboard.
            editText.setText(String.valueOf(this.getNumberValue()));
            editText.setTag(this.toString());

            return editText;
        }

        /**
         * Builds a horizontal row that holds a date text field and a calendar button. The row, not
         * the text field, carries the option JSON as its tag, and picking a date rewrites that
         * tag.
         */
        private View getInputDateView(final Context context, LinearLayout layout) {
            if (context == null) {
                throw new InvalidParameterException("El parámetro context no puede ser nulo.");
            }

            if (layout == null) {
                throw new InvalidParameterException("El parámetro layout no puede ser nulo.");
            }

            // Density comes from Helpers here, while the other builders read the display metrics
            // directly.
            float scale = Helpers.getScreenDensity(context);

            int left_margin = (int) (LEFT_MARGIN * scale);
            int top_margin = (int) (TOP_MARGIN * scale);

            LinearLayout.LayoutParams cLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);

            cLayoutParams.setMargins(left_margin, top_margin, left_margin, 0);

            final LinearLayout fila = new LinearLayout(context);
            fila.setLayoutParams(cLayoutParams);
            fila.setOrientation(LinearLayout.HORIZONTAL);
            fila.setTag(this.toString());

            // This is always 0, so the input and the button get no left or top margin, only a
            // right margin of TOP_MARGIN scaled: 5 at density 2.0 gives 10 pixels.
            int padding = (int) (0 * scale);

            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inputParams.setMargins(padding, padding, top_margin, 0);

            final EditTextGravityLight input = new EditTextGravityLight(context, null);
            input.setLayoutParams(inputParams);
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            input.setTextColor(Color.BLACK);
            input.setSingleLine(true);
            input.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
            input.setText(Helpers.LocalDateString(getDateValue()));

            // The button is a square of 32 density-independent units, 96 pixels at density 3.0.
            // Its background is the calendar drawable, tinted with the identity colour.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) (32 * scale), (int) (32 * scale));
            buttonParams.setMargins(padding, padding, top_margin, 0);
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_calendar);
            drawable.setColorFilter(_delegate.getIdentidad().getColor(), PorterDuff.Mode.SRC_ATOP);
            ImageButton button = new ImageButton(context);
            button.setLayoutParams(buttonParams);
            button.setBackground(drawable);
            button.setColorFilter(_delegate.getIdentidad().getColor(), PorterDuff.Mode.SRC_ATOP);
            button.setScaleType(ImageView.ScaleType.FIT_XY);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens on today's date, whatever value is stored.
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // Only the year, month and day are replaced, so the hour, minute,
                            // second and millisecond of the moment of picking stay in the stored
                            // milliseconds.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DATE, dayOfMonth);

                            try {
                                // Rebuilds the option from the row tag, sets the new date and
                                // writes the JSON back, so the tag holds the latest pick across
                                // repeated changes. If parsing fails, the tag stays as it was.
                                PerfilOpcion opt = new PerfilOpcion(new JSONObject(fila.getTag().toString()));
                                opt.setDateValue(calendar.getTimeInMillis());
                                fila.setTag(opt.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.v("Valor Fecha", fila.getTag().toString());

                            // Calendar months are zero-based, so the month is shifted by one: day
                            // 5 of month index 2 is shown as 5-3 followed by the year, with no
                            // zero padding.
                            input.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                        }
                    }, mYear, mMonth, mDay);

                    datePickerDialog.show();
                }
            });

            // The input is added before the button, so the button sits to the right of the text
            // field.
            fila.addView(input);
            fila.addView(button);

            return fila;
        }
    }
}
