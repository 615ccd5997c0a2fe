package com.welrilix.listeners;

import com.welrilix.entidades.eOpcion;

/**
 * Receives the menu option that was tapped, as an eOpcion.
 */
public interface IOnClickMenuListener {
    void onClick(eOpcion opcion);
}
