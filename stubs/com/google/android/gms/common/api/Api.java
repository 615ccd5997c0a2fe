// Stand-in for Google's com.google.android.gms.common.api.Api, because Google's services are not
// available here. It is only a named token that GoogleApiClient.Builder.addApi accepts.
package com.google.android.gms.common.api;

public final class Api {

    private final String nombre;

    public Api(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
