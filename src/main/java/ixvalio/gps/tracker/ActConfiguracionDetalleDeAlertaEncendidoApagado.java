package ixvalio.gps.tracker;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Same as the battery alert screen, but reads and writes the power on/off alert in
 * tbAlertasEncendidoApagado.
 */
public class ActConfiguracionDetalleDeAlertaEncendidoApagado extends Activity
{
    // Variables globales.
    TextView vibracionLabel;
    TextView tonoLabel;
    String deviceId;
    private AlphaAnimation clickAnimation = new AlphaAnimation(1.0f, 0.1f);
    LinearLayout mainLayout;
    clsLog logger;
    /**
     * Reads from the launching Intent on first start and from the saved state after recreation.
     * The labels' tags hold the current selection.
     */
    private void restoreSettings(Bundle savedInstanceState)
    {
        String uri;
        if (savedInstanceState == null)
            uri = getIntent().getStringExtra("sSonido");
        else
            uri = savedInstanceState.getString("sSonido");

        tonoLabel.setText(R.string.TonoDeNotificacionParaEstaAlerta);
        tonoLabel.append("\n" + getRingtoneTitle(uri));
        tonoLabel.setTag(uri);
        tonoLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.startAnimation(clickAnimation);
                // Recibir la direccion del sonido seleccionado.
                pickRingtone((String) tonoLabel.getTag());
            }
        });

        int vibration;
        if (savedInstanceState == null)
            vibration = getIntent().getIntExtra("iVibracion", 0);
        else
            vibration = savedInstanceState.getInt("iVibracion");

        vibracionLabel.setText(R.string.VibracionDeNotificacionParaEstaAlerta);
        // Values outside 0 to 2 get no text appended, but they are still kept in the tag.
        if (vibration == 0)
            vibracionLabel.append("\n" + getString(R.string.SinVibracion));
        else if (vibration == 1)
            vibracionLabel.append("\n" + getString(R.string.VibracionCorta));
        else if (vibration == 2)
            vibracionLabel.append("\n" + getString(R.string.VibracionLarga));
        vibracionLabel.setTag(vibration);
        vibracionLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.startAnimation(clickAnimation);
                // Pasar a la siguiente opcion de vibracion.
                cycleVibracion((Integer) vibracionLabel.getTag());
            }
        });
    }

    /**
     * Runs on every pause and concatenates the escaped values into the UPDATE statement.
     */
    void saveSettings()
    {
        // Conectarse a la base de datos y actualizar las lineas con las cuales pueda ser identificado este dispositivo / amigo.
        clsBaseDeDatos mDatabase = new clsBaseDeDatos(this);
        String sentencia = "UPDATE tbAlertasEncendidoApagado SET ";
        // Without a sound value the stored one is kept, rather than writing the text null.
        if (tonoLabel.getTag() != null)
            sentencia += "sSonido='" + escapeSql((String) tonoLabel.getTag()) + "', ";
        sentencia += "iVibracion=" + ((Integer) vibracionLabel.getTag()).intValue() + " ";
        sentencia += "WHERE sDeviceId='" + escapeSql(deviceId) + "'";
        if (!mDatabase.EjecutarSQL(sentencia))
        {
            showToast(mDatabase.sUltimoError);
        }
        mDatabase.Cerrar();
    }

    // Duplicar las comillas simples para poder usar el texto dentro de un literal SQL.
    static String escapeSql(String value)
    {
        // Example: O'Neil becomes O''Neil. A null input stays null.
        return value == null ? null : value.replace("'", "''");
    }

    // Metodo que me permite ir cambiando la vibracion seleccionada y reflejarla en el texto.
    void cycleVibracion(int numero)
    {
        // Cycles 0 to 1 to 2 and back to 0. Any value above 2 wraps to 0.
        numero++;
        if (numero > 2)// Entre 0 y 2.
            numero = 0;
        String mensaje = "";
        switch (numero)
        {
            case 0:
                mensaje = getString(R.string.SinVibracion);
                break;
            case 1:
                mensaje = getString(R.string.VibracionCorta);
                break;
            case 2:
                mensaje = getString(R.string.VibracionLarga);
                break;
        }
        vibracionLabel.setText(R.string.VibracionDeNotificacionParaEstaAlerta);
        vibracionLabel.append("\n" + mensaje);
        vibracionLabel.setTag(numero);
    }

    public void showToast(String TheText)
    {
        Toast myToast = Toast.makeText(getApplicationContext(), TheText, Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
    }

    String getRingtoneTitle(String uri)
    {
        String sAux;
        String sTitle;

        // Verificar si se especifico un ringtone perteneciente a los ya existentes / seleccionados o si se quiere que esta alerta no tenga sonido.
        sAux = uri;
        // null shows the literal "null", an empty string means silence, and any other value is
        // treated as a ringtone URI.
        if (sAux == null)
        {
            sTitle = "null";
        }
        else
        {
            if (sAux.length() == 0)
            {
                sTitle = getString(R.string.SinSonido);
            }
            else
            {
                try
                {
                    Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(sAux));
                    if (r != null)
                    {
                        sTitle = r.getTitle

                                (this);
                    }
                    else
                    {
                        sTitle = "error";
                    }
                }
                catch (Exception e)
                {
                    // On failure the exception text is shown as the title instead of being thrown.
                    sTitle = e.toString();
                }
            }
        }
        return sTitle;
    }

    // Esto es para abrir un seleccionador de tonos ya existentes y devuelve el ringtone seleccionado por el usuario para que pueda ser guardado.
    void pickRingtone(String uri)
    {
        // Must match the code checked in onActivityResult.
        final int TONE_PICKED_CODE = 1001;
        try
        {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            // Uri.parse on a null string throws; the catch below reports it with a toast and a log
            // entry.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
            // Solamente permitir los sonidos de notificacion del celular.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            startActivityForResult(intent, TONE_PICKED_CODE);
        }
        catch (Exception e)
        {
            logger.Escribir(e.toString());
            showToast(e.toString());
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        final int TONE_PICKED_CODE = 1001;
        if (resCode == Activity.RESULT_OK && reqCode == TONE_PICKED_CODE)
        {
            String uri;
            // A null picked URI means "silent" and is stored as an empty string, which
            // getRingtoneTitle shows as no sound.
            Uri result = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (result != null)
            {
                uri = result.toString();
            }
            else
            {
                uri = "";
            }
            tonoLabel.setText(R.string.TonoDeNotificacionParaEstaAlerta);
            tonoLabel.append("\n" + getRingtoneTitle(uri));
            tonoLabel.setTag(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Quitar la Action Bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_configuracion_alerta_encendido_apagado);
        // Result is always OK, because the changes are persisted in the database rather than
        // returned.
        setResult(Activity.RESULT_OK);
        // Inicializar Logger.
        logger = new clsLog(this);
        // Controles de esta actividad.
        mainLayout = (LinearLayout) findViewById(R.id.llPrincipal);
        tonoLabel = (TextView) findViewById(R.id.lblTono);
        vibracionLabel = (TextView) findViewById(R.id.lblVibracion);
        // Medir la pantalla y asignar el 80% para la actividad de Dialogo.
        try
        {
            // This cast assumes the parent is a FrameLayout; if it is not, the dialog keeps its
            // layout size.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
            // Example: a screen 1080 px wide gives a dialog width of 864 px.
            layoutParams.width = (int) (clsGlobal.ObtenerAnchoDePantalla(this) * 0.8);
            layoutParams.height = (int) (clsGlobal.ObtenerAltoDePantalla(this) * 0.8);
            mainLayout.setLayoutParams(layoutParams);
        }
        catch (Exception e)
        {
            showToast(e.toString());
        }
        // Recibir el identificador de el amigo al que pertenece la alerta que se quiere configurar.
        deviceId = getIntent().getStringExtra("sDeviceId");
        // Recibir los datos de esta alerta.
        restoreSettings(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        // Guardar el tono y la vibracion de esta alerta.
        saveSettings();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("sSonido", (String) tonoLabel.getTag());
        // Keeps unsaved selections across recreation so restoreSettings can use them.
        savedInstanceState.putInt("iVibracion", (Integer) vibracionLabel.getTag());
    }
}
