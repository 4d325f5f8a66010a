/*
 * Lets the user choose a start and an end date-time with two date pickers and two time pickers,
 * and returns both to the caller as longs whose decimal digits read yyyyMMddHHmmss. onCreate loads
 * any incoming "lFechaHoraDesde" and "lFechaHoraHasta" extras into the pickers through
 * EstablecerFechaHoraDesde and EstablecerFechaHoraHasta, which decode that same 14-digit form.
 * Aceptar encodes the picker values back into it, with seconds fixed at 00, and returns them with
 * RESULT_OK. Cancelar finishes with the RESULT_CANCELED result set at creation.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

public class ActSeleccionarFechaHoraInicioFin extends Activity {
	LinearLayout llPrincipal;
	TextView lblTitulo;
	DatePicker datepickerFechaDesde;
	DatePicker datepickerFechaHasta;
	TimePicker timepickerHoraDesde;
	TimePicker timepickerHoraHasta;
	Button butCancelar;
	Button butAceptar;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout must be inflated before the findViewById calls below. The result is then
        // preset to RESULT_CANCELED, so Cancelar or the back key returns no data.
        setContentView(R.layout.layout_seleccionar_fecha_hora_inicio_fin);

        // Poner los valores por defecto
       	setResult(RESULT_CANCELED);

       	// Conectarse con la interfaz de usuario
       	llPrincipal = (LinearLayout)findViewById(R.id.llPrincipal);	
		lblTitulo = (TextView)findViewById(R.id.lblTitulo);
		datepickerFechaDesde = (DatePicker)findViewById(R.id.datepickerFechaDesde);
		datepickerFechaHasta = (DatePicker)findViewById(R.id.datepickerFechaHasta);
		timepickerHoraDesde = (TimePicker)findViewById(R.id.timepickerHoraDesde);
		timepickerHoraHasta = (TimePicker)findViewById(R.id.timepickerHoraHasta);

		butAceptar = (Button)findViewById(R.id.butAceptar);
		butCancelar = (Button)findViewById(R.id.butCancelar);
		
		// Poner los controladores a los eventos de los widgets
		butAceptar.setOnClickListener(onbutAceptar);
		butCancelar.setOnClickListener(onbutCancelar);
	
		// Recuperar la información de entrada
		Intent oIntent = getIntent();
		if (oIntent != null){  
		   // A missing extra reads as the default 0, and 0 leaves that pair of pickers at their
		   // initial values.
		   long lFechaHoraDesde = oIntent.getLongExtra("lFechaHoraDesde", 0);
		   if (lFechaHoraDesde != 0) EstablecerFechaHoraDesde(lFechaHoraDesde);
		   long lFechaHoraHasta = oIntent.getLongExtra("lFechaHoraHasta", 0);
		   if (lFechaHoraHasta != 0) EstablecerFechaHoraHasta(lFechaHoraHasta);
		 }
    }
	
	View.OnClickListener onbutCancelar = new View.OnClickListener() {
        public void onClick(View v) {
            // Salir de la actividad
            finish();
        }
    };
	
    View.OnClickListener onbutAceptar = new View.OnClickListener() {
        public void onClick(View v) {
	        String sFechaHoraDesde;
	        String sFechaHoraHasta;
	        int iDia;
	        int iMes;
	        int iAno;
	        int iHora;
	        int iMinuto;
	        
	        // Obtener la fecha y hora desde para informarla en el intent
	        iDia = datepickerFechaDesde.getDayOfMonth();
	        // DatePicker months are zero-based, so March comes back as 2 and is stored as 3.
	        iMes = datepickerFechaDesde.getMonth() + 1;
	        iAno = datepickerFechaDesde.getYear();
	        // getCurrentHour gives 0–23, so the two-digit hour field is the same in 12-hour and
	        // 24-hour display modes.
	        iHora = timepickerHoraDesde.getCurrentHour();
	        iMinuto = timepickerHoraDesde.getCurrentMinute();
	        // For 5 March 2024 at 09:07 this builds "20240305090700". Padding every field but the
	        // year to two digits keeps each field at a fixed offset for the decoders below.
	        sFechaHoraDesde = String.format("%d%02d%02d%02d%02d%02d", iAno, iMes, iDia, iHora, iMinuto, 0);
	        
	        // Obtener la fecha y hora hasta para informarla en el intent
	        iDia = datepickerFechaHasta.getDayOfMonth();
	        iMes = datepickerFechaHasta.getMonth() + 1;
	        iAno = datepickerFechaHasta.getYear();
	        iHora = timepickerHoraHasta.getCurrentHour();
	        iMinuto = timepickerHoraHasta.getCurrentMinute();
	        sFechaHoraHasta = String.format("%d%02d%02d%02d%02d%02d", iAno, iMes, iDia, iHora, iMinuto, 0);
	        
	       // Preparar la información de salida
 	       Intent oOutPutIntent = new Intent();   
 	       // Fourteen digits fit easily in a long, so the string is sent as a number under the
 	       // same keys the caller supplied.
 	       oOutPutIntent.putExtra("lFechaHoraDesde", Long.parseLong(sFechaHoraDesde));
 	       oOutPutIntent.putExtra("lFechaHoraHasta", Long.parseLong(sFechaHoraHasta));
	       // Un OK complete, entonces el padre podrá obtener lo que se le informe en oOutputIntent con el método .getExtras()
 	       setResult(RESULT_OK, oOutPutIntent); 	 // Un OK complete (es mejor usar RESULT_OK porque es igual que -1) 
	       finish();   // Salir automáticamente de la actividad al terminar de procesar el evento click
        }
    };
    
    /**
     * Turns the number back into text and slices it at fixed offsets. For 20240305090700 it takes
     * year 2024, month "03" minus one = 2 for updateDate, day 5, hour 9 and minute 7. Only a
     * 14-character value is used, so a year outside 1000–9999 changes nothing.
     */
    void EstablecerFechaHoraDesde(long lFechaHora){
    	int iAno;
    	int iMes;
    	int iDia;
    	int iHora;
    	int iMinuto;
    	String sFechaHora = ""+lFechaHora;
    	if (sFechaHora.length() == 14) {
    		try{
    	    	iAno = Integer.parseInt(sFechaHora.substring(0, 4));
    	       	iMes = Integer.parseInt(sFechaHora.substring(4, 6)); iMes--;
    	       	iDia = Integer.parseInt(sFechaHora.substring(6, 8));
    	       	iHora = Integer.parseInt(sFechaHora.substring(8, 10));
    	       	iMinuto = Integer.parseInt(sFechaHora.substring(10, 12));
    	       	// Seconds are parsed but not kept, because the time picker holds only hours and
    	       	// minutes.
    	       	Integer.parseInt(sFechaHora.substring(12, 14));
    		
    	    	// Obtener la fecha y hora de cada separador
    	    	datepickerFechaDesde.updateDate(iAno, iMes, iDia);
    	    	timepickerHoraDesde.setCurrentHour(iHora);
    	    	timepickerHoraDesde.setCurrentMinute(iMinuto);
    	    } catch(Exception ex){
    	    }
    	}
     }
    
    /**
     * Same decoding as EstablecerFechaHoraDesde, applied to the end-date and end-time pickers.
     */
    void EstablecerFechaHoraHasta(long lFechaHora){
    	int iAno;
    	int iMes;
    	int iDia;
    	int iHora;
    	int iMinuto;
    	String sFechaHora = ""+lFechaHora;
    	if (sFechaHora.length() == 14) {
    		try{
    	    	iAno = Integer.parseInt(sFechaHora.substring(0, 4));
    	       	iMes = Integer.parseInt(sFechaHora.substring(4, 6)); iMes--;
    	       	iDia = Integer.parseInt(sFechaHora.substring(6, 8));
    	       	iHora = Integer.parseInt(sFechaHora.substring(8, 10));
    	       	iMinuto = Integer.parseInt(sFechaHora.substring(10, 12));
    	       	Integer.parseInt(sFechaHora.substring(12, 14));
    		
    	    	// Obtener la fecha y hora de cada separador
    	    	datepickerFechaHasta.updateDate(iAno, iMes, iDia);
    	    	timepickerHoraHasta.setCurrentHour(iHora);
    	    	timepickerHoraHasta.setCurrentMinute(iMinuto);
    	    } catch(Exception ex){
    	    }
    	}
     }
    
    
    
    /**
     * Scales dp by the screen density and rounds to the nearest pixel. For 5 dp at density 1.5:
     * 7.5 + 0.5 = 8.0, giving 8 px.
     */
    private int ConvertirDPenPX(int dp) {
    	  DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    	  int PX = (int) (dp * displayMetrics.density + 0.5);
    	  return PX;
    	}
    
    /**
     * Long toast centred on the screen, using the application context.
     */
    public void MostrarToast(String strMensaje) {
    	Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }
    
    public void MostrarToastCorto(String strMensaje) {
    	Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }
    
    /**
     * Posts the toast to the UI thread, so it can be called from a background thread.
     */
    public void MostrarToastDesdeTarea(final String strMensaje) {
	runOnUiThread(new Runnable() {
	      @Override
	      public void run()
	      {
	    	  Toast.makeText(ActSeleccionarFechaHoraInicioFin.this, strMensaje, Toast.LENGTH_SHORT).show();
	      }
	    }); 
    }
    
    /**
     * Its OK button has an empty listener; pressing it only closes the dialog.
     */
    public void MessageBox(String strMensaje) {
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setMessage(strMensaje);
    	builder.setPositiveButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
    	});
    	AlertDialog d=builder.create();
    	d.show();
    	
    }
    
    
}
