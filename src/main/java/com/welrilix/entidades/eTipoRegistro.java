/*
 * Three registration kinds with stored int codes 0, 1 and 2, which getValue returns.
 */
package com.welrilix.entidades;

public enum eTipoRegistro {

    Empresa( 0 ),
    Autonomo( 1 ),
    Particular( 2 );

    private final int _value;

    eTipoRegistro( int value ){
        this._value = value;
    }

    public int getValue(){
        return this._value;
    }
}
