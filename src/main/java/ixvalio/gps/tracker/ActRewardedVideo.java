package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Shows one rewarded video. The result stays RESULT_CANCELED, and Back is ignored until a reward
 * arrives or the ad fails to load; either way the activity then finishes itself.
 */
public class ActRewardedVideo extends AppCompatActivity implements RewardedVideoAdListener
{
    Button watchVideoButton;
    TextView rewardDaysLabel;
    private RewardedVideoAd rewardedVideoAd;
    int rewardDays;
    boolean rewardGranted;
    clsLog logger;

    public ActRewardedVideo()
    {
        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.10f);
        rewardDays = 0;
        rewardGranted = false;
        // The Handler is created here with no Looper argument, so it binds to the thread
        // constructing the activity, which is the main thread. Every queued action therefore runs
        // on the UI thread.
        SetupMessages();
    }

    // Background thread requests messages be executed in a UI thread
    private Handler messageHandler;
    private void SetupMessages()
    {
        // Setup a Handler to receive Messages
        messageHandler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                // Parse the message
                Bundle bundle = message.getData();
                // Every sender puts "Accion", so it is expected to be present; a message without
                // it would throw here.
                String accion = bundle.getString("Accion");
                if(accion.equalsIgnoreCase("ProgressDialog"))
                {
                    // Use the ProgressDialog to show progress
                    if(progressDialog != null)
                        progressDialog.setMessage(bundle.getString("sAux"));
                }
                else if(accion.equalsIgnoreCase("CancelarProgressDialog"))
                {
                    // Destroy the ProgressDialog
                    if(progressDialog != null)
                    {
                        progressDialog.cancel();
                        // Clearing the field makes a repeated cancel, or a later progress update,
                        // do nothing.
                        progressDialog=null;
                    }

                    // Volver a permitir cambios de orientacion
                    clsGlobal.PermitirRotacion(ActRewardedVideo.this);
                }
                else if(accion.equalsIgnoreCase("TerminarActividad"))
                {
                    finish();
                }
                else
                {
                    // Display another error
                    showToast("Another command '"+accion+"'");
                }
            }
        };
    }

    //----------------------------------------------------------------------
    //  Method: void sendActionDelayed(String accion,long milliseconds)
    //----------------------------------------------------------------------
    private void sendActionDelayed(String accion,long milliseconds)
    {
        // Send the accion to be executed later on the UI thread
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion",accion);
        message.setData(bundle);
        // Sent later on the same handler, so it still runs on the UI thread after the delay.
        messageHandler.sendMessageDelayed(message,milliseconds);
    }

    //----------------------------------------------------------------------
    //  Method:  void sendActionWithMessage(String accion,String sAux)
    //----------------------------------------------------------------------
    private void sendActionWithMessage(String accion,String sAux)
    {
        // Send the accion to be executed later on the UI thread
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion",accion);
        bundle.putString("sAux",sAux);
        message.setData(bundle);
        // Both keys must match the names read in handleMessage.
        messageHandler.sendMessage(message);
    }

    //----------------------------------------------------------------------
    //  Method:  void sendAction(String accion)
    //----------------------------------------------------------------------
    private void sendAction(String accion)
    {
        // Send the accion to be executed later on the UI thread
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion",accion);
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    //----------------------------------------------------------------------
    //  Method:  void showToast(String message)
    //----------------------------------------------------------------------
    public void showToast(String message)
    {
        // Display a Toast
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    // Enviar el codigo de error al servidor en un thread de fondo
    void reportErrorCode(final int errorCode)
    {
        final Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                clsWebService request = new clsWebService(ActRewardedVideo.this);
                // Blocking network call, so it runs on this worker thread. A response starting
                // with "001" counts as success.
                String sServidorResponse = request.ReportarErrorRewardedVideo(clsGlobal.ObtenerDeviceId(ActRewardedVideo.this),errorCode);

                // Debugging
                logger.Escribir(sServidorResponse);

                // Analizar respuesta
                if( sServidorResponse.startsWith("001") == false )
                {
                    // Registrar el error
                    String sError = clsGlobal.ObtenerError(ActRewardedVideo.this,sServidorResponse);

                    // Debugging
                    logger.Escribir(sError);
                }
            }
        };
        thread.start();
    }

    // En modo de prueba se usa el ad unit de prueba, si no el ad unit real
    void loadRewardedAd()
    {
        // Debug mode uses the test ad unit.
        if( new clsPreferencias(this).bModoDebug )
            rewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917", new AdRequest.Builder().build());
        else
            rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
        // The label stays as "loading" until onRewardedVideoAdLoaded replaces it.
        watchVideoButton.setText( getString(R.string.Cargando) );

        // Y esperar la respuesta (seq: call any of the onRewardedVideoAdXXXX() methods)
    }

    // Dialogo de progreso mientras se actualiza el servidor
    ProgressDialog progressDialog;

    /**
     * Informar al servidor que este usuario vio el rewarded video, y luego terminar la actividad.
     */
    void updateUserData()
    {
        // Mostrar un ProgressDialog, pero desactivar el Orientation porque al cambiar de Orientation reinicia la Activity
        progressDialog = ProgressDialog.show(this, "", getString(R.string.PorFavorEspere));
        // Rotation stays locked until the "CancelarProgressDialog" action runs on the UI thread
        // and re-allows it.
        clsGlobal.BloquearRotacion(this);

        // Actualizar los datos en el servidor
        final Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // Dormir 100 milliseconds para que se alcance a mostrar el ProgressDialog
                clsGlobal.Sleep(100);

                // Informar que estamos contactando al servidor...
                sendActionWithMessage("ProgressDialog",getString(R.string.ActualizandoDatos));

                clsWebService request = new clsWebService(ActRewardedVideo.this);
                // Network call on the worker thread. The toast below is posted with runOnUiThread
                // because a Toast must be shown from the UI thread.
                String sServidorResponse = request.ReportarRewardedVideoVisto(clsGlobal.ObtenerDeviceId(ActRewardedVideo.this));

                // Debugging
                logger.Escribir(sServidorResponse);

                // Analizar respuesta
                if( sServidorResponse.startsWith("001") == false )
                {
                    // Mostrar el error en el UI thread
                    final String sError = clsGlobal.ObtenerError(ActRewardedVideo.this,sServidorResponse);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showToast(sError);
                        }
                    });
                }

                // Esperar 5 segundos para que lea la nota y luego terminar la actividad
                clsGlobal.Sleep(5000);
                // Both actions go to the same handler in this order, so the dialog is cancelled
                // and rotation re-allowed before finish() runs. Total delay is about 100 + 5000 ms
                // plus the server time.
                sendAction("CancelarProgressDialog");
                sendAction("TerminarActividad");
            }
        };
        thread.start();
    }

    // Mostrar el video cuando se hace click en el boton
    View.OnClickListener watchClickListener = new View.OnClickListener()
    {
        // isLoaded is checked because show() is only meaningful for a loaded ad. The button is
        // also disabled until the load callback.
        @Override
        public void onClick(View view)
        {
            // Lo show() si ya fue cargado...
            if( rewardedVideoAd.isLoaded() )
                rewardedVideoAd.show();
        }
    };


    /**
     * Back is swallowed until rewardGranted is set, by onRewarded or by a load failure.
     */
    @Override
    public void onBackPressed()
    {
        // Evitar que el usuario cierre la ventana hasta que haya visto el video o haya fallado la carga
        if( rewardGranted )
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_rewarded_video);
        // Default result. Nothing in this class ever sets a success result.
        this.setResult(Activity.RESULT_CANCELED);

        logger = new clsLog(this,"RewardedVideo.txt");

        logger.EscribirLineaEnBlanco();
        logger.EscribirLineaEnBlanco();
        logger.Escribir("RewardedVideo.onCreate()");

        Intent intent = getIntent();
        if( intent != null )
            rewardDays = intent.getIntExtra("iDiasRewardedVideo",0);

        // Debugging
        logger.Escribir("iDiasRewaredVideo="+rewardDays);
        // A missing extra or 0 falls back to 5 days. For example, 5 produces the "days" text with
        // 5, while 1 and 2 are shown as 24 and 48 hours.
        if( rewardDays == 0 ) rewardDays = 5;

        // El boton queda deshabilitado hasta que el video este cargado
        watchVideoButton = (Button)findViewById(R.id.butVerVideo);
        watchVideoButton.setOnClickListener(watchClickListener);
        // The button is enabled only in onRewardedVideoAdLoaded.
        watchVideoButton.setEnabled(false);

        rewardDaysLabel = (TextView) findViewById(R.id.lblDiasHorasSinPublicidad);
        // rewardDays: 1 -> 24 horas, 2 -> 48 horas, otro -> dias
        String sText = "";
        if( rewardDays == 1 )
            sText = String.format(getString(R.string.VerVideoPromocionalHoras),24);
        else if( rewardDays == 2 )
            sText = String.format(getString(R.string.VerVideoPromocionalHoras),48);
        else
            sText = String.format(getString(R.string.VerVideoPromocionalDias),rewardDays);
        rewardDaysLabel.setText(sText);

        // Rotation is locked for the whole screen, since a restart would recreate the ad and start
        // a new load.
        clsGlobal.BloquearRotacion(this);

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener must be set before loadRewardedAd so its callbacks reach this activity.
        rewardedVideoAd.setRewardedVideoAdListener(this);

        // Cargar un rewarded video tan pronto sea posible
        loadRewardedAd();
    }

    @Override
    public void onDestroy()
    {
        // Lifecycle calls are forwarded to the ad before the superclass runs.
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        rewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onRewarded(RewardItem reward)
    {
        logger.Escribir("onRewarded! currency: " + reward.getType() + "  amount: " + reward.getAmount());
        // Set before the server update so Back works while the dialog is showing.
        rewardGranted = true;

        // Informar al servidor que este usuario vio el rewarded video
        updateUserData();
    }

    @Override
    public void onRewardedVideoAdClosed()
    {
        logger.Escribir("onRewardedVideoAdClosed");

        // Preparar la siguiente ad...
        watchVideoButton.setEnabled(false);
        // A new ad is loaded after every close. If the user closed the video without a reward,
        // they can watch again.
        loadRewardedAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        logger.Escribir("onRewardedVideoAdFailedToLoad errorCode=" + errorCode);

        // Poner un mensaje con el error code
        watchVideoButton.setText("Error " + errorCode);

        // Permitir cerrar la ventana y enviar el error al servidor
        rewardGranted = true;
        reportErrorCode(errorCode);

        // Volver a main activity dentro de 5 segundos
        sendActionDelayed("TerminarActividad",5000);
    }

    @Override
    public void onRewardedVideoAdLeftApplication()
    {
        logger.Escribir("onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdLoaded()
    {
        logger.Escribir("onRewardedVideoAdLoaded");
        // Restores the label that loadRewardedAd replaced with "loading".
        watchVideoButton.setText(getString(R.string.VerVideoPromocional));
        watchVideoButton.setEnabled(true);
    }

    @Override
    public void onRewardedVideoAdOpened()
    {
        logger.Escribir("onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoCompleted()
    {
        logger.Escribir("onRewardedVideoCompleted");
    }

    @Override
    public void onRewardedVideoStarted()
    {
        logger.Escribir("onRewardedVideoStarted");
    }
}
