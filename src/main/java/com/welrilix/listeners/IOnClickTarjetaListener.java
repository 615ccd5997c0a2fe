package com.welrilix.listeners;

import com.welrilix.customViews.TarjetaView;
import com.welrilix.entidades.Tarjeta;

public interface IOnClickTarjetaListener {
    /**
     * A tap also passes the card's view; a long press passes only the card.
     */
    void onClick(Tarjeta tarjeta, TarjetaView tarjetaView);
    void onLongClick(Tarjeta tarjeta);
}
