// Stand-in for Google's com.google.android.gms.analytics.StandardExceptionParser, because
// Google's services are not available here. It describes an exception in one short line: its class,
// its message and the thread's name.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /** Neither argument is needed to build the description; the callers pass null for the packages. */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /** For example "IOException: timeout {main}". */
    public String getDescription(String threadName, Throwable t) {
        String clase = t == null ? "null" : t.getClass().getSimpleName();
        String mensaje = t == null ? null : t.getMessage();
        StringBuilder sb = new StringBuilder(clase);
        if (mensaje != null) {
            sb.append(": ").append(mensaje);
        }
        // Unlike the real parser, no stack location is included.
        sb.append(" {").append(threadName).append('}');
        return sb.toString();
    }
}
