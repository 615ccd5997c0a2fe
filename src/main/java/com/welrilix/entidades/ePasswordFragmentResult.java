/*
 * Three result codes, Cancel, Ok and ForgottenPassword, each holding a fixed int from 0 to 2 that
 * getValue exposes.
 */
package com.welrilix.entidades;

public enum ePasswordFragmentResult {
    Cancel( 0 ),
    Ok( 1 ),
    ForgottenPassword( 2 );

    private final int _value;

    private ePasswordFragmentResult( int value ) {
        this._value = value;
    }

    public int getValue() {
        return this._value;
    }
}
