package com.selbezo.valida;

/**
 * Comprueba números de identificación fiscal españoles: N.I.F. de personas, N.I.E. de extranjeros
 * y C.I.F. de sociedades. checkNif devuelve 1 (NIF), 2 (NIE) o 3 (CIF) si el número es válido, y 0 si no.
 */
public class Validador {

    public static final int NO_VALIDO = 0;
    public static final int NIF = 1;
    public static final int NIE = 2;
    public static final int CIF = 3;

    private static final String LETRAS_NIF = "TRWAGMYFPDXBNJZSQVHLCKE";
    private static final String LETRAS_CIF = "JABCDEFGHI";

    public int checkNif(String nif) {
        if (nif == null)
            return NO_VALIDO;
        String valor = nif.trim().toUpperCase();

        if (valor.matches("\\d{8}[A-Z]"))
            return letraNif(valor.substring(0, 8)) == valor.charAt(8) ? NIF : NO_VALIDO;

        // NIE: X, Y o Z valen 0, 1 y 2 delante de los siete dígitos
        if (valor.matches("[XYZ]\\d{7}[A-Z]"))
            return letraNif("XYZ".indexOf(valor.charAt(0)) + valor.substring(1, 8)) == valor.charAt(8) ? NIE : NO_VALIDO;

        if (valor.matches("[ABCDEFGHJKLMNPQRSUVW]\\d{7}[0-9A-J]"))
            return controlCif(valor) ? CIF : NO_VALIDO;

        return NO_VALIDO;
    }

    private char letraNif(String digitos) {
        return LETRAS_NIF.charAt(Integer.parseInt(digitos) % 23);
    }

    private boolean controlCif(String cif) {
        int suma = 0;
        for (int i = 1; i <= 7; i++) {
            int digito = cif.charAt(i) - '0';
            // las posiciones impares se doblan y se suman sus cifras
            if (i % 2 == 1) {
                digito *= 2;
                digito = digito / 10 + digito % 10;
            }
            suma += digito;
        }
        int control = (10 - suma % 10) % 10;
        char tipo = cif.charAt(0);
        char ultimo = cif.charAt(8);

        // sociedades anónimas y limitadas llevan dígito; organismos y entidades extranjeras, letra
        if ("ABEH".indexOf(tipo) >= 0)
            return ultimo == (char) ('0' + control);
        if ("KPQSNW".indexOf(tipo) >= 0)
            return ultimo == LETRAS_CIF.charAt(control);
        return ultimo == (char) ('0' + control) || ultimo == LETRAS_CIF.charAt(control);
    }
}
