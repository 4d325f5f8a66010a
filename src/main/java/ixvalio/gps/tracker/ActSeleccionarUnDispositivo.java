/*
 * Shows a list sized to 80% of the screen with each circle in ActPrincipal.cCirculos, followed by
 * that circle's enabled devices, and returns the device the user taps. MostrarDispositivos builds
 * one row per circle and per device. Each row carries its circle under tag R.id.Etiqueta1 and its
 * device, or null for a circle row, under R.id.Etiqueta2. The device-row listener reads the device
 * back from that tag and returns its sDeviceId with RESULT_OK. A tap on a circle row only shows a
 * hint. The window title comes from the "sTitulo" extra.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

public class ActSeleccionarUnDispositivo extends Activity {
	LinearLayout llPrincipal;
	
	TextView lblTitulo;
	
	LinearLayout llCirculosYDispositivos;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout is inflated first so the lookups below can find their views. The result is
        // preset to RESULT_CANCELED, so leaving without a tap returns no selection.
        setContentView(R.layout.layout_seleccionar_un_dispositivo);

        // Poner los valores por defecto
       	setResult(RESULT_CANCELED);

       	// Conectarse con la interfaz de usuario
       	llPrincipal = (LinearLayout)findViewById(R.id.llPrincipal);	
		lblTitulo = (TextView)findViewById(R.id.lblTitulo);
		llCirculosYDispositivos = (LinearLayout)findViewById(R.id.llCirculosYDispositivos);
		
		
		 // Establecer el tamaño de la pantalla
	    try	{
	    	// The cast needs llPrincipal's parent to be a FrameLayout. If it is not, the exception
	    	// is shown as a toast and the default size stays. On a 1080×1920 px screen the list
	    	// becomes 864×1536 px.
	    	FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) llPrincipal.getLayoutParams();
 	    	lp.width = (int)(clsGlobal.ObtenerAnchoDePantalla(this) * 0.80);  
	       	lp.height = (int)(clsGlobal.ObtenerAltoDePantalla(this) * 0.80);
	       	llPrincipal.setLayoutParams(lp);
	    }catch(Exception ex){
	    	MostrarToast(ex.toString());
	    }	
	    
	    // Recuperar la información de entrada
	    Intent oIntent = getIntent(); 
	    if (oIntent != null){  
	       String sTitulo = oIntent.getStringExtra("sTitulo");
	       lblTitulo.setText(sTitulo);
	    }
		// Runs after llCirculosYDispositivos is bound, since it fills that container.
		MostrarDispositivos();
		
    }
		
	// Poner los controladores a los eventos de los componentes
		
		View.OnClickListener onclickLinearLayoutCirculo = new View.OnClickListener() {
	        public void onClick(View v) {	       
	        	// Circle rows cannot be chosen, so tapping one only tells the user to pick a
	        	// device.
	        	MostrarToast(getString(R.string.SeleccioneUnDispositvoNoUnCirculo));
	        }
	    };
	
	    View.OnClickListener onclickLinearLayoutDispositivo = new View.OnClickListener() {
	        public void onClick(View v) {	       
	        	// Preparar la información de salida
				clsCirculo oCirculo;
				clsDispositivo oDispositivo;
	        	// Both tags were set in MostrarDispositivos. This listener is attached only to
	        	// device rows, so Etiqueta2 always holds a device here.
	        	oCirculo = (clsCirculo) v.getTag(R.id.Etiqueta1);
	        	oDispositivo = (clsDispositivo) v.getTag(R.id.Etiqueta2);
	 	        Intent oOutPutIntent = new Intent();
	 	        // Only the device id goes back to the caller.
	 	        oOutPutIntent.putExtra("sDeviceId", oDispositivo.sDeviceId);
	 	        // Un OK complete, entonces el padre podrá obtener lo que se le informe en oOutputIntent con el método .getExtras()
	 	        setResult(RESULT_OK, oOutPutIntent); 	 // Un OK complete (es mejor usar RESULT_OK porque es igual que -1) 
        		finish();   // Salir automáticamente de la actividad al terminar de procesar el evento click
	        }
	    };
	    
	    	
	// Llenar la zona central del layout con los dispositivos existentes
				
	private void MostrarDispositivos() {
		// Limpiar la zona de pantalla	
	       	llCirculosYDispositivos.removeAllViews();
		
			// Each LayoutParams object is built once and shared by every row or view of that kind.
			// Margins go through ConvertirDPenPX so the spacing scales with screen density.
			LinearLayout.LayoutParams lpoLinearLayoutCirculo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpoLinearLayoutCirculo.setMargins(0, ConvertirDPenPX(20), 0, ConvertirDPenPX(8));
			
			LinearLayout.LayoutParams lpoLinearLayoutDispositivo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The 30 dp left margin indents device rows under their circle header.
			lpoLinearLayoutDispositivo.setMargins(ConvertirDPenPX(30), 0, 0, 0);
			
			LinearLayout.LayoutParams lpImageIcono = new LinearLayout.LayoutParams(ConvertirDPenPX(20), ConvertirDPenPX(20));
			lpImageIcono.setMargins(0, 0, ConvertirDPenPX(5), 0);
			
			// Each image, for a circle or a device, is 40×40 dp with a 5 dp gap before its label.
			LinearLayout.LayoutParams lpImageImagen = new LinearLayout.LayoutParams(ConvertirDPenPX(40), ConvertirDPenPX(40));
			lpImageImagen.setMargins(ConvertirDPenPX(1), ConvertirDPenPX(1), ConvertirDPenPX(5), 0);
			
			// Weight 1 lets the label take all the width that remains beside the image.
			LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
			LinearLayout oLinearLayoutCirculo;
			LinearLayout oLinearLayoutDispositivo;
			CircleImageView oCircleImageView;
			TextView oTextView;
			
			// Headers and device rows are added one after another to a single container. Grouping
			// comes only from this order: each circle is followed directly by its own devices.
			for (clsCirculo oCirculo : ActPrincipal.cCirculos){
		    	 
		    	 oLinearLayoutCirculo = new LinearLayout(this);
		    	 llCirculosYDispositivos.addView(oLinearLayoutCirculo);
		    	 oLinearLayoutCirculo.setTag(R.id.Etiqueta1, oCirculo);
		    	 // A null Etiqueta2 marks a header row. The circle listener does not read it.
		    	 oLinearLayoutCirculo.setTag(R.id.Etiqueta2, null);
		    	 oLinearLayoutCirculo.setLayoutParams(lpoLinearLayoutCirculo);
		    	 oLinearLayoutCirculo.setGravity(Gravity.CENTER);
		    	 oLinearLayoutCirculo.setOrientation(LinearLayout.HORIZONTAL);
		    	 oLinearLayoutCirculo.setOnClickListener(onclickLinearLayoutCirculo);
		    	 
		    	 oCircleImageView = new CircleImageView(this);
		    	 oLinearLayoutCirculo.addView(oCircleImageView);
		    	 oCircleImageView.setLayoutParams(lpImageImagen);
		    	 // Without a bitmap of its own, the row falls back to a default photo. Device rows
		    	 // below do the same.
		    	 if (oCirculo.bmpImagen != null) {
		    		 oCircleImageView.setImageBitmap(oCirculo.bmpImagen);
		    	 } else{
		    		 oCircleImageView.setImageResource(R.drawable.foto_por_defecto);
		    	 }
		    	 
		    	 oTextView = new TextView(this);
		    	 oLinearLayoutCirculo.addView(oTextView);
		    	 oTextView.setLayoutParams(lpTextView);
		    	 oTextView.setTextAppearance(this, android.R.style.TextAppearance_Large_Inverse);
		    	 oTextView.setText(oCirculo.sCirculo);
		    	 
		    	 // Mostrar dentro del círculo los dispositivos
		    	 for (clsDispositivo oDispositivo : oCirculo.cDispositivosHabilitados){
		    		 // Only cDispositivosHabilitados is listed. A circle with no enabled devices
		    		 // appears as a header alone.
		    		 oLinearLayoutDispositivo = new LinearLayout(this);
		    		 llCirculosYDispositivos.addView(oLinearLayoutDispositivo);
		    		 oLinearLayoutDispositivo.setTag(R.id.Etiqueta1, oCirculo);
			    	 // The device is stored as a tag on this row. The click listener reads it back
			    	 // from the tapped view, so no index into the lists is needed.
			    	 oLinearLayoutDispositivo.setTag(R.id.Etiqueta2, oDispositivo);
			    	 oLinearLayoutDispositivo.setLayoutParams(lpoLinearLayoutDispositivo);
			    	 oLinearLayoutDispositivo.setGravity(Gravity.CENTER);
			    	 oLinearLayoutDispositivo.setOrientation(LinearLayout.HORIZONTAL);
			    	 oLinearLayoutDispositivo.setOnClickListener(onclickLinearLayoutDispositivo);
			    	 
			    	 oCircleImageView = new CircleImageView(this);
			    	 oLinearLayoutDispositivo.addView(oCircleImageView);
			    	 oCircleImageView.setLayoutParams(lpImageImagen);
			    	 if (oDispositivo.bmpImagen != null) {
			    		 oCircleImageView.setImageBitmap(oDispositivo.bmpImagen);
			    	 } else{
			    		 oCircleImageView.setImageResource(R.drawable.foto_por_defecto);
			    	 }
			    	 
			    	 oTextView = new TextView(this);
			    	 oLinearLayoutDispositivo.addView(oTextView);
			    	 oTextView.setLayoutParams(lpTextView);
			    	 oTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);
			    	 oTextView.setText(oDispositivo.sAlias);
		    	 }
		     }
		
	}
	
	// Métodos utilitarios

	
    private int ConvertirDPenPX(int dp) {
  	  // Multiplies dp by the screen density and adds 0.5 before truncating, which rounds. For 20
  	  // dp at density 1.5 this gives 30 px.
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
     * Posts the toast to the UI thread, so background code can call it.
     */
    public void MostrarToastDesdeTarea(final String strMensaje) {
	runOnUiThread(new Runnable() {
	      @Override
	      public void run()
	      {
	    	  Toast.makeText(ActSeleccionarUnDispositivo.this, strMensaje, Toast.LENGTH_SHORT).show();
	      }
	    }); 
    }
    
    /**
     * The OK button's listener is empty; pressing it just closes the dialog.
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
