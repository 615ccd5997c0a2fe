package com.selbezo.valida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class ValNifTest {

    // ValNif runs as in the README: a separate java process
    private int valNif(String... args) throws Exception {
        // Uses the same JVM that runs the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] cmd = new String[args.length + 4];
        cmd[0] = java;
        cmd[1] = "-cp";
        // A relative path, so the tests must run from the project root after the classes are
        // compiled.
        cmd[2] = "target/classes";
        cmd[3] = "com.selbezo.valida.ValNif";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // inheritIO shows the child's output in the test log. waitFor returns its exit code.
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    @Test
    public void valNifSaleConCeroSoloSiElNumeroEsValido() throws Exception {
        assertEquals(0, valNif("12345678Z"));
        assertEquals(0, valNif("X1234567L"));
        assertEquals(0, valNif("B12345674"));
        assertEquals(1, valNif("12345678A"));
        assertEquals(1, valNif("B12345675"));
        // Running with no number also exits with 1.
        assertEquals(1, valNif());
    }

    @Test
    public void nifYNieCompruebanLaLetra() {
        Validador v = new Validador();
        // checkNif gives a positive value for a valid number and zero or negative otherwise.
        assertTrue(v.checkNif("00000000T") > 0);
        // Surrounding spaces and a lowercase letter are accepted.
        assertTrue(v.checkNif(" 12345678z ") > 0);
        assertTrue(v.checkNif("12345678") <= 0);
        // Y and Z count as 1 and 2 in front of the number
        assertTrue(v.checkNif("Y1234567X") > 0);
        assertTrue(v.checkNif("Z1234567R") > 0);
        assertTrue(v.checkNif("Y1234567L") <= 0);
        // A null input is rejected rather than throwing.
        assertTrue(v.checkNif(null) <= 0);
    }

    @Test
    public void cifCompruebaDigitoOLetraDeControlSegunElTipo() {
        Validador v = new Validador();
        // limited company: control digit
        assertTrue(v.checkNif("B12345674") > 0);
        assertTrue(v.checkNif("B1234567D") <= 0);
        // public body: control letter
        assertTrue(v.checkNif("P1234567D") > 0);
        assertTrue(v.checkNif("P12345674") <= 0);
        // association: either a digit or a letter is valid
        assertTrue(v.checkNif("G12345674") > 0);
        assertTrue(v.checkNif("G1234567D") > 0);
        assertTrue(v.checkNif("I12345674") <= 0);
    }
}
