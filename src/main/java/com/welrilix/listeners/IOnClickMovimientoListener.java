package com.welrilix.listeners;

import com.welrilix.entidades.Movimiento;

/**
 * MovimientosActivity sets itself on each MovimientoView and opens the tapped movement.
 */
public interface IOnClickMovimientoListener {
    void onClick(Movimiento movimiento);
}
