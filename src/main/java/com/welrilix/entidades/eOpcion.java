/*
 * Menu options that each carry a fixed int code, from Unknown as 0 through Fidelizar as 4, which
 * getValue returns.
 */
package com.welrilix.entidades;

public enum eOpcion {
        Unknown( 0 ),
        Movimientos( 1 ),
        Bonos( 2 ),
        Promociones( 3 ),
        Fidelizar( 4 );

        private final int _value;

        private eOpcion( int value ) {
            this._value = value;
        }

        public int getValue() {
            return this._value;
        }
}
