package ixvalio.gps.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

// Splash activity comes first, then Main Activity follows

public class ActSplashActivity extends AppCompatActivity
{
    //----------------------------------------------------------------------
    //  Method: void showToast(String message)
    //----------------------------------------------------------------------
    public void showToast(String message)
    {
        // Display a Toast. This can be called by other threads, and end-up running inside the UI thread...
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            // Posting to the main looper lets other threads call showToast.
            @Override
            public void run()
            {
                // Display Toast/Notification safely from the UI Main Thread
                Toast toast = Toast.makeText(ActSplashActivity.this, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Failure to start ActPrincipal only shows a toast.
        try
        {
            // Solicitar el start de la main activity
            Intent intent = new Intent(this,ActPrincipal.class);
            // finish() below runs either way, so the splash never stays in the back stack.
            startActivity(intent);
        }
        catch(Exception e)
        {
            // Mostrar msgbox
            showToast("Is the app hidden?");
        }

        // Terminar la activity
        finish();
    }
}
