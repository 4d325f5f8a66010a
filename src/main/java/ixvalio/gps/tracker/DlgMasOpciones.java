package ixvalio.gps.tracker;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

/*
    Dialog con las siguientes opciones:
        - Obtener posiciones de un dispositivo concreto en tiempo real
        - Crear alerta para avisar cuando ese dispositivo cambie de posición en 100 metros
*/

public class DlgMasOpciones extends Dialog implements View.OnClickListener {

    fragMapa ofragMapa;
    clsDispositivo oDispositivo;
    Context oContexto;

    TextView lblTitulo;
    CircleImageView oCircleImageView;
    public Button butObtenerPosicionesEnTiempoReal;
    public Button butInformarCuandoCambieDePosicion;

    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.5f);

    //region "Constructor"
    public DlgMasOpciones(fragMapa _ofragMapa, clsDispositivo _oDispositivo) {
        // The dialog uses the fragment's activity as its context; the fragment must be attached to
        // an activity when the dialog is built.
        super(_ofragMapa.getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        ofragMapa = _ofragMapa;
        oDispositivo = _oDispositivo;
        oContexto = _ofragMapa.getActivity();
    }
    //endregion

    //region "onCreate"
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mas_opciones);

        //region "Obtener los controles y rellenar los datos del dispositivo"
        oCircleImageView = findViewById(R.id.imgFoto);
        lblTitulo = findViewById(R.id.lblTitulo);
        butObtenerPosicionesEnTiempoReal = findViewById(R.id.butObtenerPosicionesEnTiempoReal);
        butInformarCuandoCambieDePosicion = findViewById(R.id.butInformarCuandoCambieDePosicion);

        // With no bitmap the image view keeps whatever image the layout gives it.
        if(oDispositivo.bmpImagen != null) {
            oCircleImageView.setImageBitmap(oDispositivo.bmpImagen);
        }

        // The title string must contain a format placeholder that receives the device alias.
        String sTitulo = String.format(ofragMapa.getString(R.string.ElijeOpcionSobreDispositivo), oDispositivo.sAlias);
        lblTitulo.setText(sTitulo);

        butObtenerPosicionesEnTiempoReal.setOnClickListener(onbutObtenerPosicionesEnTiempoReal);
        butInformarCuandoCambieDePosicion.setOnClickListener(onbutInformarCuandoCambieDePosicion);
        //endregion
    }
    //endregion

    //region "onClick"
    @Override
    public void onClick(View v) {
        dismiss();
    }
    //endregion

    //region "On..."
    View.OnClickListener onbutObtenerPosicionesEnTiempoReal = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            v.startAnimation(oAlphaAnimation);
            ofragMapa.RefrescarPosicionEnTiempoReal(oDispositivo);
            dismiss();
        }
    };

    View.OnClickListener onbutInformarCuandoCambieDePosicion = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            v.startAnimation(oAlphaAnimation);
            // The dialog closes only when the alert was created, so the user can retry after an
            // error.
            if(CrearAlertaCambioDePosicion(oDispositivo)) {
                dismiss();
            }
        }
    };
    //endregion

    //region "CrearAlertaCambioDePosicion()"
    boolean CrearAlertaCambioDePosicion(clsDispositivo oDispositivo) {
        // Creates a temporary perimeter around the device's last position and a temporary alert
        // linked to it. Returns true only when all three statements succeed; on any failure it
        // shows the error as a Toast and returns false, and the dialog stays open.
        String sSQL;
        boolean bCreada = false;

        // Without a known position there is nothing to centre the perimeter on, so nothing is
        // written to the database.
        if(oDispositivo.oPosicion == null) {
            MostrarToast(oContexto.getString(R.string.SinPosicion));
            return false;
        }

        clsBaseDeDatos db = new clsBaseDeDatos(oContexto);

        // Addresses longer than 40 characters keep their first 39 and gain "...", so a
        // 50-character address is named with 42 characters.
        String sNombre = oDispositivo.oPosicion.sDireccion;
        if(sNombre.length() > 40) {
            sNombre = sNombre.substring(0, 39) + "...";
        }

        //Escapar los apóstrofes de la dirección de la última posición conocida
        String sNombreSinApostrofes = sNombre.replace("'", "''");

        //Escapar los apóstrofes del identificador del dispositivo y del tono
        String sDeviceIdSQL = oDispositivo.sDeviceId == null ? null : oDispositivo.sDeviceId.replace("'", "''");
        // A null device id or tone stays null and is concatenated inside quotes, so the stored
        // text becomes the word null rather than SQL NULL.
        String sTonoSQL = ActPrincipal.oPreferencias.sAlertasTonoPorDefecto == null ? null : ActPrincipal.oPreferencias.sAlertasTonoPorDefecto.replace("'", "''");

        //Radio
        int iRadio = 100;

        // The perimeter is written with bTemporal=1 and bEnUsoEnAlgunaAlarma=1, centred on the
        // last known position with a 100 metre radius.
        sSQL = "INSERT INTO tbPerimetrosDelControlador (sNombre, dLatitud, dLongitud, iRadio, bEnUsoEnAlgunaAlarma, bTemporal) " +
                "VALUES ('" + sNombreSinApostrofes +
                "', " + oDispositivo.oPosicion.dLatitud +
                ", " + oDispositivo.oPosicion.dLongitud +
                ", " + iRadio +
                ", 1, 1)";

        //Ejecutar
        if(!db.EjecutarSQL(sSQL)) {
            //Mostrar el error
            MostrarToast(db.sUltimoError);

            //Cerrar
            db.Cerrar();
        } else {
            //region "Obtener el IDPerimetro generado"
            Cursor oCursor;
            // The new perimeter's id is taken as the largest iPerimetro, which assumes no other
            // insert into the table runs between the INSERT above and this query.
            oCursor = db.ObtenerQuery("SELECT MAX(iPerimetro) FROM tbPerimetrosDelControlador");
            oCursor.moveToFirst();
            int iPerimetro = oCursor.getInt(0);
            oCursor.close();
            //endregion

            //region "Eliminar todas las alertas temporales del dispositivo"
            sSQL = "DELETE FROM tbAlertasPerimetros WHERE bTemporal=1 " +
                    "AND sDeviceId='" + sDeviceIdSQL + "'";

            // Earlier temporary alerts for this device are removed before the new one is inserted,
            // so the device keeps at most one temporary alert from this dialog.
            if(!db.EjecutarSQL(sSQL)) {
                //Mostrar el error
                MostrarToast(db.sUltimoError);

                //Cerrar
                db.Cerrar();
            } else {
                //endregion

                //region "Crear la regla"
                sSQL = "INSERT INTO tbAlertasPerimetros (sDeviceId, iPerimetro, iEntrarSalir, sSonido, iVibracion, bEliminable, iVecesMostrado, iDentroFuera, bTemporal) " +
                        "VALUES ('" + sDeviceIdSQL +
                        "', " + iPerimetro +
                        ", " + 2 +
                        ", '" + sTonoSQL +
                        "', " + ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto +
                        ", 1, 0, 1, 1)";

                //Ejecutar
                if (!db.EjecutarSQL(sSQL)) {
                    //Mostrar el error
                    MostrarToast(db.sUltimoError);

                    //Cerrar
                    db.Cerrar();
                } else {
                    //Cerrar
                    db.Cerrar();

                    //region "Mostrar Toast"
                    String sAux = String.format(oContexto.getString(R.string.SerasInformadoCuandoSeMueva), oDispositivo.sAlias, sNombre);
                    MostrarToast(sAux);
                    //endregion

                    bCreada = true;
                }
                //endregion
            }
        }

        return bCreada;
    }
    //endregion

    //region "MostrarToast()"
    public void MostrarToast(final String sMensajeNuevo) {
        //Mostrar el Toast en el hilo principal
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This runs later on the main thread, so the fragment may have been detached by
                // then and getActivity() may return null.
                Toast toast = Toast.makeText(ofragMapa.getActivity(), sMensajeNuevo, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
    //endregion
}
