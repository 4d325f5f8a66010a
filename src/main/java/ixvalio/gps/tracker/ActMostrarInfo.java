/*
 * Shows a text passed in through the static sTexto, with an accept button that closes the screen;
 * the button is hidden when bMostrarBotonAceptar is false. Both statics are read only in onCreate
 * and are never reset here, so each launch reuses the last values set by the caller.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ActMostrarInfo extends Activity
{
	public static String sTexto = ""; //Lo pondremos desde fuera
    public static boolean bMostrarBotonAceptar = true;
	
	TextView lblTexto;
    Button butAceptar;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.layout_mostrar_info);
		// The result is RESULT_CANCELED however the screen is closed, including through the accept
		// button.
		setResult(RESULT_CANCELED);
		
		lblTexto = (TextView)findViewById(R.id.lblTexto);
		lblTexto.setText(sTexto);

        butAceptar = (Button)findViewById(R.id.butAceptar);
		butAceptar.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
                finish();
			}
		});

        // With the button gone, the screen can only be left by other means such as the back key.
        if(bMostrarBotonAceptar)
        {
            butAceptar.setVisibility(View.VISIBLE);
        }
        else
        {
            butAceptar.setVisibility(View.GONE);
        }


	}




	public void MostrarToast(String strMensaje)
    {
		// Built on the calling thread with the application context, unlike MostrarToastDesdeTarea,
		// which hands the toast to the UI thread.
		Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
		toast1.setGravity(Gravity.CENTER, 0, 0); //Posición centrada. El resto son desplazamientos
		toast1.show();
	}


		
	public void MostrarToastCorto(String strMensaje)
	{
		Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
		toast1.setGravity(Gravity.CENTER, 0, 0); //Posición centrada. El resto son desplazamientos
		toast1.show();
	    
	}



    public void MostrarToastDesdeTarea(final String strMensaje)
    {
        // runOnUiThread lets background tasks show a toast; when called on the UI thread, the
        // runnable runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(ActMostrarInfo.this, strMensaje, Toast.LENGTH_SHORT).show();
            }
        });

    }
		
		
	public void MessageBox(String strMensaje)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMensaje);
		builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		Dialog d = builder.create();
		d.show();	
	}
	
	
}
