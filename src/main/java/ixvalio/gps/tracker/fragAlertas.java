/*
 * Shows and edits the alert settings for one tracked device, chosen from
 * ActPrincipal.cDispositivos, as a vertical list of rows in llAlertas. The list holds one row per
 * stored perimeter, then one power on/off row, then one battery row. Each row's view is tagged
 * with a clsAlerta that is read from SQLite, or filled with defaults and inserted when the device
 * has no row. Tapping a row's icon only flips iMostrarNotificacion on that object. SalvarAlertas
 * writes the tags back on pause and before a device switch, replacing the device's rows inside a
 * transaction, and onStop asks clsServicioDeAlertas to re-check the device's last position and
 * battery against the new settings.
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class fragAlertas extends Fragment
{
    /**
     * Request codes for the two activities started for a result; onActivityResult tells their
     * replies apart by these values.
     */
    private static final int ACTIVITY_RESULT_CONFIGURACION_POR_DEFECTO_DE_ALERTAS = 1001;
    private static final int ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVO = 1002;

    /**
     * Holds the bundle passed to onCreateView; restoring the selected device reads the method
     * parameter directly.
     */
    Bundle oSavedInstanceState = null;
    clsLog oLog;
    LinearLayout llCabecera, llAlertas;
    ImageView imgFoto;
    TextView lblDispositivo;
    /**
     * Alert kinds stored in clsAlerta.iTipo. SalvarAlertas picks the target table by them, and the
     * numbers do not follow screen order: rows are laid out as perimeter (3), power (1), battery
     * (2).
     */
    private static final int iALERTA_ENCENDIDO_APAGADO = 1;
    private static final int iALERTA_PERIMETRO = 3;
    private static final int iALERTA_BATERIA = 2;

    /**
     * Non-temporary perimeters sorted by name, filled by LeerPerimetros. Each entry becomes one
     * perimeter row for whichever device is shown, so the list is shared across device switches.
     */
    ArrayList<clsPerimetro> cPerimetros = new ArrayList<>();

    /**
     * A single instance fades the header from full to 10% opacity when it is tapped, as feedback
     * before the device picker opens.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.1f);      //Animación de transición para dar respuesta visual al usuario al hacer clic en un botón.

    /**
     * Device whose rows are on screen. It stays null when there are no devices or the restored id
     * is not found, and onPause and onSaveInstanceState check for null before using it.
     */
    clsDispositivo oDispositivoSeleccionado = null;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v;

        // Without this the fragment's menu callbacks are not called and the configure action does
        // not appear.
        setHasOptionsMenu(true);

        v = inflater.inflate(R.layout.layout_frag_alertas, container, false);

        oLog = new clsLog(this.getActivity(), "Main.txt");

        oSavedInstanceState = savedInstanceState;

        llCabecera = (LinearLayout)v.findViewById(R.id.llCabecera);
        imgFoto = (ImageView)v.findViewById(R.id.imgFoto);
        lblDispositivo = (TextView)v.findViewById(R.id.lblDispositivo);
        llAlertas = (LinearLayout)v.findViewById(R.id.llAlertas);

        llCabecera.setOnClickListener(onllCabecera);

        // Only rows built by the Mostrar methods may live here, because SalvarAlertas casts every
        // child's tag to clsAlerta.
        llAlertas.removeAllViews();

        // A null device list leaves the screen empty with no device selected, and no toast is
        // shown.
        if (ActPrincipal.cDispositivos != null) {
            if (ActPrincipal.cDispositivos.size() == 0) {
                MostrarToast(getString(R.string.NoHayDispositivosQueMostrar));
            } else {
                // Perimeters must be loaded before MostrarAlertas runs, because the perimeter rows
                // are built from cPerimetros and not from a fresh query.
                LeerPerimetros();

                // A first start picks the first device. After recreation the id saved by
                // onSaveInstanceState is used, with a missing key turned into "". If
                // BuscarDispositivo finds nothing, the "No devices" toast is shown and no rows are
                // drawn.
                if (savedInstanceState == null) {
                    oDispositivoSeleccionado = ActPrincipal.cDispositivos.get(0);
                } else {
                    String sDeviceIdSeleccionado = savedInstanceState.getString("sDeviceIdSeleccionado");
                    if (sDeviceIdSeleccionado == null) sDeviceIdSeleccionado = "";
                    oDispositivoSeleccionado = ActPrincipal.BuscarDispositivo(sDeviceIdSeleccionado);
                }

                if (oDispositivoSeleccionado == null) {
                    MostrarToast("No devices");
                } else {
                    MostrarAlertas(oDispositivoSeleccionado);
                }
            }

        }

        return v;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saving here persists icon toggles before the fragment leaves the foreground. It is
        // skipped when no device is shown, since llAlertas is then empty.
        if (oDispositivoSeleccionado != null) {
            SalvarAlertas(oDispositivoSeleccionado);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // The device may be null here; ComprobarSiHayAlertasConNuevosValores checks for that and
        // then does nothing.
        ComprobarSiHayAlertasConNuevosValores(oDispositivoSeleccionado);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState ){
        super.onSaveInstanceState(savedInstanceState);
        if (oDispositivoSeleccionado != null) {
            // Read back under the same key in onCreateView so the same device is shown after
            // recreation.
            savedInstanceState.putString("sDeviceIdSeleccionado", oDispositivoSeleccionado.sDeviceId);
        }
    }

    //Menú para Opciones o Audio y Vibración
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_frag_alertas, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;

        // Only the configure action is handled here; any other item goes to the default handling
        // and its result is returned.
        if (item.getItemId() == R.id.actionbar_Configurar) {
            AbrirConfiguracion();
            bRet = true;
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return  bRet;
    }

    private void AbrirConfiguracion() {
        Intent intent;
        intent = new Intent(this.getActivity(), ActConfiguracionPorDefectoDeAlertas.class);
        intent.putExtra("xxx", "xxx");
        startActivityForResult(intent, ACTIVITY_RESULT_CONFIGURACION_POR_DEFECTO_DE_ALERTAS);
    }

    private void SeleccionarDispositivosParaMostrar() {
        Intent oIntent = new Intent(this.getActivity(), ActSeleccionarUnDispositivo.class);
        oIntent.putExtra("sTitulo", getString(R.string.SeleccioneDispositivoParaAlerta));
        // The picker must return an "sDeviceId" extra, which onActivityResult looks up with
        // ActPrincipal.BuscarDispositivo.
        startActivityForResult(oIntent, ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVO);
    }

    //Resutados del intent
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The current device's rows are saved first, because MostrarAlertas clears llAlertas and
        // the tagged objects carrying unsaved toggles go with it.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVO)
        {
            if (oDispositivoSeleccionado != null) {
                SalvarAlertas(oDispositivoSeleccionado);
            }
            String sDeviceId = data.getStringExtra("sDeviceId");
            // If the id is not found the selection becomes null and the previous rows stay on
            // screen, but onPause will no longer save them.
            oDispositivoSeleccionado = ActPrincipal.BuscarDispositivo(sDeviceId);

            if (oDispositivoSeleccionado != null) {
                MostrarAlertas(oDispositivoSeleccionado);
            }
        }
        else
        {
            // Any reply from the defaults screen, including a cancelled one, rewrites every
            // alert's sound and vibration and then redraws from the database.
            if (requestCode == ACTIVITY_RESULT_CONFIGURACION_POR_DEFECTO_DE_ALERTAS) {
                ModificarTodasLasAlertasConValoresPorDefecto();
                if (oDispositivoSeleccionado != null) {
                    MostrarAlertas(oDispositivoSeleccionado);
                }
            }
        }
    }

    //Duplica las comillas simples para poder usar el texto dentro de un literal SQL
    private static String EscaparSQL(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Sets the default sound and vibration from ActPrincipal.oPreferencias on every row of all
     * three alert tables, for all devices, then reads each table back and logs every sSonido. The
     * perimeter UPDATE has no bTemporal filter, while the read-back lists only rows with
     * bTemporal=0.
     */
    void ModificarTodasLasAlertasConValoresPorDefecto() {
        oLog.Escribir("ModificarTodasLasAlertasConValoresPorDefecto 1");
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
        String sSQL;

        // The vibration value is an int and goes into the SQL without quotes; only the sound text
        // needs escaping.
        sSQL = "UPDATE tbAlertasEncendidoApagado SET sSonido='" + EscaparSQL(ActPrincipal.oPreferencias.sAlertasTonoPorDefecto) + "', iVibracion=" + ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto;
        // A failed UPDATE is logged and toasted, and the next table is still tried.
        if (!db.EjecutarSQL(sSQL)) {
            oLog.Escribir(db.sUltimoError);
            MostrarToast(db.sUltimoError);
        }

        sSQL = "UPDATE tbAlertasBateria SET sSonido='" + EscaparSQL(ActPrincipal.oPreferencias.sAlertasTonoPorDefecto) + "', iVibracion=" + ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto;
        if (!db.EjecutarSQL(sSQL)) {
            oLog.Escribir(db.sUltimoError);
            MostrarToast(db.sUltimoError);
        }

        sSQL = "UPDATE tbAlertasPerimetros SET sSonido='" + EscaparSQL(ActPrincipal.oPreferencias.sAlertasTonoPorDefecto) + "', iVibracion=" + ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto;
        if (!db.EjecutarSQL(sSQL)) {
            oLog.Escribir(db.sUltimoError);
            MostrarToast(db.sUltimoError);
        }

        // The writing handle is closed before a second handle is opened for the read-back.
        db.Cerrar();
        oLog.Escribir("ModificarTodasLasAlertasConValoresPorDefecto fin");

        clsBaseDeDatos db1 = new clsBaseDeDatos(getActivity());

        sSQL = "SELECT * FROM tbAlertasEncendidoApagado";
        oLog.Escribir("tbAlertasEncendidoApagado");
        Cursor c = db1.ObtenerQuery(sSQL);
        // The count check is needed because the do-while reads the current row before testing
        // moveToNext, which would fail on an empty cursor.
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                oLog.Escribir(c.getString(c.getColumnIndex("sSonido")));
            } while (c.moveToNext());
        }
        c.close();

        sSQL = "SELECT * FROM tbAlertasBateria";
        oLog.Escribir("tbAlertasBateria");
        c = db1.ObtenerQuery(sSQL);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                oLog.Escribir(c.getString(c.getColumnIndex("sSonido")));
            } while (c.moveToNext());
        }
        c.close();

        sSQL = "SELECT * FROM tbAlertasPerimetros WHERE bTemporal=0";
        oLog.Escribir("tbAlertasBateria");
        c = db1.ObtenerQuery(sSQL);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                oLog.Escribir(c.getString(c.getColumnIndex("sSonido")));
            } while (c.moveToNext());
        }
        c.close();

        db1.Cerrar();

    }

    /**
     * Clears the list and appends rows in a fixed order: perimeters, power, battery. SalvarAlertas
     * walks the children in this order, and the header shows the device's image and alias.
     */
    void MostrarAlertas(clsDispositivo oDispositivo) {
        llAlertas.removeAllViews();

        imgFoto.setImageBitmap(oDispositivo.bmpImagen);
        lblDispositivo.setText(oDispositivo.sAlias);


        MostrarAlertasDePerimetros(oDispositivo);

        MostrarAlertasEncendidoApagado(oDispositivo);

        MostrarAlertasDeBateria(oDispositivo);
    }

    /**
     * Works in two passes over the rows on screen. The first pass re-reads iVecesMostrado (and
     * iDentroFuera for perimeters) for enabled perimeter and battery rows, so the rewrite keeps
     * the values stored now rather than those read when the rows were drawn. The second pass
     * deletes the device's rows and inserts one per view inside a transaction, and once it
     * commits, it schedules perimeter synchronisation.
     */
    void SalvarAlertas(clsDispositivo oDispositivo) {
        oLog.Escribir("SalvarAlertas 1");
        clsAlerta oAlerta;
        String sSQL;
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());

        int i;
        for (i=0; i<llAlertas.getChildCount(); i++) {
            View oViewAlerta = llAlertas.getChildAt(i);
            oAlerta = (clsAlerta)oViewAlerta.getTag();
            // Disabled rows skip the refresh. A disabled battery row is written back with the
            // counter read at draw time, and a disabled perimeter row is not written at all.
            if (oAlerta.iMostrarNotificacion == 1) {
                if (oAlerta.iTipo == iALERTA_PERIMETRO) {
                    // Only the non-temporary row for this perimeter is read, matching the rows
                    // that the DELETE below replaces.
                    sSQL = "SELECT * FROM tbAlertasPerimetros WHERE sDeviceId LIKE '" + EscaparSQL(oDispositivo.sDeviceId) + "' AND iPerimetro=" + oAlerta.oPerimetro.iPerimetro + " AND bTemporal=0";
                    Cursor c = db.ObtenerQuery(sSQL);

                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            oAlerta.iVecesMostrado = c.getInt(c.getColumnIndex("iVecesMostrado"));
                            oAlerta.iDentroFuera = c.getInt(c.getColumnIndex("iDentroFuera"));
                        }
                        c.close();
                    }
                }
                else if (oAlerta.iTipo == iALERTA_BATERIA) {
                    sSQL = "SELECT * FROM tbAlertasBateria WHERE sDeviceId LIKE '" + EscaparSQL(oDispositivo.sDeviceId) + "'";
                    Cursor c = db.ObtenerQuery(sSQL);

                    if (c != null) {
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            oAlerta.iVecesMostrado = c.getInt(c.getColumnIndex("iVecesMostrado"));
                        }
                        c.close();
                    }
                }
            }
        }

        // The three DELETEs and the INSERTs form one unit. A failed DELETE or perimeter INSERT
        // cancels it, leaving the device's previous rows in place, then closes the handle and
        // returns.
        db.IniciarTransaccion();

        oLog.Escribir("SalvarAlertas 2a");

        // Delete-then-insert acts as a replace, so each device keeps exactly the rows that are on
        // screen.
        sSQL = "DELETE FROM tbAlertasEncendidoApagado WHERE sDeviceId='" + EscaparSQL(oDispositivo.sDeviceId) + "'";
        if (!db.EjecutarSQL(sSQL)) {
            oLog.Escribir(db.sUltimoError);
            MostrarToast(db.sUltimoError);
            db.CancelarTransaccion();
            db.Cerrar();
            return;
        }

        oLog.Escribir("SalvarAlertas 2b");

        sSQL = "DELETE FROM tbAlertasBateria WHERE sDeviceId='" + EscaparSQL(oDispositivo.sDeviceId) + "'";
        if (!db.EjecutarSQL(sSQL)) {
            oLog.Escribir(db.sUltimoError);
            MostrarToast(db.sUltimoError);
            db.CancelarTransaccion();
            db.Cerrar();
            return;
        }

        oLog.Escribir("SalvarAlertas 3");

        //Sólo se borran los perímetros no temporales (bTemporal=0), el resto no.
        sSQL = "DELETE FROM tbAlertasPerimetros WHERE sDeviceId='" + EscaparSQL(oDispositivo.sDeviceId) + "' AND bTemporal=0";
        if (!db.EjecutarSQL(sSQL)) {
            oLog.Escribir(db.sUltimoError);
            MostrarToast(db.sUltimoError);
            db.CancelarTransaccion();
            db.Cerrar();
            return;
        }

        // The second pass inserts one row per view. Example: three perimeters with one enabled
        // gives one perimeter row, one power row and one battery row, because power and battery
        // are always written with their flag but perimeter rows only when enabled.
        for (i=0; i<llAlertas.getChildCount(); i++) {
            View oViewAlerta = llAlertas.getChildAt(i);
            oAlerta = (clsAlerta)oViewAlerta.getTag();
            if (oAlerta.iTipo == iALERTA_ENCENDIDO_APAGADO) {
                sSQL =  "INSERT INTO tbAlertasEncendidoApagado (sDeviceId, iMostrarNotificacion, sSonido, iVibracion, bEliminable) VALUES ('" + EscaparSQL(oDispositivo.sDeviceId) + "', " + oAlerta.iMostrarNotificacion + ", '" + EscaparSQL(oAlerta.sSonido) + "', " + oAlerta.iVibracion + ", " + (oAlerta.bEliminable ? 1 : 0) + ")";
                if (!db.EjecutarSQL(sSQL)) {
                    oLog.Escribir(db.sUltimoError);
                    MostrarToast(db.sUltimoError);
                    db.Cerrar();
                    return;
                }
            }
            else if (oAlerta.iTipo == iALERTA_BATERIA) {
                // The threshold column is always written as 15, whatever value was read into
                // oAlerta.iBateria; the counter comes from the refresh in the first pass.
                sSQL =  "INSERT INTO tbAlertasBateria        (sDeviceId,                            iBateria,                  iMostrarNotificacion,             sSonido,                       iVibracion,                  bEliminable,      iVecesMostrado  ) VALUES ('" + EscaparSQL(oDispositivo.sDeviceId) + "', " + 15 + ", " + oAlerta.iMostrarNotificacion + ", '" + EscaparSQL(oAlerta.sSonido) + "', " + oAlerta.iVibracion + ", " + (oAlerta.bEliminable ? 1 : 0) + ", " + oAlerta.iVecesMostrado + ")";
                if (!db.EjecutarSQL(sSQL)) {
                    oLog.Escribir(db.sUltimoError);
                    MostrarToast(db.sUltimoError);
                    db.Cerrar();
                    return;
                }
            }
            else if (oAlerta.iTipo == iALERTA_PERIMETRO && oAlerta.iMostrarNotificacion == 1) {
                // bTemporal is always written as 0, so a perimeter alert saved from this screen
                // becomes non-temporary even if its stored row was temporary.
                sSQL =  "INSERT INTO tbAlertasPerimetros        (sDeviceId,                            iPerimetro,                  iEntrarSalir,                             sSonido,                       iVibracion,                  bEliminable,      iVecesMostrado,     iDentroFuera,   bTemporal) VALUES ('" + EscaparSQL(oDispositivo.sDeviceId) + "', " + oAlerta.oPerimetro.iPerimetro + ", " + oAlerta.iEntrarSalirEnPerimetro + ", '" + EscaparSQL(oAlerta.sSonido) + "', " + oAlerta.iVibracion + ", " + (oAlerta.bEliminable ? 1 : 0) + ", " + oAlerta.iVecesMostrado + ", " + oAlerta.iDentroFuera + ", 0)";
                if (!db.EjecutarSQL(sSQL)) {
                    oLog.Escribir(db.sUltimoError);
                    MostrarToast(db.sUltimoError);
                    db.CancelarTransaccion();
                    db.Cerrar();
                    return;
                }
            }
        }

        oLog.Escribir("SalvarAlertas 5");

        // Commits the deletes and inserts together; the synchronisation below runs only after a
        // successful commit.
        db.FinalizarTransaccion();
        db.Cerrar();

        // The sync alarm is set only when preferences are loaded; otherwise the save still stands
        // and only a log line is written.
        if (ActPrincipal.oPreferencias == null) {
            oLog.Escribir("ActPrincipal.oPreferencias == null");
        } else {
            oLog.Escribir("SalvarAlertas 7. Creando alerta para sincronizar en " + ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros + " minutos");
            // The delay comes from preferences in minutes; for example, a value of 5 is passed to
            // the alarm as 5.
            clsGlobal.EstablecerAlarmaParaSincronizarPerimetros(getActivity(), ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros);
            oLog.Escribir("SalvarAlertas fin");
        }
    }

    /**
     * Sends the device's last known data to clsServicioDeAlertas so alerts are checked against the
     * settings just saved. It makes at most two requests: one for the perimeter check when a last
     * circle exists, and one for the battery check when a position exists.
     */
    void ComprobarSiHayAlertasConNuevosValores(clsDispositivo oDispositivo) {
        if (oDispositivo != null) {
            oLog.Escribir("ComprobarSiHayAlertasConNuevosValores 1: Lanzamos las alertas a ver si hay cambios con los parámetros actuales");

            if (oDispositivo.oUltimoCirculo != null) {
                oLog.Escribir("Posición");
                // The position sent is the drawn circle's centre, with its radius passed as
                // iPrecision.
                final Intent servicio = new Intent(getActivity(), clsServicioDeAlertas.class);
                servicio.putExtra("sComando", "AlertaPerimetro");
                servicio.putExtra("sDeviceId", oDispositivo.sDeviceId);
                servicio.putExtra("dLatitud", oDispositivo.oUltimoCirculo.getCenter().latitude);
                servicio.putExtra("dLongitud", oDispositivo.oUltimoCirculo.getCenter().longitude);
                servicio.putExtra("iPrecision", oDispositivo.oUltimoCirculo.getRadius());
                // The timestamp is the current time converted by ObtenerFechaHoraUniversal, not
                // the time of the fix.
                servicio.putExtra("lFechaHora", clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis()));
                // startService returns null when the service cannot be found, and only then is the
                // error logged and toasted.
                if (getActivity().startService(servicio) == null) {
                    oLog.Escribir("Error al iniciar clsServicioDeAlertas");
                    MostrarToast("Ixvalio Tracker Viewer:\nError starting alarm service.");
                }
            }

            if (oDispositivo.oPosicion != null) {
                oLog.Escribir("Batería");
                final Intent servicio = new Intent(getActivity(), clsServicioDeAlertas.class);
                servicio.putExtra("sComando", "AlertaNuevaPosicion");    // El servicio lee la última posición guardada (batería y perímetros)
                servicio.putExtra("sDeviceId", oDispositivo.sDeviceId);
                // Only the battery level of the last position is sent with this command.
                servicio.putExtra("iBateria", oDispositivo.oPosicion.iBateria);
                servicio.putExtra("lFechaHora", clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis()));
                if (getActivity().startService(servicio) == null) {
                    oLog.Escribir("Error al iniciar clsServicioDeAalertas.");
                    MostrarToast("Ixvalio Tracker Viewer:\nError starting alarm service.");
                }
            }
            oLog.Escribir("ComprobarSiHayAlertasConNuevosValores fin");
        }
    }

    //Alerta: Encendido-Apagado
    void MostrarAlertasEncendidoApagado(clsDispositivo oDispositivo) {
        oLog.Escribir("MostrarAlertasDeEncendidoApagado para '" + oDispositivo.sDeviceId + "'");

        clsAlerta oAlerta;
        oAlerta = new clsAlerta();

        String sSQL;
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());

        Cursor c;

        sSQL = "SELECT * FROM tbAlertasEncendidoApagado WHERE sDeviceId LIKE '" + EscaparSQL(oDispositivo.sDeviceId) + "'";
        c = db.ObtenerQuery(sSQL);
        // If the query fails, no row is added for this alert, and the rest of the list is still
        // built.
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
        } else {
            // Only the first matching row is used if LIKE matches more than one.
            if (c.getCount() > 0) {
                c.moveToFirst();

                // A missing column gives getColumnIndex -1, and the getter then throws. The error
                // is toasted, and the object keeps whatever was set before the failure.
                try
                {
                    oAlerta.iTipo = iALERTA_ENCENDIDO_APAGADO;
                    oAlerta.iMostrarNotificacion = c.getInt(c.getColumnIndex("iMostrarNotificacion"));
                    oAlerta.sSonido = c.getString(c.getColumnIndex("sSonido"));
                    // A null sound becomes empty so later SQL writes '' rather than 'null'.
                    if (oAlerta.sSonido == null) {
                        oAlerta.sSonido = "";
                    }
                    oAlerta.iVibracion = c.getInt(c.getColumnIndex("iVibracion"));
                    oAlerta.bEliminable = (c.getInt(c.getColumnIndex("bEliminable")) == 1);

                }
                catch (Exception err)
                {
                    oLog.Escribir(err.toString());
                    MostrarToast(err.toString());
                }
            }
            else
            {
                //Creamos uno por defecto
                oAlerta.iTipo = iALERTA_ENCENDIDO_APAGADO;
                oAlerta.iMostrarNotificacion = 0;
                oAlerta.sSonido = ActPrincipal.oPreferencias.sAlertasTonoPorDefecto;
                oAlerta.iVibracion = ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto;
                oAlerta.bEliminable = true;
                oAlerta.iMostrarNotificacion = 0;
                oAlerta.bEliminable = true;

                // This insert runs on its own, outside any transaction; a failure only shows a
                // dialog, and the default row is still drawn.
                sSQL =   "INSERT INTO tbAlertasEncendidoApagado        (sDeviceId,                            iMostrarNotificacion,             sSonido,                       iVibracion,                  bEliminable)" +
                         " VALUES ('" + EscaparSQL(oDispositivo.sDeviceId) + "', " + oAlerta.iMostrarNotificacion + ", '" + EscaparSQL(oAlerta.sSonido) + "', " + oAlerta.iVibracion + ", " + (oAlerta.bEliminable ?  1 : 0) + ")";

                if (!db.EjecutarSQL(sSQL))
                {
                    MessageBox("Error creating default record:" + '\n' + db.sUltimoError);
                }

            }
            c.close();

            db.Cerrar();

            LayoutInflater systemService = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params are set by hand: full width, content
            // height and a 16 dp bottom margin.
            View oViewAlerta = getActivity().getLayoutInflater().inflate(R.layout.layout_alerta, null);
            llAlertas.addView(oViewAlerta);
            // SalvarAlertas reads the root view's tag. The same object is put on the icon below,
            // so a toggle through the icon changes what gets saved.
            oViewAlerta.setTag(oAlerta);
            LinearLayout.LayoutParams oLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            oLinearLayoutParams.setMargins(0, 0, 0, ConvertirDPenPX(16));
            oViewAlerta.setLayoutParams(oLinearLayoutParams);
            ImageView oImageView = (ImageView)oViewAlerta.findViewById(R.id.imgIcono);
            TextView lblNombreDeAlerta = (TextView)oViewAlerta.findViewById(R.id.lblNombreDeAlerta);
            TextView lblDetalleDeAlerta = (TextView)oViewAlerta.findViewById(R.id.lblDetalleDeAlerta);

            oImageView.setTag(oAlerta);
            MostrarIconoDeAlerta(oImageView);
            oImageView.setOnClickListener(onimgIcono);

            lblNombreDeAlerta.setText(getString(R.string.AlertaEncendidoApagado));

            // The detail string takes the device alias as its format argument.
            String sAux = String.format(getString(R.string.AlertaEncendidoApagadoDetalle), oDispositivo.sAlias);
            lblDetalleDeAlerta.setText(sAux);
        }
    }

    //Alerta: Batería
    void MostrarAlertasDeBateria(clsDispositivo oDispositivo) {
        oLog.Escribir("MostrarAlertasDeBateria para '" + oDispositivo.sDeviceId + "'");

        clsAlerta oAlerta;
        oAlerta = new clsAlerta();

        String sSQL;
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());

        Cursor c;

        sSQL = "SELECT * FROM tbAlertasBateria WHERE sDeviceId LIKE '" + EscaparSQL(oDispositivo.sDeviceId) + "'";
        c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
        } else {
            if (c.getCount() > 0) {
                c.moveToFirst();

                try
                {
                    oAlerta.iTipo = iALERTA_BATERIA;
                    // iBateria is read but not shown; SalvarAlertas writes 15 in its place.
                    oAlerta.iBateria = c.getInt(c.getColumnIndex("iBateria"));
                    oAlerta.iMostrarNotificacion = c.getInt(c.getColumnIndex("iMostrarNotificacion"));
                    oAlerta.sSonido = c.getString(c.getColumnIndex("sSonido"));
                    if (oAlerta.sSonido == null) {
                        oAlerta.sSonido = "";
                    }
                    oAlerta.iVibracion = c.getInt(c.getColumnIndex("iVibracion"));
                    oAlerta.bEliminable = (c.getInt(c.getColumnIndex("bEliminable")) == 1);

                }
                catch (Exception err)
                {
                    oLog.Escribir(err.toString());
                    MostrarToast(err.toString());
                }
            }
            else
            {
                //Creamos uno por defecto
                oAlerta.iTipo = iALERTA_BATERIA;
                oAlerta.iBateria = 15;
                oAlerta.iMostrarNotificacion = 0;
                oAlerta.sSonido = ActPrincipal.oPreferencias.sAlertasTonoPorDefecto;
                oAlerta.iVibracion = ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto;
                oAlerta.bEliminable = true;
                oAlerta.iMostrarNotificacion = 0;

                sSQL =   "INSERT INTO tbAlertasBateria        (sDeviceId,                            iBateria,                  iMostrarNotificacion,             sSonido,                       iVibracion,                  bEliminable)" +
                         " VALUES ('" + EscaparSQL(oDispositivo.sDeviceId) + "', " + oAlerta.iBateria + ", " + oAlerta.iMostrarNotificacion + ", '" + EscaparSQL(oAlerta.sSonido) + "', " + oAlerta.iVibracion + ", " + (oAlerta.bEliminable ?  1 : 0) + ")";

                if (!db.EjecutarSQL(sSQL))
                {
                    MessageBox("Error creating default record:" + '\n' + db.sUltimoError);
                }

            }
            c.close();

            db.Cerrar();

            LayoutInflater systemService = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View oViewAlerta = getActivity().getLayoutInflater().inflate(R.layout.layout_alerta, null);
            llAlertas.addView(oViewAlerta);
            oViewAlerta.setTag(oAlerta);
            LinearLayout.LayoutParams oLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            oLinearLayoutParams.setMargins(0, 0, 0, ConvertirDPenPX(16));
            oViewAlerta.setLayoutParams(oLinearLayoutParams);
            ImageView oImageView = (ImageView)oViewAlerta.findViewById(R.id.imgIcono);
            TextView lblNombreDeAlerta = (TextView)oViewAlerta.findViewById(R.id.lblNombreDeAlerta);
            TextView lblDetalleDeAlerta = (TextView)oViewAlerta.findViewById(R.id.lblDetalleDeAlerta);

            oImageView.setTag(oAlerta);
            MostrarIconoDeAlerta(oImageView);
            oImageView.setOnClickListener(onimgIcono);

            lblNombreDeAlerta.setText(getString(R.string.AlertaBateria));
            String sAux = String.format(getString(R.string.AlertaBateriaDetalle), oDispositivo.sAlias);
            lblDetalleDeAlerta.setText(sAux);
        }
    }



    //Alerta: Perímetros
    void LeerPerimetros() {
        oLog.Escribir("LeerPerimetros 1 ");

        // Clearing first means an early return leaves an empty list rather than perimeters from an
        // earlier load.
        cPerimetros.clear();

        String sSQL;
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());

        Cursor c;

        // COLLATE NOCASE sorts "alpha" before "Beta", where plain binary order would put "Beta"
        // first.
        sSQL = "SELECT * FROM tbPerimetrosDelControlador WHERE bTemporal=0 ORDER BY sNombre COLLATE NOCASE ASC";
        c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return;
        }

        if (c.getCount() == 0) {
            oLog.Escribir("No hay datos");
            c.close();
            db.Cerrar();
            return;
        }

        oLog.Escribir("LeerPerimetros 2");

        cPerimetros.clear();
        c.moveToFirst();
        do {
            try {
                clsPerimetro oPerimetro = new clsPerimetro();
                oPerimetro.iPerimetro = c.getInt(c.getColumnIndex("iPerimetro"));
                oLog.Escribir("Leyendo perimetro " + oPerimetro.iPerimetro);
                oPerimetro.sNombre = c.getString(c.getColumnIndex("sNombre"));
                oPerimetro.dLatitud = c.getDouble(c.getColumnIndex("dLatitud"));
                oPerimetro.dLongitud = c.getDouble(c.getColumnIndex("dLongitud"));
                oPerimetro.iRadio = c.getInt(c.getColumnIndex("iRadio"));
                oPerimetro.bTemporal = c.getInt(c.getColumnIndex("bTemporal")) == 1;
                cPerimetros.add(oPerimetro);
            } catch (Exception err) {
                oLog.Escribir(err.toString());
                MostrarToast("Geofence format error");
            }

        } while (c.moveToNext());

        c.close();
        db.Cerrar();

        oLog.Escribir("LeerPerimetros fin");
    }

    /**
     * Starts with a disabled default alert for every perimeter in cPerimetros, overlays the
     * device's stored settings, then draws one row per perimeter. Stored rows for perimeters
     * missing from cPerimetros are ignored, and a failed query draws no perimeter rows at all, not
     * even defaults.
     */
    void MostrarAlertasDePerimetros(clsDispositivo oDispositivo) {
        oLog.Escribir("MostrarAlertasDePerimetros para '" + oDispositivo.sDeviceId + "'");

        clsAlerta oAlerta;
        Map<Integer, clsAlerta> mapAlertasDePerimetros = new LinkedHashMap<>();

        for (clsPerimetro oPerimetroAux : cPerimetros) {
            oAlerta = new clsAlerta();
            oAlerta.iTipo = iALERTA_PERIMETRO;
            oAlerta.iMostrarNotificacion = 0;
            oAlerta.sSonido = ActPrincipal.oPreferencias.sAlertasTonoPorDefecto;
            oAlerta.iVibracion = ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto;
            oAlerta.bEliminable = true;
            oAlerta.oPerimetro = oPerimetroAux;
            // Modes 1, 2 and 3 pick the enter, exit or enter-or-exit wording below; a new row
            // defaults to 3.
            oAlerta.iEntrarSalirEnPerimetro = 3;    //Entrar o Salir
            oAlerta.iVecesMostrado = 0;
            oAlerta.iDentroFuera = 0;
            oAlerta.bTemporal = false;

            // The map is keyed by iPerimetro, so duplicate ids keep only the last perimeter.
            // LinkedHashMap keeps the name order from LeerPerimetros for the rows on screen.
            mapAlertasDePerimetros.put(oPerimetroAux.iPerimetro, oAlerta);
        }

        String sSQL;
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());

        Cursor c;
        // This query does not filter on bTemporal, so temporary rows overlay too. When two rows
        // share an iPerimetro, the one the cursor returns last wins.
        sSQL = "SELECT * FROM tbAlertasPerimetros WHERE sDeviceId LIKE '" + EscaparSQL(oDispositivo.sDeviceId) + "'";
        c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
        } else {
            if (c.getCount() > 0) {
                c.moveToFirst();

                do {
                    int iPerimetro = c.getInt(c.getColumnIndex("iPerimetro"));
                    oAlerta = mapAlertasDePerimetros.get(iPerimetro);
                    if (oAlerta != null) {
                        try {
                            oAlerta.iEntrarSalirEnPerimetro = c.getInt(c.getColumnIndex("iEntrarSalir"));
                            // The enabled flag comes from the mode. Values 1 to 3 enable the row
                            // and any other value, such as 0, disables it, which matches
                            // SalvarAlertas storing only enabled perimeter rows.
                            if (oAlerta.iEntrarSalirEnPerimetro == 1 || oAlerta.iEntrarSalirEnPerimetro == 2 ||  oAlerta.iEntrarSalirEnPerimetro == 3) {
                                oAlerta.iMostrarNotificacion = 1;
                            } else {
                                oAlerta.iMostrarNotificacion = 0;
                            }
                            oAlerta.sSonido = c.getString(c.getColumnIndex("sSonido"));
                            if (oAlerta.sSonido == null) {
                                oAlerta.sSonido = "";
                            }
                            oAlerta.iVibracion = c.getInt(c.getColumnIndex("iVibracion"));
                            oAlerta.bEliminable = (c.getInt(c.getColumnIndex("bEliminable")) == 1);
                            oAlerta.iVecesMostrado = c.getInt(c.getColumnIndex("iVecesMostrado"));
                            oAlerta.iDentroFuera = c.getInt(c.getColumnIndex("iDentroFuera"));
                            // Read for completeness; SalvarAlertas ignores it and writes 0.
                            oAlerta.bTemporal = c.getInt(c.getColumnIndex("bTemporal")) == 1;

                        } catch (Exception err) {
                            oLog.Escribir(err.toString());
                            MostrarToast(err.toString());
                        }
                    }
                } while (c.moveToNext());
            }

            c.close();
            db.Cerrar();

            // A LinkedHashMap iterates in insertion order, so the rows follow the name order from
            // LeerPerimetros.
            for (Map.Entry<Integer, clsAlerta> oMap : mapAlertasDePerimetros.entrySet()) {

                oAlerta = oMap.getValue();

                LayoutInflater systemService = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View oViewAlerta = getActivity().getLayoutInflater().inflate(R.layout.layout_alerta, null);
                llAlertas.addView(oViewAlerta);
                oViewAlerta.setTag(oAlerta);
                LinearLayout.LayoutParams oLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                oLinearLayoutParams.setMargins(0, 0, 0, ConvertirDPenPX(16));
                oViewAlerta.setLayoutParams(oLinearLayoutParams);
                ImageView oImageView = (ImageView) oViewAlerta.findViewById(R.id.imgIcono);
                TextView lblNombreDeAlerta = (TextView) oViewAlerta.findViewById(R.id.lblNombreDeAlerta);
                TextView lblDetalleDeAlerta = (TextView) oViewAlerta.findViewById(R.id.lblDetalleDeAlerta);

                oImageView.setTag(oAlerta);
                MostrarIconoDeAlerta(oImageView);
                oImageView.setOnClickListener(onimgIcono);

                String sAux;
                sAux = String.format(getString(R.string.AlertaPerimetro), oAlerta.oPerimetro.sNombre);
                lblNombreDeAlerta.setText(sAux);

                // Any mode other than 1, 2 or 3 shows "???" as the detail.
                switch (oAlerta.iEntrarSalirEnPerimetro) {
                    case 1:
                        sAux = String.format(getString(R.string.AlertaPerimetroDetalleEntrar), oDispositivo.sAlias, oAlerta.oPerimetro.sNombre);
                        break;
                    case 2:
                        sAux = String.format(getString(R.string.AlertaPerimetroDetalleSalir), oDispositivo.sAlias, oAlerta.oPerimetro.sNombre);
                        break;
                    case 3:
                        sAux = String.format(getString(R.string.AlertaPerimetroDetalleEntraroSalir), oDispositivo.sAlias, oAlerta.oPerimetro.sNombre);
                        break;
                    default:
                        sAux = "???";
                }

                lblDetalleDeAlerta.setText(sAux);
            }
        }
    }

    //Event handlers
    View.OnClickListener onllCabecera = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fade runs on the tapped header; the picker result arrives in onActivityResult.
            v.startAnimation(oAlphaAnimation);
            SeleccionarDispositivosParaMostrar();
        }
    };

    View.OnClickListener onimgIcono = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toggle changes only the in-memory object shared with the row; it reaches the
            // database when SalvarAlertas runs on pause or on a device switch.
            ImageView oImageView = (ImageView)v;
            clsAlerta oAlerta = (clsAlerta)v.getTag();
            if (oAlerta.iMostrarNotificacion == 1) {
                oAlerta.iMostrarNotificacion = 0;
            } else {
                oAlerta.iMostrarNotificacion = 1;
            }
            MostrarIconoDeAlerta(oImageView);
        }
    };


    /**
     * Shows an active bell at full opacity for enabled alerts, and an off bell dimmed to 0.2 for
     * disabled ones, based on the clsAlerta tagged on the icon.
     */
    void MostrarIconoDeAlerta(ImageView oImageView) {
        clsAlerta oAlerta = (clsAlerta)oImageView.getTag();
        if (oAlerta.iMostrarNotificacion == 1) {
            oImageView.setImageResource(R.drawable.ic_notifications_active_black_24dp);
            SetAlpha(oImageView, 1.0F);
        } else {
            oImageView.setImageResource(R.drawable.ic_notifications_off_black_24dp);
            SetAlpha(oImageView, 0.2F);
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    void SetAlpha(View v, float fAlpha) {
        // View.setAlpha exists from API 11. Below that the icon still changes, but its opacity
        // does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setAlpha(fAlpha);
        }
    }

    private int ConvertirDPenPX(int dp){
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 16 dp at density
        // 2.0 gives 32.5, which becomes 32, and at density 1.5 gives 24.5, which becomes 24.
        int px = (int)(dp * displayMetrics.density + .5);
        return px;
    }

    /**
     * One object per row, shared by the row view's tag and its icon's tag. iTipo decides which
     * fields matter: oPerimetro, iEntrarSalirEnPerimetro, iDentroFuera and bTemporal only for
     * perimeters, iBateria only for battery.
     */
    private class clsAlerta {
        int iMostrarNotificacion;
        String sSonido;
        int iVibracion;
        boolean bEliminable;
        int iTipo;
        clsPerimetro oPerimetro;
        int iBateria;
        int iEntrarSalirEnPerimetro;
        int iVecesMostrado;
        int iDentroFuera;
        boolean bTemporal;

    }

    /**
     * Posts to the main looper, so it can be called from any thread. The activity is checked when
     * the post runs, so a fragment that has detached by then shows nothing.
     */
    public void MostrarToast(final String sMensajeNuevo) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Toast toast1 = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_LONG);
                    toast1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                    toast1.show();
                }
            }
        } );
    }

    public void MessageBox(final String strMensaje) {
        // getActivity is called before posting, so the fragment must be attached at call time, and
        // the dialog is built on that activity's UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(strMensaje);

                // The OK button does nothing beyond the default dismissal of the dialog.
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                Dialog d = builder.create();

                d.show();
            }
        });
    }

}
