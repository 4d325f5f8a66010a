/*
 * Stand-in for the project's SOAP server (the WCF service Service1.svc, namespace
 * http://tempuri.org/, that clsWebService calls), plus the push channel of the Firebase
 * stand-in and the connectivity check. Pure JDK (com.sun.net.httpserver), no Android classes.
 * All state is kept in memory, thread-safe, and lost when the process ends.
 *
 * Start:  java -cp target/classes servidor.ServidorSoap [port]      (port 8765 by default)
 * In tests (same JVM): ServidorSoap.Iniciar(0) gives a free port; Detener(); Reiniciar() clears
 * the state. It listens on 127.0.0.1 only.
 *
 * HTTP:
 *  - POST /Service1.svc   SOAP 1.1. The operation comes from the SOAPAction header
 *    ("http://tempuri.org/IService1/NAME", with or without quotes) or else from the first element
 *    of the Body; the parameters are its child elements, by local name (types are ignored).
 *    Reply: <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>
 *    <NAMEResponse xmlns="http://tempuri.org/"><NAMEResult>TEXT</NAMEResult></NAMEResponse>
 *    </s:Body></s:Envelope>, TEXT never empty. An unknown operation or a malformed parameter
 *    (e.g. a non-numeric int) gives a SOAP Fault with HTTP 500.
 *  - GET /generate_204    204, empty body (clsGlobal.hasInternetAccess).
 *  - GET /fcm?token=T     200 text/plain UTF-8: every push message pending for token T, one per
 *    line ("\n" after each), removed once answered; empty body when none after waiting up to 1 s.
 *    A message is a record #clave=valor#clave=valor# whose values are each
 *    URLEncoder.encode(v,"UTF-8")-encoded once on this line; decoding them gives back the values
 *    exactly as the sender sent them (sNombre, sTexto...) or as the server produced them.
 *
 * Replies: success starts with "001"; an error is the 3-digit code clsGlobal.ObtenerError knows:
 * 040 circle name exists, 041 device does not exist, 042 circle does not exist, 043 wrong circle
 * password, 044 not the circle owner, 045 device not in the circle, 047 no circle image, 048 no
 * device image, 050 alias not changed, 051 controlled device does not exist, 053 device has no
 * FCM registration, 055 device is the circle owner, 057 device already registered, 065 device
 * does not allow photo changes, 066 password shorter than 4.
 *
 * Times: lFechaHoraUniversal sent by ActualizarPosicion and RegistrarCambioDeEstado is the
 * sender's LOCAL yyyyMMddHHmmss (an hour "24", as "kk" may write it, is read as 00 of that day);
 * the server converts it to UTC with the JVM's default time zone. Every time the server returns
 * or pushes is UTC yyyyMMddHHmmss.
 *
 * Operations and their replies:
 *  NoHacerNada -> 001.   Prueba(sPrueba) -> "001"+sPrueba.
 *  ObtenerHoraUTC_V10 -> the bare 14-digit UTC yyyyMMddHHmmss of now (no "001").
 *  ExisteDispositivo_V11(sDeviceId) -> 001 registered / 041 not.
 *  RegistrarDispositivo_V10(sDeviceId,sAlias,sCuenta) -> 001 / 057. sAlias is kept as sent.
 *  ObtenerInfoDeDispositivosRelacionados_V11(sDeviceId) -> 041, or "001" and, with "\n" before
 *    each, one record per device sharing a circle (enabled or not) with sDeviceId, sDeviceId
 *    first, then in registration order:
 *    #sDeviceId=..#sAlias=..#iRegistroFCM=0|1#iTipoDeVersion=1|2#iLocationProviders=n
 *    #lFechaHoraPosicion=UTC or 0#dLatitud=..#dLongitud=..#iPrecision=..#iVelocidad=..#iBateria=..
 *    #sDireccion=..#bPuedenModificarFoto=0|1#sKeywordDeImagen=..#iModoAhorro=..
 *    #iIgnoraEstaAppLaOptimizacion=..#sAppsConflictivas=..#iDatosActivados=..#bErrorEnAlarmManager=0|1#
 *    (one line; wrapped here). sAlias as sent; sDireccion and sAppsConflictivas URL-encoded.
 *    sDireccion is "" (this stand-in has no geocoder). Without a position: lFechaHoraPosicion=0
 *    and 0 for dLatitud..iBateria. Never reported: iLocationProviders, iModoAhorro,
 *    iIgnoraEstaAppLaOptimizacion and iDatosActivados are -1. iTipoDeVersion is 1 when the
 *    device's last ActualizarDatosDeVersion iVersion (0 if never sent) is >= the newest iVersion
 *    the server has seen, else 2. sKeywordDeImagen changes on each upload ("" when none).
 *  ObtenerCirculosDeDispositivo_V10(sDeviceId) -> 041, or "001" and, with "\n" before each, one
 *    record per circle the device belongs to, by iId:
 *    #iId=..#sCirculo=..#sCuentaPropietario=..#sDeviceIdPropietario=..#sHabilitados=id1;id2
 *    #sDeshabilitados=id3#sKeywordDeImagen=..#   (one line). sCirculo is stored URL-encoded
 *    (RegistrarCirculo's raw name is encoded, RenombrarCirculo's EncodeText'd name kept) and
 *    returned as stored; sCuentaPropietario is the owner's sCuenta as sent.
 *  RegistrarCirculo_V10(sCirculo,sPassword,sDeviceId) -> 041 / 066 / 040; the creator is owner
 *    and enabled member; ids count from 1.
 *  UnirseACirculo_V10(sCirculo,sPassword,sDeviceId) -> 041 / 042 / 043; the joiner becomes an
 *    enabled member (001 as well when already a member, nothing changes).
 *  RenombrarCirculo_V10(sDeviceId,iId,sNombre) -> 042 / 044 / 040 (another circle has it).
 *  CambiarPasswordDeCirculo_V10(sDeviceId,iId,sPassword) -> 042 / 044 / 066.
 *  SalirDeCirculo_V10(sDeviceId,iId) -> 042 / 045; the owner gets 055 while other members
 *    remain; an owner who is the last member deletes the circle (001).
 *  QuitarDispositivoDeCirculo_V10(sDeviceId,iCirculo,sDeviceIdControlado) -> 042 / 044 / 045;
 *    055 when the target is the owner.
 *  HabilitarDispositivoEnCirculo_V10(sDeviceId,iCirculo,bHabilitar) -> 042 / 045; moves
 *    sDeviceId between the enabled and disabled members.
 *  SubirImagenDeDispositivo_V10(sDeviceId,sDeviceIdASubir,sBitmap) -> 041 / 065 (another device
 *    uploads for a target whose bPuedenModificarFoto is false).
 *  BajarImagenDeDispositivo_V10(sDeviceId,sDeviceIdABajar) -> 041 / 048 / "001"+image as uploaded.
 *  SubirImagenDeCirculo_V10(sDeviceId,iCirculo,sBitmap) -> 042 / 045 (not a member).
 *  BajarImagenDeCirculo_V10(sDeviceId,iCirculo) -> 042 / 047 / "001"+image as uploaded.
 *  SubirPerimetrosAlServidor_V10(sDeviceId,sDeviceIdControlado,sPerimetros) -> 001, stored per
 *    controlled device.  BajarPerimetrosDelServidor_V10(sDeviceIdControlado) -> "001"+stored text.
 *  ActualizarGCM_V10(sDeviceId,sRegistroGCM) -> 041 / 001 (iRegistroFCM=1).
 *  CambiarAlias_V10 -> 041 / 050 (same alias) / 001.  ActualizarDatosDeVersion_V12,
 *  ActualizarSiPuedenModificarFotoDeDispositivo_V10, RegistrarErrorEnAlarmManager_V11,
 *  RegistrarModoAhorroEnergia_V11 -> 041 / 001.  SubirTrazasDeError_V11,
 *  ReportarRewardedVideoVisto_V10(sDeviceId), ReportarErrorRewardedVideo_V10(sDeviceId,iError)
 *  -> stored, 001.
 *  Pushes (queued for the target's FCM token; nothing for a device without a token). "Circle
 *  mates" of X are the other devices with a token that belong to a circle where X is enabled.
 *   RefrescarLocalizacionDeDispositivo_V10(sDeviceId,sDeviceIdControlado) -> 051 / 053 / 001,
 *     to the controlled device: #sAccion=RefrescarLocalizacion#sDeviceIdControlador=<sDeviceId>#
 *   ActualizarPosicionesAntiguasDeDispositivos_V10(sDeviceId,"a#b#") -> 001, the same order to
 *     each listed device with a token. Both are also kept as refresh requests.
 *   ActualizarPosicion_V13(...) -> 041 / 001; the last position is the newest by time. To the
 *     sender's circle mates: #sAccion=NuevaPosicion#sDeviceId=..#lFechaHora=<UTC>#dLatitud=..
 *     #dLongitud=..#iPrecision=..#iVelocidad=..#iBateria=..#sDireccion=..#
 *   RegistrarCambioDeEstado_V10(sDeviceId,lFechaHoraUniversal,sTipo,iEstado,sNombre) -> 041 /
 *     001 (sTipo "locationprovider" also sets iLocationProviders=iEstado). To the circle mates:
 *     #sAccion=CambioDeEstado#sDeviceId=..#sTipo=..#iEstado=..#lFechaHora=<UTC>#sNombre=..#
 *   InformarAControladorDeQueSeHaRecibidoLaOrdenDeRefresco_V11(sDeviceId,sDeviceIdControlador)
 *     -> 041 (unknown controller) / 001, to the controller:
 *     #sAccion=SeHaRecibidoLaOrdenDeRefresco#sDeviceId=<sDeviceId>#
 *   InformarAControladorDeQueHaFinalizadoElRrefrescoContinuo_V11 (same parameters) ->
 *     #sAccion=HaFinalizadoElRefrescoContinuo#sDeviceId=<sDeviceId>#
 *   EnviarMensajeADispositivo_V11(sDeviceId,sDeviceIdDestino,sTexto) -> 041 / 053 / 001, to the
 *     destination: #sAccion=Mensaje#sDeviceId=<sDeviceId>#sTexto=..#
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServidorSoap {

    static final String NAMESPACE = "http://tempuri.org/";
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final int iPuertoPorDefecto = 8765;
    static final long lEsperaMaximaPushMs = 1000;

    /** One registered device, as the server keeps it. Read-only for tests. */
    public static class Dispositivo {
        public String sDeviceId;
        public String sAlias;
        public String sCuenta;
        public String sRegistroFCM = "";
        public int iVersion = 0;
        public String sIdioma = "";
        public int iVersionAndroid = 0;
        public String sMarcaModelo = "";
        public long lFechaHoraPosicion = 0;         // UTC yyyyMMddHHmmss, 0 = none
        public String sLatitud = "0";
        public String sLongitud = "0";
        public int iPrecision = 0;
        public int iVelocidad = 0;
        public int iBateria = 0;
        public int iLocationProviders = -1;
        public int iMinutosEntrePosiciones = 0;
        public int iDatosActivados = -1;
        public String sExtra = "";
        public String sDireccion = "";
        public int iModoAhorro = -1;
        public int iIgnoraEstaAppLaOptimizacion = -1;
        public String sAppsConflictivas = "";
        public boolean bPuedenModificarFoto = true;
        public String sImagen = "";                 // "" = none
        public String sKeywordDeImagen = "";
        public boolean bErrorEnAlarmManager = false;
        /** One record per RegistrarCambioDeEstado: #lFechaHora=UTC#sTipo=..#iEstado=..#sNombre=..# */
        public final List<String> cCambiosDeEstado = new ArrayList<String>();
    }

    /** One circle, as the server keeps it. Read-only for tests. */
    public static class Circulo {
        public int iId;
        public String sCirculo;                     // URL-encoded
        public String sPassword;
        public String sDeviceIdPropietario;
        public final List<String> cHabilitados = new ArrayList<String>();
        public final List<String> cDeshabilitados = new ArrayList<String>();
        public String sImagen = "";
        public String sKeywordDeImagen = "";

        boolean EsMiembro(String sDeviceId) {
            return cHabilitados.contains(sDeviceId) || cDeshabilitados.contains(sDeviceId);
        }
    }

    // Everything below is guarded by oCerrojo.
    private static final Object oCerrojo = new Object();
    private static final Map<String, Dispositivo> cDispositivos = new LinkedHashMap<String, Dispositivo>();
    private static final Map<Integer, Circulo> cCirculos = new LinkedHashMap<Integer, Circulo>();
    private static final Map<String, String> cPerimetros = new LinkedHashMap<String, String>();
    private static final List<String> cPeticionesDeRefresco = new ArrayList<String>();
    private static final List<String> cInformesDeRewardedVideo = new ArrayList<String>();
    private static final List<String> cTrazasDeError = new ArrayList<String>();
    private static final Map<String, List<String>> cPushPendientes = new LinkedHashMap<String, List<String>>();
    private static int iSiguienteCirculo = 1;
    private static int iVersionMasNueva = 0;
    private static long lUltimaKeyword = 0;

    private static HttpServer oServidor;
    private static ExecutorService oEjecutor;
    private static boolean bMostrarTraza = false;

    // ---------------------------------------------------------------------------------------
    // Start and stop

    public static void main(String[] a) throws Exception {
        bMostrarTraza = true;
        int iPuerto = Iniciar(a.length > 0 ? Integer.parseInt(a[0]) : iPuertoPorDefecto);
        System.out.println("ServidorSoap escuchando en http://127.0.0.1:" + iPuerto);
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:iPuerto (0 = any free port) and returns the port. */
    public static synchronized int Iniciar(int iPuerto) {
        if (oServidor != null) {
            return oServidor.getAddress().getPort();
        }
        try {
            HttpServer oNuevo = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), iPuerto), 0);
            oNuevo.createContext("/", ServidorSoap::Atender);
            ExecutorService oHilos = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ServidorSoap");
                t.setDaemon(true);
                return t;
            });
            oNuevo.setExecutor(oHilos);
            oNuevo.start();
            oServidor = oNuevo;
            oEjecutor = oHilos;
            return oNuevo.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("ServidorSoap no puede escuchar en el puerto " + iPuerto + ": " + e, e);
        }
    }

    public static synchronized void Detener() {
        if (oServidor != null) {
            oServidor.stop(0);
            oEjecutor.shutdownNow();
            oServidor = null;
            oEjecutor = null;
        }
    }

    /** Clears all state (devices, circles, perimeters, requests, reports, pending pushes). */
    public static void Reiniciar() {
        synchronized (oCerrojo) {
            cDispositivos.clear();
            cCirculos.clear();
            cPerimetros.clear();
            cPeticionesDeRefresco.clear();
            cInformesDeRewardedVideo.clear();
            cTrazasDeError.clear();
            cPushPendientes.clear();
            iSiguienteCirculo = 1;
            iVersionMasNueva = 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // State readers for tests (live objects: read them, do not change them)

    public static Dispositivo ObtenerDispositivo(String sDeviceId) {
        synchronized (oCerrojo) {
            return cDispositivos.get(sDeviceId);
        }
    }

    public static List<Dispositivo> ObtenerDispositivos() {
        synchronized (oCerrojo) {
            return new ArrayList<Dispositivo>(cDispositivos.values());
        }
    }

    public static Circulo ObtenerCirculo(int iId) {
        synchronized (oCerrojo) {
            return cCirculos.get(iId);
        }
    }

    public static List<Circulo> ObtenerCirculos() {
        synchronized (oCerrojo) {
            return new ArrayList<Circulo>(cCirculos.values());
        }
    }

    /** The perimeters stored for a controlled device, or null. */
    public static String ObtenerPerimetros(String sDeviceIdControlado) {
        synchronized (oCerrojo) {
            return cPerimetros.get(sDeviceIdControlado);
        }
    }

    /** Records #sDeviceIdControlador=..#sDeviceIdControlado=..#lFechaHora=UTC# */
    public static List<String> ObtenerPeticionesDeRefresco() {
        synchronized (oCerrojo) {
            return new ArrayList<String>(cPeticionesDeRefresco);
        }
    }

    /** Records #sDeviceId=..#sTipo=Visto|Error#iError=..#lFechaHora=UTC# */
    public static List<String> ObtenerInformesDeRewardedVideo() {
        synchronized (oCerrojo) {
            return new ArrayList<String>(cInformesDeRewardedVideo);
        }
    }

    /** Records #sDeviceId=..#lFechaHora=UTC#sTraza=..# (values URL-encoded) */
    public static List<String> ObtenerTrazasDeError() {
        synchronized (oCerrojo) {
            return new ArrayList<String>(cTrazasDeError);
        }
    }

    /** The push messages still pending for a token (a copy; they stay queued). */
    public static List<String> ObtenerPushPendientes(String sToken) {
        synchronized (oCerrojo) {
            List<String> c = cPushPendientes.get(sToken);
            return c == null ? new ArrayList<String>() : new ArrayList<String>(c);
        }
    }

    /** Queues one push record for a token and wakes a waiting /fcm poll. Empty tokens are ignored. */
    public static void EncolarPush(String sToken, String sRegistro) {
        if (sToken == null || sToken.isEmpty()) {
            return;
        }
        synchronized (oCerrojo) {
            List<String> c = cPushPendientes.get(sToken);
            if (c == null) {
                c = new ArrayList<String>();
                cPushPendientes.put(sToken, c);
            }
            c.add(sRegistro);
            oCerrojo.notifyAll();
        }
    }

    /**
     * Runs one operation in this JVM, as if it had come over HTTP (a test can play another
     * phone this way): Ejecutar("UnirseACirculo_V10", "sCirculo","Casa", "sPassword","1234",
     * "sDeviceId","B"). Returns the reply text.
     */
    public static String Ejecutar(String sOperacion, String... asNombresYValores) {
        Map<String, String> cParametros = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < asNombresYValores.length; i += 2) {
            cParametros.put(asNombresYValores[i], asNombresYValores[i + 1]);
        }
        return EjecutarOperacion(sOperacion, cParametros);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    static void Atender(HttpExchange oIntercambio) throws IOException {
        try {
            String sRuta = oIntercambio.getRequestURI().getPath();
            String sMetodo = oIntercambio.getRequestMethod();
            if ("GET".equals(sMetodo) && "/generate_204".equals(sRuta)) {
                // Like the real check URL: the JDK leaves Content-Length out of a 204 unless it is set.
                oIntercambio.getResponseHeaders().set("Content-Length", "0");
                oIntercambio.sendResponseHeaders(204, -1);
            } else if ("GET".equals(sMetodo) && "/fcm".equals(sRuta)) {
                String sToken = LeerParametroDeConsulta(oIntercambio.getRequestURI().getRawQuery(), "token");
                StringBuilder sb = new StringBuilder();
                for (String sMensaje : SacarPushes(sToken)) {
                    sb.append(sMensaje).append('\n');
                }
                Responder(oIntercambio, 200, "text/plain; charset=utf-8", sb.toString());
            } else if ("POST".equals(sMetodo) && "/Service1.svc".equals(sRuta)) {
                AtenderSoap(oIntercambio);
            } else {
                Responder(oIntercambio, 404, "text/plain; charset=utf-8", "No encontrado: " + sMetodo + " " + sRuta);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Responder(oIntercambio, 500, "text/plain; charset=utf-8", e.toString());
        } finally {
            oIntercambio.close();
        }
    }

    static void AtenderSoap(HttpExchange oIntercambio) throws IOException {
        byte[] abCuerpo = LeerTodo(oIntercambio.getRequestBody());
        String sOperacion = "";
        String sRespuesta;
        try {
            DocumentBuilderFactory oFactoria = DocumentBuilderFactory.newInstance();
            oFactoria.setNamespaceAware(true);
            Document oDocumento = oFactoria.newDocumentBuilder().parse(new ByteArrayInputStream(abCuerpo));
            Element eOperacion = null;
            Element eBody = PrimerHijo(oDocumento.getDocumentElement(), "Body");
            if (eBody != null) {
                eOperacion = PrimerHijo(eBody, null);
            }
            sOperacion = OperacionDeSoapAction(oIntercambio.getRequestHeaders().getFirst("SOAPAction"));
            if (sOperacion.isEmpty() && eOperacion != null) {
                sOperacion = eOperacion.getLocalName();
            }
            Map<String, String> cParametros = new LinkedHashMap<String, String>();
            if (eOperacion != null) {
                for (Node n = eOperacion.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        cParametros.put(NombreLocal(n), n.getTextContent());
                    }
                }
            }
            String sResultado = EjecutarOperacion(sOperacion, cParametros);
            sRespuesta = "<s:Envelope xmlns:s=\"" + SOAP_ENV + "\"><s:Body><" + sOperacion + "Response xmlns=\""
                    + NAMESPACE + "\"><" + sOperacion + "Result>" + EscaparXml(sResultado) + "</" + sOperacion
                    + "Result></" + sOperacion + "Response></s:Body></s:Envelope>";
        } catch (Exception e) {
            if (bMostrarTraza) {
                System.out.println(sOperacion + " -> Fault " + e);
            }
            String sFallo = "<s:Envelope xmlns:s=\"" + SOAP_ENV + "\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
                    + "<faultstring xml:lang=\"es-ES\">" + EscaparXml(e.toString()) + "</faultstring></s:Fault></s:Body></s:Envelope>";
            Responder(oIntercambio, 500, "text/xml; charset=utf-8", sFallo);
            return;
        }
        Responder(oIntercambio, 200, "text/xml; charset=utf-8", sRespuesta);
    }

    static String OperacionDeSoapAction(String sSoapAction) {
        if (sSoapAction == null) {
            return "";
        }
        String s = sSoapAction.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /** The pending pushes of a token, removed; waits up to lEsperaMaximaPushMs when none. */
    static List<String> SacarPushes(String sToken) throws InterruptedException {
        long lLimite = System.currentTimeMillis() + lEsperaMaximaPushMs;
        synchronized (oCerrojo) {
            List<String> c;
            while ((c = cPushPendientes.get(sToken)) == null || c.isEmpty()) {
                long lResta = lLimite - System.currentTimeMillis();
                if (lResta <= 0) {
                    return Collections.emptyList();
                }
                oCerrojo.wait(lResta);
            }
            cPushPendientes.remove(sToken);
            return c;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Operations

    static String EjecutarOperacion(String sOperacion, Map<String, String> p) {
        String sResultado;
        synchronized (oCerrojo) {
            sResultado = EjecutarOperacionBloqueada(sOperacion, p);
        }
        if (bMostrarTraza) {
            String s = sResultado.length() > 100 ? sResultado.substring(0, 100) + "..." : sResultado;
            System.out.println(sOperacion + " " + p.keySet() + " -> " + s.replace("\n", "\\n"));
        }
        return sResultado;
    }

    private static String EjecutarOperacionBloqueada(String sOperacion, Map<String, String> p) {
        String sDeviceId = Texto(p, "sDeviceId");
        Dispositivo d = cDispositivos.get(sDeviceId);
        switch (sOperacion) {
            case "NoHacerNada":
                return "001";
            case "Prueba":
                return "001" + Texto(p, "sPrueba");
            case "ObtenerHoraUTC_V10":
                return FormatearUTC(System.currentTimeMillis());
            case "ExisteDispositivo_V11":
                return d != null ? "001" : "041";
            case "ObtenerInfoDeDispositivosRelacionados_V11":
                return ObtenerInfoDeDispositivosRelacionados(sDeviceId);
            case "ObtenerCirculosDeDispositivo_V10":
                return ObtenerCirculosDeDispositivo(sDeviceId);
            case "RegistrarDispositivo_V10": {
                if (d != null) {
                    return "057";
                }
                Dispositivo oNuevo = new Dispositivo();
                oNuevo.sDeviceId = sDeviceId;
                oNuevo.sAlias = Texto(p, "sAlias");
                oNuevo.sCuenta = Texto(p, "sCuenta");
                cDispositivos.put(sDeviceId, oNuevo);
                return "001";
            }
            case "CambiarAlias_V10": {
                if (d == null) {
                    return "041";
                }
                String sAlias = Texto(p, "sAlias");
                if (sAlias.equals(d.sAlias)) {
                    return "050";
                }
                d.sAlias = sAlias;
                return "001";
            }
            case "RegistrarCirculo_V10":
                return RegistrarCirculo(Texto(p, "sCirculo"), Texto(p, "sPassword"), d);
            case "UnirseACirculo_V10":
                return UnirseACirculo(Texto(p, "sCirculo"), Texto(p, "sPassword"), d);
            case "RenombrarCirculo_V10": {
                Circulo c = cCirculos.get(Entero(p, "iId"));
                if (c == null) {
                    return "042";
                }
                if (!sDeviceId.equals(c.sDeviceIdPropietario)) {
                    return "044";
                }
                String sNombre = Texto(p, "sNombre");
                if (BuscarCirculoPorNombre(sNombre) != null && BuscarCirculoPorNombre(sNombre) != c) {
                    return "040";
                }
                c.sCirculo = sNombre;
                return "001";
            }
            case "CambiarPasswordDeCirculo_V10": {
                Circulo c = cCirculos.get(Entero(p, "iId"));
                if (c == null) {
                    return "042";
                }
                if (!sDeviceId.equals(c.sDeviceIdPropietario)) {
                    return "044";
                }
                String sPassword = Texto(p, "sPassword");
                if (sPassword.length() < 4) {
                    return "066";
                }
                c.sPassword = sPassword;
                return "001";
            }
            case "SalirDeCirculo_V10": {
                Circulo c = cCirculos.get(Entero(p, "iId"));
                if (c == null) {
                    return "042";
                }
                if (!c.EsMiembro(sDeviceId)) {
                    return "045";
                }
                if (sDeviceId.equals(c.sDeviceIdPropietario)) {
                    if (c.cHabilitados.size() + c.cDeshabilitados.size() > 1) {
                        return "055";
                    }
                    cCirculos.remove(c.iId);
                    return "001";
                }
                c.cHabilitados.remove(sDeviceId);
                c.cDeshabilitados.remove(sDeviceId);
                return "001";
            }
            case "QuitarDispositivoDeCirculo_V10": {
                Circulo c = cCirculos.get(Entero(p, "iCirculo"));
                if (c == null) {
                    return "042";
                }
                if (!sDeviceId.equals(c.sDeviceIdPropietario)) {
                    return "044";
                }
                String sQuitar = Texto(p, "sDeviceIdControlado");
                if (!c.EsMiembro(sQuitar)) {
                    return "045";
                }
                if (sQuitar.equals(c.sDeviceIdPropietario)) {
                    return "055";
                }
                c.cHabilitados.remove(sQuitar);
                c.cDeshabilitados.remove(sQuitar);
                return "001";
            }
            case "HabilitarDispositivoEnCirculo_V10": {
                Circulo c = cCirculos.get(Entero(p, "iCirculo"));
                if (c == null) {
                    return "042";
                }
                if (!c.EsMiembro(sDeviceId)) {
                    return "045";
                }
                c.cHabilitados.remove(sDeviceId);
                c.cDeshabilitados.remove(sDeviceId);
                if (Booleano(p, "bHabilitar")) {
                    c.cHabilitados.add(sDeviceId);
                } else {
                    c.cDeshabilitados.add(sDeviceId);
                }
                return "001";
            }
            case "SubirImagenDeDispositivo_V10": {
                Dispositivo oDestino = cDispositivos.get(Texto(p, "sDeviceIdASubir"));
                if (d == null || oDestino == null) {
                    return "041";
                }
                if (oDestino != d && !oDestino.bPuedenModificarFoto) {
                    return "065";
                }
                oDestino.sImagen = Texto(p, "sBitmap");
                oDestino.sKeywordDeImagen = oDestino.sImagen.isEmpty() ? "" : NuevaKeyword();
                return "001";
            }
            case "BajarImagenDeDispositivo_V10": {
                Dispositivo oOrigen = cDispositivos.get(Texto(p, "sDeviceIdABajar"));
                if (oOrigen == null) {
                    return "041";
                }
                if (oOrigen.sImagen.isEmpty()) {
                    return "048";
                }
                return "001" + oOrigen.sImagen;
            }
            case "SubirImagenDeCirculo_V10": {
                Circulo c = cCirculos.get(Entero(p, "iCirculo"));
                if (c == null) {
                    return "042";
                }
                if (!c.EsMiembro(sDeviceId)) {
                    return "045";
                }
                c.sImagen = Texto(p, "sBitmap");
                c.sKeywordDeImagen = c.sImagen.isEmpty() ? "" : NuevaKeyword();
                return "001";
            }
            case "BajarImagenDeCirculo_V10": {
                Circulo c = cCirculos.get(Entero(p, "iCirculo"));
                if (c == null) {
                    return "042";
                }
                if (c.sImagen.isEmpty()) {
                    return "047";
                }
                return "001" + c.sImagen;
            }
            case "ActualizarPosicion_V13":
                return ActualizarPosicion(d, p);
            case "ActualizarGCM_V10":
                if (d == null) {
                    return "041";
                }
                d.sRegistroFCM = Texto(p, "sRegistroGCM");
                return "001";
            case "RegistrarCambioDeEstado_V10": {
                if (d == null) {
                    return "041";
                }
                String sUTC = LocalAUTC(Largo(p, "lFechaHoraUniversal"));
                String sTipo = Texto(p, "sTipo");
                int iEstado = Entero(p, "iEstado");
                String sNombre = Texto(p, "sNombre");
                d.cCambiosDeEstado.add(Registro("lFechaHora", sUTC, "sTipo", sTipo, "iEstado", String.valueOf(iEstado), "sNombre", sNombre));
                if ("locationprovider".equalsIgnoreCase(sTipo)) {
                    d.iLocationProviders = iEstado;
                }
                String sPush = Registro("sAccion", "CambioDeEstado", "sDeviceId", sDeviceId, "sTipo", sTipo,
                        "iEstado", String.valueOf(iEstado), "lFechaHora", sUTC, "sNombre", sNombre);
                for (Dispositivo o : CompanerosConToken(sDeviceId)) {
                    EncolarPush(o.sRegistroFCM, sPush);
                }
                return "001";
            }
            case "ActualizarDatosDeVersion_V12":
                if (d == null) {
                    return "041";
                }
                d.iVersion = Entero(p, "iVersion");
                d.sIdioma = Texto(p, "sIdioma");
                d.iVersionAndroid = Entero(p, "iVersionAndroid");
                d.sMarcaModelo = Texto(p, "sMarcaModelo");
                iVersionMasNueva = Math.max(iVersionMasNueva, d.iVersion);
                return "001";
            case "ActualizarSiPuedenModificarFotoDeDispositivo_V10":
                if (d == null) {
                    return "041";
                }
                d.bPuedenModificarFoto = Booleano(p, "bPuedenModificarFoto");
                return "001";
            case "RegistrarErrorEnAlarmManager_V11":
                if (d == null) {
                    return "041";
                }
                d.bErrorEnAlarmManager = true;
                return "001";
            case "RegistrarModoAhorroEnergia_V11":
                if (d == null) {
                    return "041";
                }
                d.iModoAhorro = Entero(p, "iModoAhorro");
                d.iIgnoraEstaAppLaOptimizacion = Entero(p, "iIgnoraEstaAppLaOptimizacion");
                d.sAppsConflictivas = Texto(p, "sAppsConflictivas");
                return "001";
            case "SubirPerimetrosAlServidor_V10":
                cPerimetros.put(Texto(p, "sDeviceIdControlado"), Texto(p, "sPerimetros"));
                return "001";
            case "BajarPerimetrosDelServidor_V10": {
                String s = cPerimetros.get(Texto(p, "sDeviceIdControlado"));
                return "001" + (s == null ? "" : s);
            }
            case "RefrescarLocalizacionDeDispositivo_V10": {
                Dispositivo oControlado = cDispositivos.get(Texto(p, "sDeviceIdControlado"));
                if (oControlado == null) {
                    return "051";
                }
                if (oControlado.sRegistroFCM.isEmpty()) {
                    return "053";
                }
                PedirRefresco(sDeviceId, oControlado);
                return "001";
            }
            case "ActualizarPosicionesAntiguasDeDispositivos_V10":
                for (String sId : Texto(p, "sDeviceIdsParaActualizar").split("#")) {
                    Dispositivo oControlado = cDispositivos.get(sId.trim());
                    if (oControlado != null && !oControlado.sRegistroFCM.isEmpty()) {
                        PedirRefresco(sDeviceId, oControlado);
                    }
                }
                return "001";
            case "InformarAControladorDeQueSeHaRecibidoLaOrdenDeRefresco_V11":
            case "InformarAControladorDeQueHaFinalizadoElRrefrescoContinuo_V11": {
                Dispositivo oControlador = cDispositivos.get(Texto(p, "sDeviceIdControlador"));
                if (oControlador == null) {
                    return "041";
                }
                String sAccion = sOperacion.startsWith("InformarAControladorDeQueSeHaRecibido")
                        ? "SeHaRecibidoLaOrdenDeRefresco" : "HaFinalizadoElRefrescoContinuo";
                EncolarPush(oControlador.sRegistroFCM, Registro("sAccion", sAccion, "sDeviceId", sDeviceId));
                return "001";
            }
            case "EnviarMensajeADispositivo_V11": {
                Dispositivo oDestino = cDispositivos.get(Texto(p, "sDeviceIdDestino"));
                if (oDestino == null) {
                    return "041";
                }
                if (oDestino.sRegistroFCM.isEmpty()) {
                    return "053";
                }
                EncolarPush(oDestino.sRegistroFCM, Registro("sAccion", "Mensaje", "sDeviceId", sDeviceId, "sTexto", Texto(p, "sTexto")));
                return "001";
            }
            case "SubirTrazasDeError_V11":
                cTrazasDeError.add(Registro("sDeviceId", sDeviceId, "lFechaHora", FormatearUTC(System.currentTimeMillis()),
                        "sTraza", Texto(p, "sTraza")));
                return "001";
            case "ReportarRewardedVideoVisto_V10":
                cInformesDeRewardedVideo.add(Registro("sDeviceId", sDeviceId, "sTipo", "Visto", "iError", "0",
                        "lFechaHora", FormatearUTC(System.currentTimeMillis())));
                return "001";
            case "ReportarErrorRewardedVideo_V10":
                cInformesDeRewardedVideo.add(Registro("sDeviceId", sDeviceId, "sTipo", "Error",
                        "iError", String.valueOf(Entero(p, "iError")), "lFechaHora", FormatearUTC(System.currentTimeMillis())));
                return "001";
            default:
                throw new IllegalArgumentException("Operación desconocida: " + sOperacion);
        }
    }

    private static String ObtenerInfoDeDispositivosRelacionados(String sDeviceId) {
        Dispositivo oYo = cDispositivos.get(sDeviceId);
        if (oYo == null) {
            return "041";
        }
        Set<String> cIds = new LinkedHashSet<String>();
        cIds.add(sDeviceId);
        for (Dispositivo o : cDispositivos.values()) {
            for (Circulo c : cCirculos.values()) {
                if (c.EsMiembro(sDeviceId) && c.EsMiembro(o.sDeviceId)) {
                    cIds.add(o.sDeviceId);
                }
            }
        }
        StringBuilder sb = new StringBuilder("001");
        for (String sId : cIds) {
            Dispositivo o = cDispositivos.get(sId);
            sb.append('\n');
            sb.append("#sDeviceId=").append(o.sDeviceId);
            sb.append("#sAlias=").append(o.sAlias);
            sb.append("#iRegistroFCM=").append(o.sRegistroFCM.isEmpty() ? 0 : 1);
            sb.append("#iTipoDeVersion=").append(o.iVersion >= iVersionMasNueva ? 1 : 2);
            sb.append("#iLocationProviders=").append(o.iLocationProviders);
            sb.append("#lFechaHoraPosicion=").append(o.lFechaHoraPosicion);
            sb.append("#dLatitud=").append(o.sLatitud);
            sb.append("#dLongitud=").append(o.sLongitud);
            sb.append("#iPrecision=").append(o.iPrecision);
            sb.append("#iVelocidad=").append(o.iVelocidad);
            sb.append("#iBateria=").append(o.iBateria);
            sb.append("#sDireccion=").append(Codificar(o.sDireccion));
            sb.append("#bPuedenModificarFoto=").append(o.bPuedenModificarFoto ? 1 : 0);
            sb.append("#sKeywordDeImagen=").append(o.sKeywordDeImagen);
            sb.append("#iModoAhorro=").append(o.iModoAhorro);
            sb.append("#iIgnoraEstaAppLaOptimizacion=").append(o.iIgnoraEstaAppLaOptimizacion);
            sb.append("#sAppsConflictivas=").append(Codificar(o.sAppsConflictivas));
            sb.append("#iDatosActivados=").append(o.iDatosActivados);
            sb.append("#bErrorEnAlarmManager=").append(o.bErrorEnAlarmManager ? 1 : 0);
            sb.append('#');
        }
        return sb.toString();
    }

    private static String ObtenerCirculosDeDispositivo(String sDeviceId) {
        if (!cDispositivos.containsKey(sDeviceId)) {
            return "041";
        }
        StringBuilder sb = new StringBuilder("001");
        for (Circulo c : cCirculos.values()) {
            if (!c.EsMiembro(sDeviceId)) {
                continue;
            }
            Dispositivo oPropietario = cDispositivos.get(c.sDeviceIdPropietario);
            sb.append('\n');
            sb.append("#iId=").append(c.iId);
            sb.append("#sCirculo=").append(c.sCirculo);
            sb.append("#sCuentaPropietario=").append(oPropietario == null ? "" : oPropietario.sCuenta);
            sb.append("#sDeviceIdPropietario=").append(c.sDeviceIdPropietario);
            sb.append("#sHabilitados=").append(String.join(";", c.cHabilitados));
            sb.append("#sDeshabilitados=").append(String.join(";", c.cDeshabilitados));
            sb.append("#sKeywordDeImagen=").append(c.sKeywordDeImagen);
            sb.append('#');
        }
        return sb.toString();
    }

    private static String RegistrarCirculo(String sCirculo, String sPassword, Dispositivo d) {
        if (d == null) {
            return "041";
        }
        if (sPassword.length() < 4) {
            return "066";
        }
        String sNombre = Codificar(sCirculo);
        if (BuscarCirculoPorNombre(sNombre) != null) {
            return "040";
        }
        Circulo c = new Circulo();
        c.iId = iSiguienteCirculo++;
        c.sCirculo = sNombre;
        c.sPassword = sPassword;
        c.sDeviceIdPropietario = d.sDeviceId;
        c.cHabilitados.add(d.sDeviceId);
        cCirculos.put(c.iId, c);
        return "001";
    }

    private static String UnirseACirculo(String sCirculo, String sPassword, Dispositivo d) {
        if (d == null) {
            return "041";
        }
        Circulo c = BuscarCirculoPorNombre(Codificar(sCirculo));
        if (c == null) {
            return "042";
        }
        if (!c.sPassword.equals(sPassword)) {
            return "043";
        }
        if (!c.EsMiembro(d.sDeviceId)) {
            c.cHabilitados.add(d.sDeviceId);
        }
        return "001";
    }

    private static String ActualizarPosicion(Dispositivo d, Map<String, String> p) {
        if (d == null) {
            return "041";
        }
        long lUTC = Long.parseLong(LocalAUTC(Largo(p, "lFechaHoraUniversal")));
        String sLatitud = Texto(p, "sLatitud").trim();
        String sLongitud = Texto(p, "sLongitud").trim();
        Double.parseDouble(sLatitud);      // a malformed number is a fault, never stored
        Double.parseDouble(sLongitud);
        int iPrecision = Entero(p, "iPrecision");
        int iVelocidad = Entero(p, "iVelocidad");
        int iBateria = Entero(p, "iBateria");
        int iLocationProviders = Entero(p, "iLocationProviders");
        int iMinutosEntrePosiciones = Entero(p, "iMinutosEntrePosiciones");
        int iDatosActivados = Entero(p, "iDatosActivados");
        if (lUTC >= d.lFechaHoraPosicion) {
            d.lFechaHoraPosicion = lUTC;
            d.sLatitud = sLatitud;
            d.sLongitud = sLongitud;
            d.iPrecision = iPrecision;
            d.iVelocidad = iVelocidad;
            d.iBateria = iBateria;
            d.iLocationProviders = iLocationProviders;
            d.iMinutosEntrePosiciones = iMinutosEntrePosiciones;
            d.iDatosActivados = iDatosActivados;
            d.sExtra = Texto(p, "sExtra");
            d.sDireccion = "";
        }
        String sPush = Registro("sAccion", "NuevaPosicion", "sDeviceId", d.sDeviceId, "lFechaHora", String.valueOf(lUTC),
                "dLatitud", sLatitud, "dLongitud", sLongitud, "iPrecision", String.valueOf(iPrecision),
                "iVelocidad", String.valueOf(iVelocidad), "iBateria", String.valueOf(iBateria), "sDireccion", "");
        for (Dispositivo o : CompanerosConToken(d.sDeviceId)) {
            EncolarPush(o.sRegistroFCM, sPush);
        }
        return "001";
    }

    private static void PedirRefresco(String sDeviceIdControlador, Dispositivo oControlado) {
        cPeticionesDeRefresco.add(Registro("sDeviceIdControlador", sDeviceIdControlador,
                "sDeviceIdControlado", oControlado.sDeviceId, "lFechaHora", FormatearUTC(System.currentTimeMillis())));
        EncolarPush(oControlado.sRegistroFCM, Registro("sAccion", "RefrescarLocalizacion", "sDeviceIdControlador", sDeviceIdControlador));
    }

    /** The other devices with a token in the circles where sDeviceId is an enabled member. */
    private static List<Dispositivo> CompanerosConToken(String sDeviceId) {
        Set<String> cIds = new LinkedHashSet<String>();
        for (Circulo c : cCirculos.values()) {
            if (c.cHabilitados.contains(sDeviceId)) {
                cIds.addAll(c.cHabilitados);
                cIds.addAll(c.cDeshabilitados);
            }
        }
        cIds.remove(sDeviceId);
        List<Dispositivo> cResultado = new ArrayList<Dispositivo>();
        for (String sId : cIds) {
            Dispositivo o = cDispositivos.get(sId);
            if (o != null && !o.sRegistroFCM.isEmpty()) {
                cResultado.add(o);
            }
        }
        return cResultado;
    }

    private static Circulo BuscarCirculoPorNombre(String sNombreCodificado) {
        for (Circulo c : cCirculos.values()) {
            if (c.sCirculo.equals(sNombreCodificado)) {
                return c;
            }
        }
        return null;
    }

    private static String NuevaKeyword() {
        lUltimaKeyword = Math.max(System.currentTimeMillis(), lUltimaKeyword + 1);
        return String.valueOf(lUltimaKeyword);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static String Texto(Map<String, String> p, String sNombre) {
        String s = p.get(sNombre);
        return s == null ? "" : s;
    }

    private static int Entero(Map<String, String> p, String sNombre) {
        return Integer.parseInt(Texto(p, sNombre).trim());
    }

    private static long Largo(Map<String, String> p, String sNombre) {
        return Long.parseLong(Texto(p, sNombre).trim());
    }

    private static boolean Booleano(Map<String, String> p, String sNombre) {
        String s = Texto(p, sNombre).trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /** #clave=valor#...# with each value URL-encoded (UTF-8). */
    static String Registro(String... asClavesYValores) {
        StringBuilder sb = new StringBuilder("#");
        for (int i = 0; i + 1 < asClavesYValores.length; i += 2) {
            sb.append(asClavesYValores[i]).append('=').append(Codificar(asClavesYValores[i + 1])).append('#');
        }
        return sb.toString();
    }

    static String Codificar(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String FormatearUTC(long lMilisegundos) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(lMilisegundos));
    }

    /** Local yyyyMMddHHmmss (JVM default time zone; hour 24 read as 00) to UTC yyyyMMddHHmmss. */
    static String LocalAUTC(long lLocal) {
        String s = String.valueOf(lLocal);
        if (s.length() != 14) {
            throw new IllegalArgumentException("Fecha y hora no válida (yyyyMMddHHmmss): " + s);
        }
        int iHora = Integer.parseInt(s.substring(8, 10));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1,
                Integer.parseInt(s.substring(6, 8)), iHora == 24 ? 0 : iHora,
                Integer.parseInt(s.substring(10, 12)), Integer.parseInt(s.substring(12, 14)));
        return FormatearUTC(c.getTimeInMillis());
    }

    private static Element PrimerHijo(Element ePadre, String sNombreLocal) {
        for (Node n = ePadre.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (sNombreLocal == null || sNombreLocal.equals(NombreLocal(n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String NombreLocal(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    static String EscaparXml(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String LeerParametroDeConsulta(String sConsulta, String sNombre) throws UnsupportedEncodingException {
        if (sConsulta != null) {
            for (String sPar : sConsulta.split("&")) {
                int i = sPar.indexOf('=');
                if (i > 0 && sPar.substring(0, i).equals(sNombre)) {
                    return URLDecoder.decode(sPar.substring(i + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private static byte[] LeerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream oBuffer = new ByteArrayOutputStream();
        byte[] ab = new byte[8192];
        int n;
        while ((n = in.read(ab)) != -1) {
            oBuffer.write(ab, 0, n);
        }
        return oBuffer.toByteArray();
    }

    private static void Responder(HttpExchange oIntercambio, int iEstado, String sTipo, String sCuerpo) throws IOException {
        byte[] ab = sCuerpo.getBytes("UTF-8");
        oIntercambio.getResponseHeaders().set("Content-Type", sTipo);
        oIntercambio.sendResponseHeaders(iEstado, ab.length == 0 ? -1 : ab.length);
        if (ab.length > 0) {
            OutputStream out = oIntercambio.getResponseBody();
            out.write(ab);
            out.close();
        }
    }
}
