package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Explode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

// Permite al usuario crear un nuevo grupo de amigos o unirse a uno ya existente.
public class ActCirculoCrearOUnirse extends Activity
{
    // Variables globales
    ProgressDialog progressDialog;
    clsLog logger;
    Button crearCirculoButton;
    Button unirseCirculoButton;
    /**
     * Constructs an AlphaAnimation and discards it; nothing in this class keeps or starts it.
     */
    public ActCirculoCrearOUnirse()
    {
        new AlphaAnimation(1f, 0.1f);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void setupWindowTransitions()
    {
        // Usa la clase Explode para más tarde hacer la transicion de esta actividad a la siguiente.
        try
        {
            Window window = getWindow();
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            window.setEnterTransition(new Explode());
            window.setExitTransition(new Explode());
        }
        catch (Exception e)
        {
            // A failure here only shows a toast, so the activity still opens without the
            // transition.
            showToast(e.toString());
        }
    }

    public void showToast(String TheText)
    {
        Toast myToast = Toast.makeText(getApplicationContext(), TheText, Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1001 and 1002 are the request codes used by the two click listeners below; they must
        // stay in step with them. Any result other than RESULT_OK leaves this activity open and
        // keeps the RESULT_CANCELED set in onCreate.
        if (resultCode == RESULT_OK && requestCode == 1001)
        {
            // La actividad de crear grupo de amigos termino con exito.
            logger.Escribir("ActCirculoCrearOUnirse.onActivityResult CrearCirculo");
            // Passes success back to whoever started this activity, then closes it so the user
            // does not return to the choice screen.
            setResult(RESULT_OK);
            finish();
        }
        else if (resultCode == RESULT_OK && requestCode == 1002)
        {
            // La actividad de unirse a grupo de amigos termino con exito.
            logger.Escribir("ActCirculoCrearOUnirse.onActivityResult UnirseACirculo");
            setResult(RESULT_OK);
            finish();
        }
    }

    View.OnClickListener crearCirculoListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(ActCirculoCrearOUnirse.this, ActCirculoCrear.class);
            // Below Lollipop there is no scene transition API, so the child is started without
            // options.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                startActivityForResult(intent, 1001);
            }
            else
            {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(ActCirculoCrearOUnirse.this);
                startActivityForResult(intent, 1001, options.toBundle());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The transition setup comes before super.onCreate and setContentView so the window
        // feature request is still accepted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setupWindowTransitions();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_crear_o_unirse_a_grupo);
        // Defaults to cancelled so that backing out reports no group created or joined; only
        // onActivityResult switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
        // Inicializar Logger.
        logger = new clsLog(this, "Main.txt");
        logger.Escribir("ActCirculoCrearOUnirse.onCreate()");
        // Controles de esta actividad.
        EditText editText = (EditText) findViewById(R.id.txtAlias);
        // Asignar manejador de clics a los Buttons. Cuando estos se presionen se ejecutara un metodo.
        crearCirculoButton = (Button) findViewById(R.id.butCrearCirculo);
        // Establecer el metodo a ejecutar cuando se active un click sobre este Button.
        crearCirculoButton.setOnClickListener(crearCirculoListener);

        unirseCirculoButton = (Button) findViewById(R.id.butUnirseACirculo);
        // Establecer el metodo a ejecutar cuando se active un click sobre este Button.
        unirseCirculoButton.setOnClickListener(unirseCirculoListener);
    }

    View.OnClickListener unirseCirculoListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(ActCirculoCrearOUnirse.this, ActCirculoUnirse.class);
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                startActivityForResult(intent, 1002);
            }
            else
            {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(ActCirculoCrearOUnirse.this);
                startActivityForResult(intent, 1002, options.toBundle());
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // logger is only assigned in onCreate, so this relies on onCreate having completed.
        logger.Escribir("onDestroy");
    }

    // Construir un nuevo Handler en la actividad de la IU.
    // Al definir un nuevo Handler tenemos que sobreescribir el metodo handleMessage y dentro de el escribir todo el codigo que se tendria que ejecutar
    // cuando el thread principal del programa reciba un Message.
    {
        // Instance initializer: it builds a Handler bound to the thread creating the activity and
        // keeps no reference to it, so no code here can post messages to it.
        new Handler()
        {
            // Sobreescribir el metodo handleMessage.
            @Override
            public void handleMessage(Message msg)
            {
                Bundle mBundle = msg.getData();// Obtener el Bundle del Message recibido.
                // Determinar que accion se tiene que ejecutar en funcion del sting que tiene guardado [llave,valor] el Bundle del Message recibido.
                String accion = mBundle.getString("Accion");// Recibir unicamente los valores que se cargaron con la llave "Accion".
                // getString returns null when the "Accion" key is missing, and that would throw
                // here.
                if (accion.equalsIgnoreCase("ProgressDialog"))
                {
                    // La variable progressDialog puede estar en null.
                    if (progressDialog != null)
                    {
                        progressDialog.setMessage(mBundle.getString("sAux"));
                    }
                }
                // Si se recibio una orden de cancelar progressDialog.
                else if (accion.equalsIgnoreCase("CancelarProgressDialog"))
                {
                    if (progressDialog != null)
                    {
                        progressDialog.cancel();
                        // Setting the field to null keeps later "ProgressDialog" messages from
                        // updating a cancelled dialog.
                        progressDialog = null; // Liberar memoria.
                    }
                    clsGlobal.PermitirRotacion(ActCirculoCrearOUnirse.this);
                }
                // Si se recibio una orden de cambiar el texto del progressDialog.
                else if (accion.equalsIgnoreCase("ProgressDialog"))
                {
                    if (progressDialog != null)
                    {
                        progressDialog.setMessage(mBundle.getString("sAux"));
                    }
                }
                else if (accion.equalsIgnoreCase("CrearOUnirseAGrupo"))
                {
                    // Opens a new copy of this same activity on top of the current one.
                    Intent intent = new Intent(ActCirculoCrearOUnirse.this, ActCirculoCrearOUnirse.class);
                    startActivity(intent);
                }
                // Si se recibio una orden de terminar esta actividad.
                else if (accion.equalsIgnoreCase("TerminarActividad"))
                {
                    // Finalizar esta actividad.
                    finish();
                }
            }
        };
    }
}
