/*
 * Shows a device's picture enlarged, with its alias, for the device that
 * ActPrincipal.BuscarDispositivo finds from the sDeviceId extra; when none is found the screen
 * closes at once. Tapping the picture or the change icon opens ActMostrarImagenAmpliada with
 * request code 1002. On success, onActivityResult posts "MostrarImagenDeDispositivo" to
 * messageHandler, which redraws the device's bitmap with rounded corners. When this device is
 * ActPrincipal's current one, the same action also goes to ActPrincipal.handlerAux so that screen
 * can refresh too. The handler also updates or dismisses progressDialog when one is set, and on
 * Lollipop and later explode transitions and shared-element names animate the screen's entry and
 * exit.
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.transition.Explode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

public class ActMostrarImagenAmpliadaDispositivo extends Activity
{
  clsDispositivo device;
  clsLog logger;
  /**
   * Only read and cleared by messageHandler here; null means no dialog is showing.
   */
  ProgressDialog progressDialog;
  LinearLayout imageContainer;
  TextView titleView;
  ImageView photoView;
  ImageView changeImageView;
  private AlphaAnimation clickAnimation;

  public ActMostrarImagenAmpliadaDispositivo()
  {
    this.clickAnimation = new AlphaAnimation(1.0F, 0.1F);
    // One listener serves both the photo and the change icon; it passes the device id and
    // bCancelable to the picker.
    this.imageClickListener = new View.OnClickListener() {
      public void onClick(View v) {
        v.startAnimation(clickAnimation);
        Intent intent = new Intent(ActMostrarImagenAmpliadaDispositivo.this, ActMostrarImagenAmpliada.class);
        intent.putExtra("sDeviceId", device.sDeviceId);
        intent.putExtra("bCancelable", true);
        ActMostrarImagenAmpliadaDispositivo.this.startActivityForResult(intent, 1002);
      }
    };
    // Created in the constructor, this Handler is tied to the main thread's looper, so its actions
    // run on the UI thread.
    this.messageHandler = new Handler()
    {
      public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        // Actions are told apart by the Accion string, compared ignoring case.
        String action = bundle.getString("Accion");

        if (action.equalsIgnoreCase("ProgressDialog")) {
          if (progressDialog != null)
            progressDialog.setMessage(bundle.getString("sAux"));
        }
        else if (action.equalsIgnoreCase("CancelarProgressDialog")) {
          if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
          }
          // Rotation is allowed again through clsGlobal once the dialog is gone.
          clsGlobal.PermitirRotacion(ActMostrarImagenAmpliadaDispositivo.this);
        }
        else {
          if (action.equalsIgnoreCase("MostrarImagenDeDispositivo")) {
            // Redraws from device.bmpImagen, so the picker is expected to have updated that shared
            // object in place before returning.
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), ActMostrarImagenAmpliadaDispositivo.this.device.bmpImagen);
            // The radius is in pixels.
            roundedDrawable.setCornerRadius(10.0F);
            photoView.setImageDrawable(roundedDrawable);

            return;
          }
          // An unknown action is reported in a toast rather than silently dropped.
          showToast("Another command '" + action + "'");

          return;
        }
      }
    };
  }

  /**
   * Takes the shorter screen side minus a tenth of it, in integer division: 720×1280 gives 720 −
   * 72 = 648. The square then fits in either orientation.
   */
  private int computeImageSize() {
    int j = clsGlobal.ObtenerAnchoDePantalla(this);
    int k = clsGlobal.ObtenerAltoDePantalla(this);
    int i = j;
    if (j > k)
      i = k;
    return i - i / 10;
  }

  /**
   * Forwards an action to the main screen through its static handler; when ActPrincipal.handlerAux
   * is null the message is dropped and only logged.
   */
  private void notifyMainMenu(String action)
  {
    this.logger.Escribir("EnviarMensajeAMenuInicio 1");
    Message message = new Message();
    Bundle bundle = new Bundle();
    bundle.putString("Accion", action);
    message.setData(bundle);
    Handler mainHandler = ActPrincipal.handlerAux;
    if (mainHandler == null)
      this.logger.Escribir("clsPrincipal.handlerAux==null");
    else {
      mainHandler.sendMessage(message);
      this.logger.Escribir("EnviarMensajeAMenuInicio fin");
    }
  }

  /**
   * Sends the action through messageHandler, so the redraw runs after onActivityResult has
   * returned.
   */
  private void dispatchAction(String action)
  {
    Message message = new Message();
    Bundle bundle = new Bundle();
    bundle.putString("Accion", action);
    message.setData(bundle);
    this.messageHandler.sendMessage(message);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  void setupTransitions()
  {
    try
    {
      // Activity transitions must be requested before setContentView, which
      // is why onCreate calls this before super.
      getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
      getWindow().setEnterTransition(new Explode());
      getWindow().setExitTransition(new Explode());

      return;
    }
    catch (Exception e)
    {
      showToast(e.toString());
    }
  }

  /**
   * Posts to the main looper, so it can be called from any thread.
   */
  public void showToast(final String message)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        Toast toast = Toast.makeText(ActMostrarImagenAmpliadaDispositivo.this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    });
  }

  View.OnClickListener imageClickListener;
  private Handler messageHandler;
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // 1002 is the code imageClickListener uses; either outcome is reported in a toast.
    if (requestCode == 1002) {
      String message = "";
      if (resultCode == RESULT_OK) {
        dispatchAction("MostrarImagenDeDispositivo");
        // A reference comparison: the main screen is told only when its current device is this
        // very object, so only then does it refresh its own copy of the picture.
        if (ActPrincipal.oDispositivoActual == this.device) {
          notifyMainMenu("MostrarImagenDeDispositivo");
        }
        message = getString(R.string.ImagenActualizada);
      }
      else {
        message = getString(R.string.Cancelado);
      }
      showToast(message);
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    // Transitions are set up before super.onCreate and setContentView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setupTransitions();
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_mostrar_imagen_ampliada_dispositivo);
    setResult(RESULT_OK);

    this.logger = new clsLog(this, "Main.txt");
    this.logger.Escribir("ActMostrarImagenAmpliadaDispositivo.onCreate()");

    imageContainer = (LinearLayout) findViewById(R.id.llImagen);
    titleView = (TextView)findViewById(R.id.lblTitulo);
    photoView = (ImageView)findViewById(R.id.imgFoto);
    changeImageView = (ImageView)findViewById(R.id.imgCambiarImagen);
    changeImageView.setOnClickListener(imageClickListener);
    photoView.setOnClickListener(imageClickListener);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final Intent transitionIntent = getIntent();
      String transitionTitle = transitionIntent.getStringExtra("lblNombreTransition");
      // The names come from the caller and must match the ones it used when launching, or the
      // shared views do not animate.
      titleView.setTransitionName(transitionTitle);
      String transitionImage = transitionIntent.getStringExtra("imgFotoTransition");
      photoView.setTransitionName(transitionImage);
    }

    final int size = computeImageSize();
    // The same size for width and height makes the picture area square.
    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
    imageContainer.setLayoutParams(layoutParams);

    final Intent intentExtra = getIntent();
    if (intentExtra != null) {
      String deviceId = intentExtra.getStringExtra("sDeviceId");
      // A missing id becomes the empty string so BuscarDispositivo is never given null.
      if (deviceId == null) {
        deviceId = "";
      }

      this.device = ActPrincipal.BuscarDispositivo(deviceId);
    }

    // Covers a missing intent as well as an id that BuscarDispositivo cannot find.
    if (this.device == null) {
      showToast("No device");
      finish();

      return;
    }

    this.titleView.setText(this.device.sAlias);
    // The first view is the plain bitmap; the rounded version appears only after a change.
    this.photoView.setImageBitmap(this.device.bmpImagen);
  }
}
