/*
 * Exits with status 0 when Validador.checkNif on the first argument returns a positive value, and
 * with 1 otherwise or when no argument is given.
 */
package com.selbezo.valida;

public class ValNif {

    private static final int NIF_MAL = 1;
    private static final int NIF_OK  = 0;

    public static void main(String[] args) {
        if (args.length < 1) System.exit(1);
        if (new Validador().checkNif(args[0]) > 0)
            System.exit(NIF_OK);
        else
            System.exit(NIF_MAL);
    }
}
