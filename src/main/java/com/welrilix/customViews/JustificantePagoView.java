/*
 * A compound RelativeLayout that shows a payment receipt for one Movimiento. init inflates the
 * layout and keeps references to its subviews. setMovimiento fills the title, number, date,
 * invoice number, tax id, account name and amount, and drawListaProductos decides how much of the
 * product list to show from the space left at the bottom. getAlturaListaProductos reports the
 * product section's measured height, which stays zero until a layout pass has measured it.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrilix.adapters.ProductosListAdapter;
import com.welrilix.entidades.Movimiento;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.Helpers;

import java.text.DecimalFormat;

public class JustificantePagoView extends RelativeLayout {
	TextView _titulo;
	TextViewGravityLight _numVenta;
	TextViewGravityLight _cif;
	TextViewGravityLight _factura;
	LinearLayout _layoutFactura;
	TextViewGravityLight _fecha;
	TextViewGravityLight _cuenta;
	TextViewGravityLight _importe;
	LinearLayout _layoutProductos;
	LinearLayout _cabeceraProductos;
	View _productosSeparador;
	ListView _productosListView;
	private Movimiento _movimiento;
	Context _context;

	/**
	 * Needs a non-null movimiento with a non-null getCuenta(). The DecimalFormat here produces the
	 * amount text shown at the end.
	 */
	public void setMovimiento(Movimiento movimiento){
		_movimiento=movimiento;
		// Always one integer digit and two decimals, so 0.5 shows as "0.50".
		DecimalFormat df=new DecimalFormat("0.00");
		
		// Type 2 is titled "Factura", type 1 is titled "Factura Simplificada", and any other type
		// is titled "Nota de Venta" and hides the invoice header block. Only the default case
		// changes visibility; cases 1 and 2 leave it as it was.
		switch(_movimiento.getTipo()) {
		case 2:
			_titulo.setText("Factura");
			break;
		case 1:
			_titulo.setText("Factura Simplificada");
			break;
		default:
			_titulo.setText("Nota de Venta");
			_layoutFactura.setVisibility(GONE);
		}
		_numVenta.setText(movimiento.getNumero());

		_fecha.setText(Helpers.LocalDateString(_movimiento.getFecha()));
		// The "#" pattern prints the invoice number with no decimals and no grouping, so 57.0
		// shows as "57".
		DecimalFormat ent=new DecimalFormat("#"); 
		_factura.setText(ent.format(movimiento.getNumeroFra()));
		_cif.setText(movimiento.getCuenta().getNif());
		_cuenta.setText(movimiento.getCuenta().getNombre());
		// An amount of 12.5 shows as "12.50 €". The decimal separator follows the default locale,
		// so it may be a comma.
		_importe.setText(String.format("%s \u20ac",(df.format(movimiento.getImporte()))));
	}

	public JustificantePagoView(Context context) {
		super(context);
		init(context);
	}
	public JustificantePagoView(Context context,AttributeSet attrs){
		super(context,attrs);
		init(context);
	}
	public JustificantePagoView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		init(context);
	}
	/**
	 * Every cast assumes the inflated layout declares each id with exactly that view type.
	 */
	private void init(Context context) {
		_context=context;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_justificante_pago_view,this,true);
		_titulo=(TextView)findViewById(R.id.custom_justificante_pago_titulo);
		_numVenta=(TextViewGravityLight)findViewById(R.id.custom_justificante_pago_num_venta);
		_cif=(TextViewGravityLight)findViewById(R.id.custom_justificante_pago_cif);
		_layoutFactura=(LinearLayout)findViewById(R.id.custom_justificante_pago_layout_cabecera_factura);
		_factura=(TextViewGravityLight)findViewById(R.id.custom_justificante_pago_factura);
		_fecha=(TextViewGravityLight)findViewById(R.id.custom_justificante_pago_fecha);

		_cuenta=(TextViewGravityLight)findViewById(R.id.custom_justificante_pago_cuenta);
		_importe=(TextViewGravityLight)findViewById(R.id.custom_justificante_pago_total);
		_layoutProductos=(LinearLayout)findViewById(R.id.custom_justificante_productos_layout);
		_cabeceraProductos=(LinearLayout)findViewById(R.id.custom_justificante_productos_header);
		_productosSeparador=(View)findViewById(R.id.custom_justificante_productos_separador);

		_productosListView=(ListView)findViewById(R.id.custom_justificante_productos_listview);
	}

	public int getAlturaListaProductos() {
		return _layoutProductos.getMeasuredHeight();
	}
	/**
	 * Empty product lists, and marginBot below 120, hide the whole product section. From 120 to
	 * 149 the list is shown without its header and separator; 150 or more shows everything. For
	 * example, a marginBot of 130 gives a list with no header.
	 */
	public void drawListaProductos(Movimiento movimiento,int marginBot){
		if(movimiento.getProductos().size()>0)
		{
			if(marginBot<120){
				_layoutProductos.setVisibility(GONE);
			}
			else 
			{
				if(marginBot<150)
				{
					_cabeceraProductos.setVisibility(GONE);
					_productosSeparador.setVisibility(GONE);
				}
				ProductosListAdapter adapter=new ProductosListAdapter(_context, movimiento.getProductos());
				_productosListView.setAdapter(adapter);
			}
		}
		else
		{
			_layoutProductos.setVisibility(GONE);
		}
	}
}
