package com.welrilix.listeners;

import com.welrilix.entidades.Promocion;

/**
 * Receives the promotion that was tapped, one Promocion per call.
 */
public interface IOnClickPromocionListener {
    void onClick(Promocion promocion);
}
