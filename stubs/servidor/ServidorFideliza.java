/*
 * ServidorFideliza: stand-in for the loyalty web service the app calls (WSLauncher), used by the
 * tests and for running the app locally. It is not the real server: it listens on 127.0.0.1, keeps its
 * state in memory and seeds it at startup from stubs/servidor/datos.json (path relative to the
 * project directory). Every response is computed from that state and the request: points really
 * move, tickets and transfers add movements, updateperfil changes what perfil returns and
 * newperfil creates cards that validar accepts.
 *
 * It only uses the JDK (com.sun.net.httpserver, javax.crypto) and org.json in its classic API (the
 * Android one, which at run time comes from the android-all jar).
 *
 * Responses: always HTTP 200 with JSON {"success": true, "response": ...} or
 * {"success": false, "code": N, "message": "..."}. Own codes:
 *   1000 invalid request           1001 wrong credentials          1002 old credentials (+ "data")
 *   1003 unknown token             1004 unknown sale               1005 expired ticket
 *   1006 ticket already claimed    1007 platform without tickets   1010 unknown platform
 *   1011 N.I.F. already registered 1012 unusable e-mail            1013 missing name or N.I.F.
 *   1020/1021 card search          1030-1035 transfers             1040 unknown movement
 *   1050 unknown voucher           1060 logo not available         404 unknown path or method
 *   1999 internal error
 *
 * Dates: in datos.json they are days relative to startup (-10 = ten days ago); in the responses,
 * milliseconds since 1970, which is what Movimiento.Fecha, Bono.Caducidad and Promocion.Vigencia read.
 *
 * Standalone startup (from the project root):
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *        stubs/servidor/ServidorFideliza.java
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the app's HTTP calls from mutable JSON state: the constructor loads the seed data and
 * turns its relative days into dates, iniciar binds the port and routes requests to atender, and
 * detener stops it. atender parses the query and body, logs the call and runs despachar under the
 * instance lock, so handlers never overlap. A thrown Fallo gives its own code, a JSONException or
 * IllegalArgumentException (number parsing included) gives 1000, and other exceptions give 1999.
 * Tokens in sesiones map to the same card objects held in tarjetas, so balance, profile and device
 * changes from one call show in later calls.
 */
public class ServidorFideliza {

    private static final String DATOS = "stubs/servidor/datos.json";
    private static final String LOGO = "stubs/servidor/logo.png";
    private static final String RECURSOS = "src/main/res/values/strings.xml";
    /** The same initialization vector as com.welrilix.utiles.RijndaelCrypt. */
    private static final byte[] IV = "_Nam_quis_nulla.".getBytes(StandardCharsets.UTF_8);
    private static final long DIA = 24L * 60 * 60 * 1000;

    private final int puerto;
    private HttpServer servidor;

    private JSONArray plataformas, tarjetas, ventas, movimientos, bonos, promociones, asociados, sectores;
    private JSONObject opcionesPerfil;
    private String logoBase64;
    private int ultimoMovimiento;
    /** session token -> card (the state object). */
    private final Map<String, JSONObject> sesiones = new HashMap<>();
    private final SecureRandom azar = new SecureRandom();
    /** The calls received, in order ("POST /pushdevices/anular"...). */
    private final List<String> llamadas = new ArrayList<>();

    /** Business error: answered with success false and this code and message (and "data" if any). */
    private static class Fallo extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int codigo;
        final String data;

        Fallo(int codigo, String mensaje) { this(codigo, mensaje, null); }

        Fallo(int codigo, String mensaje, String data) {
            super(mensaje);
            this.codigo = codigo;
            this.data = data;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Startup and shutdown
    // ------------------------------------------------------------------------------------------

    /** Loads datos.json: every instance starts with the initial state. */
    public ServidorFideliza(int puerto) {
        this.puerto = puerto;
        try {
            cargar();
        } catch (IOException e) {
            throw new UncheckedIOException("No se han podido leer los datos de " + DATOS, e);
        } catch (JSONException e) {
            throw new IllegalStateException("El fichero " + DATOS + " no es válido: " + e.getMessage(), e);
        }
    }

    /** Listens on 127.0.0.1:puerto. */
    public void iniciar() {
        try {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("No se puede escuchar en 127.0.0.1:" + puerto, e);
        }
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /** Stops immediately and releases the port. */
    public void detener() {
        if (servidor != null) {
            servidor.stop(0);
            servidor = null;
        }
    }

    public static void main(String[] args) {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : puertoDeLaApp();
        new ServidorFideliza(puerto).iniciar();
        System.out.println("Servidor Fideliza (sustituto de pruebas) en http://127.0.0.1:" + puerto);
    }

    /** Test hook: the calls that have arrived, as "METHOD /path". */
    public synchronized List<String> llamadas() {
        return new ArrayList<>(llamadas);
    }

    /** The port of the app's base URL (resource url_servicio in strings.xml). */
    public static int puertoDeLaApp() {
        int p = URI.create(leerRecurso("url_servicio").trim()).getPort();
        return p > 0 ? p : 80;
    }

    /** Decrypts a "data" from 1002 or newperfil: suscripcion$DATA$usuario$DATA$pwd$DATA$tarjeta. */
    public static String descifrar(String data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(claveAes(), "AES"), new IvParameterSpec(IV));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    private static String cifrar(String texto) throws Exception {
        // The JDK's PKCS5Padding is the same padding as PKCS7 for 16-byte blocks.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(claveAes(), "AES"), new IvParameterSpec(IV));
        return Base64.getEncoder().encodeToString(c.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] claveAes() {
        return leerRecurso("Rijndael_key").getBytes(StandardCharsets.UTF_8);
    }

    /** Reads a <string name="..."> from the app's resources. */
    private static String leerRecurso(String nombre) {
        try {
            String xml = new String(Files.readAllBytes(Paths.get(RECURSOS)), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string\\s+name=\"" + Pattern.quote(nombre) + "\"[^>]*>(.*?)</string>", Pattern.DOTALL).matcher(xml);
            if (!m.find()) throw new IllegalStateException("No está el recurso " + nombre + " en " + RECURSOS);
            return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        } catch (IOException e) {
            throw new UncheckedIOException("No se puede leer " + RECURSOS, e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Initial state
    // ------------------------------------------------------------------------------------------

    private void cargar() throws IOException, JSONException {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get(DATOS)), StandardCharsets.UTF_8));
        plataformas = d.getJSONArray("plataformas");
        tarjetas = d.getJSONArray("tarjetas");
        ventas = d.getJSONArray("ventas");
        bonos = d.getJSONArray("bonos");
        promociones = d.getJSONArray("promociones");
        asociados = d.getJSONArray("asociados");
        sectores = d.getJSONArray("sectores");
        opcionesPerfil = d.getJSONObject("opcionesPerfil");
        opcionesPerfil.remove("_tipos");
        movimientos = new JSONArray();

        long ahora = System.currentTimeMillis();
        for (JSONObject b : lista(bonos)) b.put("Caducidad", ahora + b.getInt("Caducidad") * DIA);
        for (JSONObject p : lista(promociones)) p.put("Vigencia", ahora + p.getInt("Vigencia") * DIA);
        for (JSONObject t : lista(tarjetas)) t.put("Perfil", perfilInicial(t));

        // Seeded movements that are not sales (invitations, donations...).
        for (JSONObject s : lista(d.getJSONArray("movimientos"))) {
            JSONObject m = movimiento(tarjetaPorNumero(s.getString("Tarjeta")), ahora + s.getInt("Fecha") * DIA,
                    s.getDouble("Puntos"), s.getString("Descripcion"));
            m.put("TipoTransaccion", s.getInt("TipoTransaccion"));
            transaccion(m, s.getString("Transaccion"), s.getString("Promocion"), s.getDouble("Puntos"));
        }
        // Already claimed sales: their movement is created just as when claiming, without adding points
        // (the seeded balance already includes them).
        for (JSONObject v : lista(ventas)) {
            JSONObject f = v.optJSONObject("Fidelizada");
            if (f != null) otorgarVenta(v, tarjetaPorNumero(f.getString("Tarjeta")), ahora + f.getInt("Fecha") * DIA, false);
        }

        try {
            logoBase64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(LOGO)));
        } catch (IOException e) {
            logoBase64 = null;
        }
    }

    /**
     * Perfil {Cuenta, Contacto} as entidades.Perfil reads it, built from the holder's data. The
     * contact is the account's main one unless the card says "ContactoPrincipal": false.
     */
    private JSONObject perfilInicial(JSONObject t) throws JSONException {
        JSONObject cuenta = new JSONObject().put("Id", t.getInt("Id")).put("Nombre", t.getString("Nombre"))
                .put("NombreFiscal", t.getString("Nombre")).put("Direccion", direccion(t, 1))
                .put("Perfiles", opciones("Cuenta"));
        JSONObject contacto = new JSONObject().put("Id", t.getInt("Id")).put("Nombre", t.getString("Nombre"))
                .put("Principal", t.optBoolean("ContactoPrincipal", true)).put("Direccion", direccion(t, 2)).put("Perfiles", opciones("Contacto"));
        return new JSONObject().put("Cuenta", cuenta).put("Contacto", contacto);
    }

    private JSONObject direccion(JSONObject t, int n) throws JSONException {
        return new JSONObject().put("Id", t.getInt("Id") * 10 + n).put("Calle", t.optString("Calle"))
                .put("Ciudad", t.optString("Ciudad")).put("Provincia", t.optString("Provincia"))
                .put("CodigoPostal", t.optString("CodigoPostal"))
                .put("Telefonos", new JSONArray().put(new JSONObject().put("Numero", t.optString("Telefono")).put("EsPrincipal", true)))
                .put("Emails", new JSONArray().put(new JSONObject().put("Cuenta", t.optString("Email")).put("EsPrincipal", true)));
    }

    /** Copy of a group's profile options (lowercase keys of Perfil.PerfilOpcion). */
    private JSONArray opciones(String grupo) throws JSONException {
        return new JSONArray(opcionesPerfil.getJSONArray(grupo).toString());
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    private void atender(HttpExchange ex) throws IOException {
        JSONObject respuesta;
        try {
            String ruta = ex.getRequestURI().getPath();
            Map<String, String> q = parametros(ex.getRequestURI().getRawQuery());
            String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                llamadas.add(ex.getRequestMethod() + " " + ruta);
                respuesta = despachar(ex.getRequestMethod() + " " + ruta, q, cuerpo);
            }
        } catch (Fallo f) {
            respuesta = error(f.codigo, f.getMessage(), f.data);
        } catch (JSONException | IllegalArgumentException e) {
            respuesta = error(1000, "Petición no válida: " + e.getMessage(), null);
        } catch (Exception e) {
            respuesta = error(1999, "Error interno del servidor: " + e, null);
        }
        byte[] bytes = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject despachar(String llamada, Map<String, String> q, String cuerpo) throws Exception {
        switch (llamada) {
            case "GET /fitarjetas/validar": return validar(q);
            case "GET /fiplataformas/logo": return logo(q);
            case "GET /fitarjetas/gettarjeta": return getTarjeta(q);
            case "GET /fitarjetas/gettarjetasong": return getTarjetasOng(q);
            case "POST /fitarjetas/traspasopuntos": return traspasoPuntos(json(cuerpo));
            case "POST /fimovimientos/fidelizar": return fidelizar(q);
            case "POST /fimovimientos/fidelizarnuevaventa": return fidelizarNuevaVenta(json(cuerpo));
            case "GET /fimovimientos/movimientos": return ok(movimientosDe(sesion(q.get("token"))));
            case "GET /fimovimientos/justificante": return justificante(q);
            case "GET /fibonos/bonos": return ok(deTarjeta(bonos, sesion(q.get("token"))));
            case "GET /fibonos/bono": return bono(q);
            case "GET /fiplataformas/promociones": return ok(dePlataforma(promociones, sesion(q.get("token"))));
            case "GET /ficomercio/asociados": return ok(dePlataforma(asociados, sesion(q.get("token"))));
            case "GET /ficlientes/perfil": return ok(sesion(q.get("token")).getJSONObject("Perfil"));
            case "POST /ficlientes/updateperfil": return updatePerfil(json(cuerpo));
            case "GET /ficlientes/sectoresperfilestodos": return sectoresPerfiles(q);
            case "POST /ficlientes/newperfil": return newPerfil(q, json(cuerpo));
            case "POST /pushdevices/registrar": return registrarDispositivo(json(cuerpo));
            case "POST /pushdevices/anular": return anularDispositivo(json(cuerpo));
        }
        throw new Fallo(404, "Servicio desconocido: " + llamada);
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null || query.isEmpty()) return m;
        for (String par : query.split("&")) {
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JSONObject json(String cuerpo) throws JSONException {
        return cuerpo == null || cuerpo.trim().isEmpty() ? new JSONObject() : new JSONObject(cuerpo);
    }

    private static JSONObject ok(Object respuesta) throws JSONException {
        return new JSONObject().put("success", true).put("response", respuesta);
    }

    private static JSONObject error(int codigo, String mensaje, String data) {
        try {
            JSONObject r = new JSONObject().put("success", false).put("code", codigo).put("message", mensaje);
            return data == null ? r : r.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // State queries
    // ------------------------------------------------------------------------------------------

    private static List<JSONObject> lista(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    private static JSONObject buscar(JSONArray a, Predicate<JSONObject> condicion) {
        for (JSONObject o : lista(a)) if (condicion.test(o)) return o;
        return null;
    }

    private static JSONArray filtrar(JSONArray a, Predicate<JSONObject> condicion) {
        JSONArray r = new JSONArray();
        for (JSONObject o : lista(a)) if (condicion.test(o)) r.put(o);
        return r;
    }

    private static JSONArray dePlataforma(JSONArray a, JSONObject tarjeta) {
        return filtrar(a, o -> o.optInt("Plataforma") == tarjeta.optInt("Plataforma"));
    }

    private static JSONArray deTarjeta(JSONArray a, JSONObject tarjeta) {
        return filtrar(a, o -> o.optString("Tarjeta").equals(numero(tarjeta)));
    }

    private static String numero(JSONObject tarjeta) {
        return tarjeta.optString("Numero");
    }

    /** The card of a token issued by validar (or newperfil). */
    private JSONObject sesion(String token) {
        JSONObject t = token == null ? null : sesiones.get(token.trim());
        if (t == null) throw new Fallo(1003, "La sesión no es válida o ha caducado. Vuelva a validar la tarjeta.");
        return t;
    }

    private JSONObject plataforma(JSONObject tarjeta) {
        return buscar(plataformas, p -> p.optInt("Id") == tarjeta.optInt("Plataforma"));
    }

    /** By its subscription ("cafesol") or by its id. */
    private JSONObject plataformaPorSuscripcion(String suscripcion) {
        String s = suscripcion == null ? "" : suscripcion.trim();
        JSONObject p = buscar(plataformas, x -> x.optString("Suscripcion").equalsIgnoreCase(s) || String.valueOf(x.optInt("Id")).equals(s));
        if (p == null) throw new Fallo(1010, "La plataforma indicada no existe.");
        return p;
    }

    private JSONObject tarjetaPorNumero(String numero) {
        JSONObject t = buscar(tarjetas, x -> x.optString("Numero").equals(numero));
        if (t == null) throw new IllegalStateException("datos.json nombra una tarjeta que no existe: " + numero);
        return t;
    }

    // ------------------------------------------------------------------------------------------
    // Cards and sessions
    // ------------------------------------------------------------------------------------------

    /** suscripcion, usuario, password, tarjeta (ActionValidarTarjetaState.getParamsString). */
    private JSONObject validar(Map<String, String> q) throws Exception {
        JSONObject p = plataformaPorSuscripcion(q.get("suscripcion"));
        String usuario = q.getOrDefault("usuario", ""), pwd = q.getOrDefault("password", "");
        JSONObject t = buscar(tarjetas, x -> x.optInt("Plataforma") == p.optInt("Id")
                && x.optString("Numero").equals(q.getOrDefault("tarjeta", "").trim()));
        if (t != null && t.optString("Usuario").equalsIgnoreCase(usuario.trim())) {
            if (pwd.equals(t.optString("Password"))) return nuevaSesion(t);
            if (!t.optString("PasswordAnterior").isEmpty() && pwd.equals(t.optString("PasswordAnterior"))) {
                throw new Fallo(1002, "Las credenciales de la tarjeta han cambiado.", credencialesCifradas(p, t));
            }
        }
        throw new Fallo(1001, "La tarjeta, el usuario o la contraseña no son correctos.");
    }

    /** Opens a session and answers what ActionValidarTarjetaResponse reads. */
    private JSONObject nuevaSesion(JSONObject t) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        sesiones.put(token, t);
        JSONObject p = plataforma(t);
        JSONObject plat = new JSONObject();
        for (String k : new String[]{"Id", "Nombre", "Suscripcion", "Color", "PermiteFidelizar", "PlazoFidelizar", "PermiteInvitar",
                "PermiteTraspasos", "RecompensaAnfitrion", "RecompensaInvitado", "URLAltaClientes"}) {
            plat.put(k, p.get(k));
        }
        return ok(new JSONObject().put("Token", token).put("Id", t.getInt("Id")).put("Usuario", t.getString("Usuario"))
                .put("Nombre", t.getString("Nombre")).put("TextoRecompensa", p.optString("TextoRecompensa", "Puntos"))
                .put("Puntos", t.getDouble("Puntos"))
                .put("CodigoReferencia", p.getString("Suscripcion").toUpperCase() + t.getInt("Id"))
                .put("Plataforma", plat).put("Asociados", dePlataforma(asociados, t)));
    }

    /** What ActionValidarTarjetaResponse.createStateFromData decrypts. */
    private static String credencialesCifradas(JSONObject p, JSONObject t) throws Exception {
        return cifrar(p.getString("Suscripcion") + "$DATA$" + t.getString("Usuario") + "$DATA$"
                + t.getString("Password") + "$DATA$" + t.getString("Numero"));
    }

    /** suscripcion = platform id; the logo is the PNG in stubs/ in Base64. */
    private JSONObject logo(Map<String, String> q) throws JSONException {
        plataformaPorSuscripcion(q.get("suscripcion"));
        if (logoBase64 == null) throw new Fallo(1060, "El logo de la plataforma no está disponible.");
        return ok(logoBase64);
    }

    /** tipobusqueda: 0 card number, 1 phone, 2 N.I.F., 3 e-mail; only within the token's platform. */
    private JSONObject getTarjeta(Map<String, String> q) throws JSONException {
        JSONObject yo = sesion(q.get("token"));
        String valor = q.getOrDefault("valor", "").trim();
        String tipo = q.getOrDefault("tipobusqueda", "0").trim();
        Predicate<JSONObject> coincide;
        switch (tipo) {
            case "0": coincide = t -> numero(t).equals(valor); break;
            case "1": coincide = t -> !telefono(valor).isEmpty() && telefono(t.optString("Telefono")).equals(telefono(valor)); break;
            case "2": coincide = t -> t.optString("Nif").equalsIgnoreCase(valor); break;
            case "3": coincide = t -> t.optString("Email").equalsIgnoreCase(valor); break;
            default: throw new Fallo(1021, "Tipo de búsqueda no válido: " + tipo);
        }
        JSONArray r = new JSONArray();
        for (JSONObject t : lista(dePlataforma(tarjetas, yo))) {
            if (coincide.test(t)) r.put(new JSONObject().put("Nombre", t.getString("Nombre")).put("Numero", numero(t)));
        }
        if (r.length() == 0) throw new Fallo(1020, "No se ha encontrado ninguna tarjeta con ese dato.");
        return ok(r);
    }

    /** The last nine digits: "+34 600 111 222" and "600111222" are the same phone number. */
    private static String telefono(String s) {
        String d = s.replaceAll("\\D", "");
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    private JSONObject getTarjetasOng(Map<String, String> q) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject t : lista(dePlataforma(tarjetas, sesion(q.get("token"))))) {
            if (t.optBoolean("ONG")) r.put(new JSONObject().put("Nombre", t.getString("Nombre")).put("Tarjeta", numero(t)));
        }
        return ok(r);
    }

    // ------------------------------------------------------------------------------------------
    // Point movements
    // ------------------------------------------------------------------------------------------

    /**
     * A card movement with the keys of entidades.Movimiento. TipoTransaccion: 0 sale,
     * 3 transfer sent, 4 transfer received, 5 invitation. Tipo: 0 sales note, 1 simplified
     * invoice, 2 invoice. Lineas: {Descripcion, Cantidad, Precio (line total)}.
     */
    private JSONObject movimiento(JSONObject t, long fecha, double puntos, String descripcion) throws JSONException {
        JSONObject cuenta = t.getJSONObject("Perfil").getJSONObject("Cuenta");
        JSONObject m = new JSONObject().put("Id", ++ultimoMovimiento).put("Tipo", 0).put("TipoTransaccion", 0)
                .put("Fecha", fecha).put("Numero", String.valueOf(ultimoMovimiento)).put("NumeroFactura", 0).put("Serie", "")
                .put("Importe", 0).put("Puntos", puntos).put("Tarjeta", numero(t)).put("Descripcion", descripcion)
                .put("Cuenta", new JSONObject().put("Nif", t.optString("Nif")).put("NombreFiscal", cuenta.optString("NombreFiscal")))
                .put("Transacciones", new JSONArray()).put("Lineas", new JSONArray());
        movimientos.put(m);
        return m;
    }

    private static void transaccion(JSONObject m, String tipo, String promocion, double recompensas) throws JSONException {
        JSONArray ts = m.getJSONArray("Transacciones");
        ts.put(new JSONObject().put("Id", m.getInt("Id") * 10 + ts.length() + 1).put("Tipo", tipo)
                .put("Promocion", promocion).put("Recompensas", recompensas));
    }

    private JSONArray movimientosDe(JSONObject t) {
        List<JSONObject> l = lista(deTarjeta(movimientos, t));
        l.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("Fecha")).thenComparingInt(m -> m.optInt("Id")).reversed());
        return new JSONArray(l);
    }

    /** body {token, origen, destino, recompensa}; answers {Puntos} with the sender's new balance. */
    private JSONObject traspasoPuntos(JSONObject b) throws JSONException {
        JSONObject origen = sesion(b.optString("token"));
        if (!plataforma(origen).optBoolean("PermiteTraspasos")) throw new Fallo(1030, "La plataforma no permite traspasos.");
        if (!b.optString("origen", numero(origen)).equals(numero(origen))) {
            throw new Fallo(1031, "La tarjeta de origen no es la de la sesión.");
        }
        JSONObject destino = buscar(dePlataforma(tarjetas, origen), t -> numero(t).equals(b.optString("destino").trim()));
        if (destino == null) throw new Fallo(1032, "La tarjeta de destino no existe.");
        if (destino == origen) throw new Fallo(1033, "No se pueden enviar puntos a la misma tarjeta.");
        double cantidad = b.optDouble("recompensa", 0);
        if (!(cantidad > 0)) throw new Fallo(1034, "La cantidad a enviar debe ser mayor que cero.");
        String texto = plataforma(origen).optString("TextoRecompensa", "Puntos");
        if (cantidad > origen.getDouble("Puntos")) {
            throw new Fallo(1035, String.format("Saldo insuficiente: dispone de %s %s.", cifra(origen.getDouble("Puntos")), texto));
        }
        long ahora = System.currentTimeMillis();
        origen.put("Puntos", origen.getDouble("Puntos") - cantidad);
        destino.put("Puntos", destino.getDouble("Puntos") + cantidad);
        String clase = destino.optBoolean("ONG") ? "Donación" : "Traspaso";
        JSONObject enviado = movimiento(origen, ahora, -cantidad,
                String.format("%s de %s %s a %s", clase, cifra(cantidad), texto, destino.getString("Nombre")));
        enviado.put("TipoTransaccion", 3);
        transaccion(enviado, clase, "Envío de " + texto, -cantidad);
        JSONObject recibido = movimiento(destino, ahora, cantidad,
                String.format("%s recibido: %s te ha enviado %s %s", clase, origen.getString("Nombre"), cifra(cantidad), texto));
        recibido.put("TipoTransaccion", 4);
        transaccion(recibido, clase, "Recepción de " + texto, cantidad);
        return ok(new JSONObject().put("Puntos", origen.getDouble("Puntos")));
    }

    private static String cifra(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** query: token, suscripcion, serie, venta, puntodeventa, emision (ms), as in MenuActivity.getResult. */
    private JSONObject fidelizar(Map<String, String> q) throws JSONException {
        JSONObject t = sesion(q.get("token"));
        comprobarSuscripcion(t, q.get("suscripcion"));
        return fidelizarVenta(t, Integer.parseInt(q.getOrDefault("serie", "").trim()), Long.parseLong(q.getOrDefault("venta", "").trim()),
                q.getOrDefault("puntodeventa", ""), Long.parseLong(q.getOrDefault("emision", "").trim()));
    }

    /**
     * body {token, venta}: the ticket as compressed JSON that MenuActivity.getResult decompresses. The app
     * only reads and rewrites "F" (the date, which arrives here in ms); the rest of the ticket is what
     * the point of sale issues, and the server fixes it as follows:
     *   "S"  series (number)          "V"  sale number
     *   "P"  point of sale (text)     "F"  issue time in ms
     *   "C"  platform subscription (optional; if present, it must be the card's one)
     * It also accepts the long names "Serie", "Venta", "PuntoVenta" and "Suscripcion".
     */
    private JSONObject fidelizarNuevaVenta(JSONObject b) throws JSONException {
        JSONObject t = sesion(b.optString("token"));
        JSONObject v = b.optJSONObject("venta");
        if (v == null) throw new Fallo(1000, "Petición no válida: falta la venta.");
        comprobarSuscripcion(t, campo(v, "C", "Suscripcion"));
        return fidelizarVenta(t, Integer.parseInt(campo(v, "S", "Serie")), Long.parseLong(campo(v, "V", "Venta")),
                campo(v, "P", "PuntoVenta"), v.getLong("F"));
    }

    private static String campo(JSONObject v, String corta, String larga) {
        return v.optString(corta, v.optString(larga, "")).trim();
    }

    private void comprobarSuscripcion(JSONObject t, String suscripcion) {
        if (suscripcion != null && !suscripcion.trim().isEmpty()
                && !suscripcion.trim().equalsIgnoreCase(plataforma(t).optString("Suscripcion"))) {
            throw new Fallo(1004, "El ticket no pertenece a la plataforma de la tarjeta.");
        }
    }

    private JSONObject fidelizarVenta(JSONObject t, int serie, long venta, String puntoVenta, long emision) throws JSONException {
        JSONObject p = plataforma(t);
        if (!p.optBoolean("PermiteFidelizar")) throw new Fallo(1007, "La plataforma no permite fidelizar tickets.");
        JSONObject v = buscar(ventas, x -> x.optInt("Plataforma") == p.optInt("Id") && x.optInt("Serie") == serie
                && x.optLong("Venta") == venta && x.optString("PuntoVenta").equalsIgnoreCase(puntoVenta.trim()));
        if (v == null) throw new Fallo(1004, "No se encuentra la venta del ticket.");
        if (v.has("Fidelizada")) throw new Fallo(1006, "El ticket ya ha sido fidelizado.");
        int plazo = p.optInt("PlazoFidelizar");
        if (plazo > 0 && System.currentTimeMillis() - emision > plazo * DIA) {
            throw new Fallo(1005, String.format("El ticket ha caducado: se puede fidelizar durante %d días.", plazo));
        }
        otorgarVenta(v, t, emision, true);
        return ok(new JSONObject().put("Puntos", t.getDouble("Puntos")));
    }

    /** Marks the sale as claimed by the card and adds its movement to it (and its points if sumar). */
    private void otorgarVenta(JSONObject v, JSONObject t, long fecha, boolean sumar) throws JSONException {
        double puntos = v.getDouble("Puntos");
        JSONObject m = movimiento(t, fecha, puntos,
                String.format("Venta %d/%d en %s", v.getInt("Serie"), v.getLong("Venta"), v.getString("PuntoVenta")));
        m.put("Tipo", v.optInt("Tipo")).put("Numero", String.valueOf(v.getLong("Venta"))).put("NumeroFactura", v.optInt("NumeroFactura"))
                .put("Serie", String.valueOf(v.getInt("Serie"))).put("Importe", v.getDouble("Importe"))
                .put("Lineas", new JSONArray(v.optJSONArray("Lineas") == null ? "[]" : v.getJSONArray("Lineas").toString()));
        transaccion(m, "Acumulación", v.optString("Promocion", "Fidelización de ticket"), puntos);
        v.put("Fidelizada", new JSONObject().put("Tarjeta", numero(t)).put("Fecha", fecha).put("Movimiento", m.getInt("Id")));
        if (sumar) t.put("Puntos", t.getDouble("Puntos") + puntos);
    }

    /** token, id: records a request for that movement's invoice (JustificanteSolicitado counts them). */
    private JSONObject justificante(Map<String, String> q) throws JSONException {
        JSONObject t = sesion(q.get("token"));
        int id = Integer.parseInt(q.getOrDefault("id", "").trim());
        JSONObject m = buscar(movimientos, x -> x.optInt("Id") == id && x.optString("Tarjeta").equals(numero(t)));
        if (m == null) throw new Fallo(1040, "El movimiento indicado no existe.");
        m.put("JustificanteSolicitado", m.optInt("JustificanteSolicitado") + 1);
        return ok(String.format("La factura de la venta Nº %s se enviará a %s.", m.getString("Numero"), t.optString("Email")));
    }

    private JSONObject bono(Map<String, String> q) throws JSONException {
        JSONObject t = sesion(q.get("token"));
        int id = Integer.parseInt(q.getOrDefault("id", "").trim());
        JSONObject b = buscar(bonos, x -> x.optInt("Id") == id && x.optString("Tarjeta").equals(numero(t)));
        if (b == null) throw new Fallo(1050, "El bono indicado no existe.");
        return ok(b);
    }

    // ------------------------------------------------------------------------------------------
    // Customers: profile and sign-up
    // ------------------------------------------------------------------------------------------

    /** body {Token, Cuenta, Contacto} from PerfilActivity.saveChanges. */
    private JSONObject updatePerfil(JSONObject b) throws JSONException {
        JSONObject t = sesion(b.optString("Token", b.optString("token")));
        for (String seccion : new String[]{"Cuenta", "Contacto"}) {
            JSONObject s = b.optJSONObject(seccion);
            if (s != null && s.has("Email") && !s.optString("Email").trim().isEmpty() && !emailValido(s.optString("Email"))) {
                throw new Fallo(1012, "El correo electrónico no es válido.");
            }
        }
        JSONObject perfil = t.getJSONObject("Perfil");
        actualizar(perfil.getJSONObject("Cuenta"), b.optJSONObject("Cuenta"));
        actualizar(perfil.getJSONObject("Contacto"), b.optJSONObject("Contacto"));
        // The card follows the contact: its name, phone and e-mail are what is searched when transferring.
        JSONObject contacto = b.optJSONObject("Contacto");
        if (contacto != null) {
            for (String k : new String[]{"Nombre", "Telefono", "Email"}) {
                if (!contacto.optString(k).trim().isEmpty()) t.put(k, contacto.optString(k).trim());
            }
        }
        return ok("Datos actualizados correctamente.");
    }

    /** Copies the app's flat fields (Poblacion, Telefono, Email, Perfiles...) to the stored profile. */
    private static void actualizar(JSONObject destino, JSONObject datos) throws JSONException {
        if (datos == null) return;
        for (String k : new String[]{"Nombre", "NombreFiscal", "Principal"}) {
            if (datos.has(k) && destino.has(k)) destino.put(k, datos.get(k));
        }
        JSONObject dir = destino.getJSONObject("Direccion");
        String[][] claves = {{"Calle", "Calle"}, {"Poblacion", "Ciudad"}, {"Provincia", "Provincia"}, {"CodigoPostal", "CodigoPostal"}};
        for (String[] k : claves) if (datos.has(k[0])) dir.put(k[1], datos.optString(k[0]));
        if (datos.has("Telefono")) {
            dir.put("Telefonos", new JSONArray().put(new JSONObject().put("Numero", datos.optString("Telefono")).put("EsPrincipal", true)));
        }
        if (datos.has("Email")) {
            dir.put("Emails", new JSONArray().put(new JSONObject().put("Cuenta", datos.optString("Email")).put("EsPrincipal", true)));
        }
        JSONArray valores = datos.optJSONArray("Perfiles");
        for (JSONObject v : valores == null ? new ArrayList<JSONObject>() : lista(valores)) {
            int idPerfil = v.optInt("IdPerfil", v.optInt("Id"));
            JSONObject o = buscar(destino.getJSONArray("Perfiles"), x -> x.optInt("idperfil") == idPerfil);
            if (o == null) continue;
            // The value matching the option's type is stored: 0 yes/no, 1 text, 2 date, 3 number.
            switch (o.optInt("tipo")) {
                case 0: if (v.has("ValorBoolean")) o.put("valorboolean", v.optBoolean("ValorBoolean")); break;
                case 2: if (v.has("ValorDateTime")) o.put("valordatetime", v.optLong("ValorDateTime")); break;
                case 3: if (v.has("ValorNumber")) o.put("valornumero", v.optInt("ValorNumber")); break;
                default: if (v.has("ValorString")) o.put("valorstring", v.optString("ValorString"));
            }
        }
    }

    private static boolean emailValido(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** plataforma: {Sectores, Perfiles {Cuenta, Contacto}, CondicionesLegales, DatosCondiciones} (RegistroDatosActivity). */
    private JSONObject sectoresPerfiles(Map<String, String> q) throws JSONException {
        JSONObject p = plataformaPorId(q.get("plataforma"));
        JSONObject datos = p.optJSONObject("DatosCondiciones");
        datos = new JSONObject(datos == null ? "{}" : datos.toString()).put("Plataforma", p.getString("Nombre"));
        return ok(new JSONObject().put("Sectores", sectores)
                .put("Perfiles", new JSONObject().put("Cuenta", opciones("Cuenta")).put("Contacto", opciones("Contacto")))
                .put("CondicionesLegales", p.optString("CondicionesLegales", "")).put("DatosCondiciones", datos));
    }

    private JSONObject plataformaPorId(String id) {
        String s = id == null ? "" : id.trim();
        JSONObject p = buscar(plataformas, x -> String.valueOf(x.optInt("Id")).equals(s));
        if (p == null) throw new Fallo(1010, "La plataforma indicada no existe.");
        return p;
    }

    /**
     * query plataforma; body {Token, Cuenta, Contacto, Opciones} from RegistroDatosActivity.saveChanges.
     * Creates the account and a new card: user = e-mail, random password; both go in "data",
     * encrypted as with code 1002, and the response is the validar one (with its token).
     */
    private JSONObject newPerfil(Map<String, String> q, JSONObject b) throws Exception {
        JSONObject p = plataformaPorId(q.get("plataforma"));
        JSONObject cuenta = b.optJSONObject("Cuenta"), contacto = b.optJSONObject("Contacto");
        if (cuenta == null || contacto == null) throw new Fallo(1000, "Petición no válida: faltan la cuenta o el contacto.");
        String nif = cuenta.optString("Nif", contacto.optString("Nif")).trim().toUpperCase();
        String nombre = contacto.optString("Nombre").trim();
        String email = contacto.optString("Email", cuenta.optString("Email")).trim();
        if (nif.isEmpty() || nombre.isEmpty()) throw new Fallo(1013, "Faltan el nombre o el N.I.F.");
        List<JSONObject> suyas = lista(filtrar(tarjetas, x -> x.optInt("Plataforma") == p.optInt("Id")));
        for (JSONObject x : suyas) {
            if (x.optString("Nif").equalsIgnoreCase(nif)) throw new Fallo(1011, "Ya existe una cuenta con ese N.I.F./N.I.E./C.I.F.");
        }
        boolean emailUsado = false;
        for (JSONObject x : suyas) emailUsado |= x.optString("Email").equalsIgnoreCase(email);
        if (!emailValido(email) || emailUsado) throw new Fallo(1012, "El correo electrónico no es válido o ya está en uso.");

        int id = 0;
        long numero = 0;
        for (JSONObject x : lista(tarjetas)) id = Math.max(id, x.optInt("Id"));
        for (JSONObject x : suyas) numero = Math.max(numero, x.optLong("Numero"));
        StringBuilder clave = new StringBuilder();
        for (int i = 0; i < 8; i++) clave.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(azar.nextInt(31)));
        JSONObject t = new JSONObject().put("Id", id + 1).put("Plataforma", p.getInt("Id"))
                .put("Numero", String.valueOf(numero > 0 ? numero + 1 : p.getInt("Id") * 1000000000L + 1))
                .put("Nombre", nombre).put("Nif", nif).put("Telefono", contacto.optString("Telefono")).put("Email", email)
                .put("Usuario", email.toLowerCase()).put("Password", clave.toString()).put("Puntos", 0)
                .put("Calle", contacto.optString("Calle")).put("Ciudad", contacto.optString("Poblacion"))
                .put("Provincia", contacto.optString("Provincia")).put("CodigoPostal", contacto.optString("CodigoPostal"))
                .put("TipoEmpresa", cuenta.optInt("TipoEmpresa", 2)).put("Opciones", b.optJSONObject("Opciones"));
        t.put("Perfil", perfilInicial(t));
        actualizar(t.getJSONObject("Perfil").getJSONObject("Cuenta"), cuenta);
        actualizar(t.getJSONObject("Perfil").getJSONObject("Contacto"), contacto);
        tarjetas.put(t);
        return nuevaSesion(t).put("data", credencialesCifradas(p, t));
    }

    // ------------------------------------------------------------------------------------------
    // Devices for notifications
    // ------------------------------------------------------------------------------------------

    /** body {token, data {old, new, plataforma, aplicacion, tarjeta}}: the new device is kept on the card. */
    private JSONObject registrarDispositivo(JSONObject b) throws JSONException {
        JSONObject t = sesion(b.optString("token"));
        JSONObject d = b.optJSONObject("data");
        String nuevo = d == null ? "" : d.optString("new").trim();
        if (nuevo.isEmpty()) throw new Fallo(1000, "Petición no válida: falta el dispositivo.");
        JSONArray dispositivos = quitarDispositivos(t, d.optString("old"), nuevo);
        dispositivos.put(new JSONObject().put("device", nuevo).put("plataforma", d.optString("plataforma"))
                .put("aplicacion", d.optString("aplicacion")));
        return ok("Dispositivo registrado.");
    }

    /** body {token: Base64 of "suscripcion|usuario|pwd", data {device, plataforma, aplicacion, tarjeta}}. */
    private JSONObject anularDispositivo(JSONObject b) throws JSONException {
        String[] partes = new String(Base64.getMimeDecoder().decode(b.optString("token")), StandardCharsets.UTF_8).split("\\|", -1);
        if (partes.length != 3) throw new Fallo(1001, "Las credenciales no son válidas.");
        JSONObject p = plataformaPorSuscripcion(partes[0]);
        JSONObject d = b.optJSONObject("data") == null ? new JSONObject() : b.optJSONObject("data");
        String tarjeta = d.optString("tarjeta").trim();
        JSONObject t = buscar(tarjetas, x -> x.optInt("Plataforma") == p.optInt("Id")
                && (tarjeta.isEmpty() || numero(x).equals(tarjeta)) && x.optString("Usuario").equalsIgnoreCase(partes[1])
                && (partes[2].equals(x.optString("Password")) || partes[2].equals(x.optString("PasswordAnterior", null))));
        if (t == null) throw new Fallo(1001, "Las credenciales no son válidas.");
        quitarDispositivos(t, d.optString("device"), null);
        return ok("Dispositivo anulado.");
    }

    /** Leaves the card with its devices except the named ones and returns the remaining list. */
    private static JSONArray quitarDispositivos(JSONObject t, String... quitar) throws JSONException {
        JSONArray quedan = new JSONArray();
        JSONArray todos = t.optJSONArray("Dispositivos");
        for (JSONObject d : todos == null ? new ArrayList<JSONObject>() : lista(todos)) {
            boolean fuera = false;
            for (String q : quitar) fuera |= q != null && q.equals(d.optString("device"));
            if (!fuera) quedan.put(d);
        }
        t.put("Dispositivos", quedan);
        return quedan;
    }
}
