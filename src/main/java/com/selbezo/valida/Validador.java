package com.selbezo.valida;

/**
 * Checks Spanish tax identification numbers: N.I.F. of individuals, N.I.E. of foreigners
 * and C.I.F. of companies. checkNif returns 1 (NIF), 2 (NIE) or 3 (CIF) if the number is valid, and 0 if not.
 */
public class Validador {

    public static final int NO_VALIDO = 0;
    public static final int NIF = 1;
    public static final int NIE = 2;
    public static final int CIF = 3;

    private static final String LETRAS_NIF = "TRWAGMYFPDXBNJZSQVHLCKE";
    private static final String LETRAS_CIF = "JABCDEFGHI";

    /**
     * Returns NIF, NIE or CIF only when both the format and the control character match. Any other
     * input gives NO_VALIDO, including null and empty.
     */
    public int checkNif(String nif) {
        if (nif == null)
            return NO_VALIDO;
        // Surrounding spaces and lower-case letters are accepted.
        String valor = nif.trim().toUpperCase();

        if (valor.matches("\\d{8}[A-Z]"))
            return letraNif(valor.substring(0, 8)) == valor.charAt(8) ? NIF : NO_VALIDO;

        // NIE: X, Y or Z count as 0, 1 and 2 in front of the seven digits
        if (valor.matches("[XYZ]\\d{7}[A-Z]"))
            return letraNif("XYZ".indexOf(valor.charAt(0)) + valor.substring(1, 8)) == valor.charAt(8) ? NIE : NO_VALIDO;

        if (valor.matches("[ABCDEFGHJKLMNPQRSUVW]\\d{7}[0-9A-J]"))
            return controlCif(valor) ? CIF : NO_VALIDO;

        return NO_VALIDO;
    }

    private char letraNif(String digitos) {
        // Eight digits fit in an int. For example, 12345678 % 23 = 14, which gives 'Z', so
        // "12345678Z" is a valid NIF.
        return LETRAS_NIF.charAt(Integer.parseInt(digitos) % 23);
    }

    private boolean controlCif(String cif) {
        int suma = 0;
        for (int i = 1; i <= 7; i++) {
            int digito = cif.charAt(i) - '0';
            // odd positions are doubled and their digits added together
            if (i % 2 == 1) {
                digito *= 2;
                // A doubled digit is at most 18, and its digits add up to at most 9 (18 gives 1 +
                // 8).
                digito = digito / 10 + digito % 10;
            }
            suma += digito;
        }
        // The outer % 10 turns a remainder of 0 into 0 rather than 10. A sum of 20 gives 0; a sum
        // of 23 gives 7.
        int control = (10 - suma % 10) % 10;
        char tipo = cif.charAt(0);
        char ultimo = cif.charAt(8);

        // public and private limited companies take a digit; public bodies and foreign entities, a letter
        if ("ABEH".indexOf(tipo) >= 0)
            return ultimo == (char) ('0' + control);
        if ("KPQSNW".indexOf(tipo) >= 0)
            return ultimo == LETRAS_CIF.charAt(control);
        // The other types accept either form. Control 0 is '0' or 'J', and 1 is '1' or 'A'.
        return ultimo == (char) ('0' + control) || ultimo == LETRAS_CIF.charAt(control);
    }
}
