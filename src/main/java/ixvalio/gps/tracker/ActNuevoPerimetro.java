/*
 * Form for editing the static fragPerimetros.oNuevoPerimetro record, which holds a name, a radius
 * and coordinates. onCreate copies those values into text fields. onbutSalvar writes the edited
 * values back, then returns RESULT_OK, but only after ValidarDatos accepts all of them. Cancel or
 * the back button leave the record unchanged and the result RESULT_CANCELED. The radius passes
 * through clsGlobal's metre/yard conversions according to
 * ActPrincipal.oPreferencias.bMostrarUnidadesEnKilometros.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class ActNuevoPerimetro extends Activity
{
	TextView 	txtNombre;
	TextView  	lblRadio;
	TextView  	txtRadio;
	TextView  	txtLatitud;
	TextView  	txtLongitud;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView; Android throws if a window feature is requested after
	    // the content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);		//----- Ponemos la activity sin titulo
	    setContentView(R.layout.layout_nuevo_perimetro);
	    setResult(Activity.RESULT_CANCELED);				//----- Valor de retorno si se vuelve a atras pulsando el boton back

	    txtNombre = (TextView) findViewById(R.id.txtNombre);
	    lblRadio = (TextView) findViewById(R.id.lblRadio);
	    txtRadio = (TextView) findViewById(R.id.txtRadio);
	    txtLatitud = (TextView) findViewById(R.id.txtLatitud);
	    txtLongitud = (TextView) findViewById(R.id.txtLongitud);
	    
	    txtNombre.setText(fragPerimetros.oNuevoPerimetro.sNombre);
	    
	    // The radius is kept in metres, and shown, typed and validated in the unit of the preference.
	    if(ActPrincipal.oPreferencias.bMostrarUnidadesEnKilometros)
	    	{ lblRadio.setText(getString(R.string.RadioConLimitesEnMetros)); }
	    else
	    	{ lblRadio.setText(getString(R.string.RadioConLimitesEnYardas)); }
	    
	    // With the yard preference the stored metre radius is shown after MetrosAYardas; with
	    // kilometres it is shown unchanged. The empty-string concatenation turns the number into
	    // text.
	    txtRadio.setText("" + (ActPrincipal.oPreferencias.bMostrarUnidadesEnKilometros ? fragPerimetros.oNuevoPerimetro.iRadio : clsGlobal.MetrosAYardas(fragPerimetros.oNuevoPerimetro.iRadio)));
	    txtLatitud.setText("" + fragPerimetros.oNuevoPerimetro.dLatitud);
	    txtLongitud.setText("" + fragPerimetros.oNuevoPerimetro.dLongitud);
	}

	//=== METODOS PARA LOS CONTROLES =====================================================
	public void onbutCancelar(View v)
	{ 
    	// The result stays RESULT_CANCELED and the record is not touched.
    	finish();
	}	

	public void onbutSalvar(View v)
	{ 
    	// On failure ValidarDatos has already shown a message, and the form stays open for
    	// correction.
    	if(ValidarDatos())
    	{
    		fragPerimetros.oNuevoPerimetro.sNombre=txtNombre.getText().toString();
    		// Cannot throw here: ValidarDatos has just parsed this field and rewritten it as a
    		// plain integer.
    		fragPerimetros.oNuevoPerimetro.iRadio=Integer.parseInt(txtRadio.getText().toString());
    		// The typed value is in yards when that preference is on, so it is converted back and
    		// the record always holds metres.
    		if(!ActPrincipal.oPreferencias.bMostrarUnidadesEnKilometros)
    			fragPerimetros.oNuevoPerimetro.iRadio=clsGlobal.YardasAMetros(fragPerimetros.oNuevoPerimetro.iRadio);
    		fragPerimetros.oNuevoPerimetro.dLatitud=Double.parseDouble(txtLatitud.getText().toString());
    		fragPerimetros.oNuevoPerimetro.dLongitud=Double.parseDouble(txtLongitud.getText().toString());
    		
    		setResult(Activity.RESULT_OK);
        	finish();    		
    	}
	}	
	
	
    //================ MÉTODOS ===========================================================
	boolean ValidarDatos()
    {
    	Double dLatitud;
    	Double dLongitud;
    	int iAux;
    	LatLng geopoint;
    	
        boolean bDatosValidos=false;
        String sAux;
        
        // The cleaned name is written back to the field so onbutSalvar saves it. For example "
        // #Casa# " becomes "Casa", while "##" becomes empty and is refused.
        sAux=txtNombre.getText().toString();
        sAux=sAux.trim();
        sAux=sAux.replace("#", "");
        txtNombre.setText(sAux);
        
        if(sAux.length()==0)
        	{ MessageBox(getString(R.string.NombreDeGeoperimetroNoValido)); }
        else
        {
	    	try
	    	{
	    		// Empty, non-numeric or out-of-int text throws and returns false at once. A valid
	    		// value is rewritten in plain form, e.g. "+050" becomes "50".
	    		iAux=Integer.parseInt(txtRadio.getText().toString());
	    		txtRadio.setText(""+iAux);
	    	}
	    	catch(Exception ex)
	    	{
	    		MessageBox(getString(R.string.RadioDeGeoperimetroNoValido));
	    		return (false);
	    	}            	
	    	
	    	
	    	// The limits are inclusive and apply in the typed unit: 10 and 5000 pass, 9 and 5001
	    	// are refused.
	    	if(iAux<10 || iAux>5000)
	    		{ MessageBox(getString(R.string.RadioDeGeoperimetroNoValido)); }
	    	else
	    	{
		    	try
		    	{
		    		dLatitud=Double.parseDouble(txtLatitud.getText().toString());
		    		dLongitud=Double.parseDouble(txtLongitud.getText().toString());
		    		
		    		// LatLng clamps the latitude and wraps the longitude instead of failing, so a value
		    		// out of range is refused here; like a number that fails to parse, it shows the
		    		// exception text.
		    		geopoint=new LatLng(dLatitud, dLongitud);
		    		// For example, latitude 91 or longitude -181 is refused, while 90 and -180
		    		// pass.
		    		if(Math.abs(dLatitud)>90 || Math.abs(dLongitud)>180)
		    			{ throw new IllegalArgumentException(dLatitud + ", " + dLongitud); }
		    		
		        	bDatosValidos=true;
		    	}
		    	catch(Exception ex)
		    	{
		    		// Shows the raw exception text, e.g. a NumberFormatException for "abc" typed
		    		// as latitude.
		    		MessageBox(ex.toString());
		    		bDatosValidos=false;
		    	}    	 
	    	}
    	}           	
		
		// True only when the name, the radius and the coordinates all pass; at most one message is
		// shown per call.
		return(bDatosValidos);
    }	   

	public void MessageBox(String strMensaje)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(strMensaje);
    	builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{    			
       		}
    	});
    	Dialog d = builder.create();
    	d.show(); 
    }	 	
}
