/*
 * Lets the user pick a date and time and returns them packed into one long whose decimal digits
 * read year, month, day, hour, minute, second, which is 14 digits for a four-digit year. The
 * caller may pass a title in "sTitulo" and a starting value in "lFechaHora" in the same format.
 * EstablecerFechaHora unpacks that value into the pickers, and the accept listener packs the
 * pickers back with the seconds always 00. Only the accept button sets RESULT_OK; cancelling or
 * leaving any other way keeps RESULT_CANCELED.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

/**
 * The pickers are fields so that onCreate, EstablecerFechaHora and the accept listener all read
 * and write the same widgets.
 */
public class ActSeleccionarFechaHora extends Activity {

    LinearLayout llPrincipal;
    TextView lblTitulo;
    DatePicker datepickerFecha;
    TimePicker timepickerHora;
    Button butAceptar;
    Button butCancelar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);    //Esconder la barra de titulo
        setContentView(R.layout.layout_seleccionar_fecha_hora);
        // Stays cancelled unless the accept button replaces it.
        setResult(RESULT_CANCELED);

        llPrincipal = (LinearLayout) findViewById(R.id.llPrincipal);
        lblTitulo = (TextView) findViewById(R.id.lblTitulo);
        datepickerFecha = (DatePicker) findViewById(R.id.datepickerFecha);
        timepickerHora = (TimePicker) findViewById(R.id.timepickerHora);
        butAceptar = (Button) findViewById(R.id.butAceptar);
        butCancelar = (Button) findViewById(R.id.butCancelar);

        butAceptar.setOnClickListener(onbutAceptar);
        butCancelar.setOnClickListener(onbutCancelar);

        // Follows the device's 12/24-hour setting for display only; getCurrentHour still returns 0
        // to 23.
        timepickerHora.setIs24HourView(DateFormat.is24HourFormat(this));
        // The picker's drawable state also takes in the pressed and focused states of its child
        // views.
        timepickerHora.setAddStatesFromChildren(true);

        //Mostrar datos si llegan parametros
        Intent oIntent = getIntent();
        if (oIntent != null) {
            String sTitulo = oIntent.getStringExtra("sTitulo");
            // A missing title gives null, which the TextView shows as empty text.
            lblTitulo.setText(sTitulo);

            long lFechaHora = oIntent.getLongExtra("lFechaHora", 0);
            // 0, the default when the extra is absent, means no starting value, so the pickers
            // keep their initial values.
            if (lFechaHora != 0)
                EstablecerFechaHora(lFechaHora);
        }

    }

    View.OnClickListener onbutCancelar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnClickListener onbutAceptar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String sFechaHora;

            // Clearing focus makes the time picker take in a value still being typed into its
            // field before the hour and minute are read.
            timepickerHora.clearFocus();

            int iDia = datepickerFecha.getDayOfMonth();
            int iMes = datepickerFecha.getMonth() + 1;  //El mes en el datepicker es [0..11]
            int iAno = datepickerFecha.getYear();
            int iHora = timepickerHora.getCurrentHour();
            int iMinuto = timepickerHora.getCurrentMinute();

            // Each field after the year is padded to two digits and the seconds are fixed at 00;
            // for example month 3 becomes 03 and minute 5 becomes 05. The year is not padded, so a
            // year below 1000 gives fewer than 14 digits, and EstablecerFechaHora ignores such a
            // value.
            sFechaHora = String.format("%d%02d%02d%02d%02d%02d", iAno, iMes, iDia, iHora, iMinuto, 0);

            Intent oOutPutIntent = new Intent();
            // Fourteen digits fit easily in a long, so parseLong cannot overflow here.
            oOutPutIntent.putExtra("lFechaHora", Long.parseLong(sFechaHora));
            setResult(RESULT_OK, oOutPutIntent);
            finish();

        }
    };

    /*----------------------------------------------------------------------------------------------------------
    struct void: EstablecerFechaHora
    Muestra la fecha y hora en los selectores
    ----------------------------------------------------------------------------------------------------------*/
    void EstablecerFechaHora(long lFechaHora) {
        // Works on the decimal text of the number so the fields can be sliced by position.
        String sFechaHora = "" + lFechaHora;

        // Any value that is not exactly 14 characters long, such as a shorter number or a negative
        // one, leaves the pickers untouched.
        if (sFechaHora.length() != 14)
            return;

        // Any exception is swallowed, so the pickers keep whatever was set before it.
        try {

            // Fixed positions: 0-4 year, 4-6 month, 6-8 day, 8-10 hour, 10-12 minute, 12-14
            // second.
            int iAno = Integer.parseInt(sFechaHora.substring(0, 4));
            int iMes = Integer.parseInt(sFechaHora.substring(4, 6));
            iMes--; //El mes en el datepicker es [0..11]
            int iDia = Integer.parseInt(sFechaHora.substring(6, 8));
            int iHora = Integer.parseInt(sFechaHora.substring(8, 10));
            int iMinuto = Integer.parseInt(sFechaHora.substring(10, 12));
            int iSegundo = Integer.parseInt(sFechaHora.substring(12, 14));

            // The month is already zero-based here, matching what updateDate expects.
            datepickerFecha.updateDate(iAno, iMes, iDia);
            timepickerHora.setCurrentHour(iHora);
            timepickerHora.setCurrentMinute(iMinuto);

        } catch (Exception ex) {
        }


    }

    /*----------------------------------------------------------
    función privada ConvertirDPenPX
    Pasar de DP (Density Pixels) a PX.
    ----------------------------------------------------------*/
    private int ConvertirDPenPX(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel: 10dp at density 2.75 is 27.5 + 0.5 = 28px.
        int px = (int) (dp * displayMetrics.density + 0.5);
        return px;
    }


    /*-----------------------------------------------------------------------------------------------
    función pública: MostrarToast
    Mostrar un mensaje durante un período de tiempo largo
  -----------------------------------------------------------------------------------------------*/
    public void MostrarToast(String strMensaje) {
        // A long toast centered on screen, made with the application context.
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    public void MostrarToastCorto(String strMensaje) {
        // Same as MostrarToast, but shown for the short duration.
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    /*-----------------------------------------------------------------------------------------------
    función pública: MostrarToastDesdeTarea
    Ejecuta un toast desde tarea
  -----------------------------------------------------------------------------------------------*/
    public void MostrarToastDesdeTarea(final String strMensaje) {
        // Posting to the UI thread lets background threads call this; this toast uses the activity
        // context and the default position.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(ActSeleccionarFechaHora.this, strMensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*-----------------------------------------------------------------------------------------------
    function public: MessageBox
  -----------------------------------------------------------------------------------------------*/
    public void MessageBox(String strMessage)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMessage);
        // The OK listener is empty; the click still closes the dialog, as AlertDialog buttons do.
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                    }
                }
        );
        Dialog d = builder.create();
        d.show();

    }

}
