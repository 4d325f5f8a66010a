/*
 * Shows a circle's picture enlarged, with its name, for the circle that ActPrincipal.BuscarCirculo
 * finds from the iCirculoId extra; when none is found the screen closes at once. Tapping the
 * picture or the change icon opens ActMostrarImagenDeCirculo with request code 1002. On success,
 * onActivityResult posts a "MostrarImagenDeCirculo" action to messageHandler, which redraws the
 * circle's bitmap with rounded corners. The same handler also updates or dismisses progressDialog
 * when one is set. On Lollipop and later, explode transitions and shared-element names from the
 * intent animate the screen's entry and exit.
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

public class ActMostrarImagenAmpliadaCirculo extends Activity
{
  clsCirculo circle;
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

  public ActMostrarImagenAmpliadaCirculo()
  {
    this.clickAnimation = new AlphaAnimation(1.0F, 0.1F);
    // One listener serves both the photo and the change icon; it passes the circle id and
    // bCancelable to the picker.
    this.imageClickListener = new View.OnClickListener() {
      public void onClick(View v) {
        v.startAnimation(clickAnimation);
        Intent intent = new Intent(ActMostrarImagenAmpliadaCirculo.this, ActMostrarImagenDeCirculo.class);
        intent.putExtra("iCirculoId", circle.iId);
        intent.putExtra("bCancelable", true);
        ActMostrarImagenAmpliadaCirculo.this.startActivityForResult(intent, 1002);
      }
    };

    // Created in the constructor, this Handler is tied to the main thread's looper, so its actions
    // run on the UI thread.
    this.messageHandler = new Handler() {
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
          clsGlobal.PermitirRotacion(ActMostrarImagenAmpliadaCirculo.this);
        }
        else {
          if (action.equalsIgnoreCase("MostrarImagenDeCirculo")) {
            // Redraws from circle.bmpImagen, so the picker is expected to have updated that shared
            // object in place before returning.
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), ActMostrarImagenAmpliadaCirculo.this.circle.bmpImagen);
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
   * Takes the shorter screen side minus a tenth of it, in integer division: 1080×1920 gives 1080 −
   * 108 = 972. The square then fits in either orientation.
   */
  private int computeImageSize()
  {
    int j = clsGlobal.ObtenerAnchoDePantalla(this);
    int k = clsGlobal.ObtenerAltoDePantalla(this);
    int i = j;
    if (j > k)
      i = k;
    return i - i / 10;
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
        Toast toast = Toast.makeText(ActMostrarImagenAmpliadaCirculo.this, message, Toast.LENGTH_LONG);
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
      // The image is reloaded only on success.
      if (resultCode == RESULT_OK) {
        dispatchAction("MostrarImagenDeCirculo");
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
    setContentView( R.layout.layout_mostrar_imagen_ampliada_circulo);
    setResult(RESULT_OK);

    this.logger = new clsLog(this, "Main.txt");
    this.logger.Escribir("ActMostrarImagenAmpliadaCirculo.onCreate()");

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
      // -1 when the extra is missing.
      int circleId = intentExtra.getIntExtra("iCirculoId", -1);
      circle = ActPrincipal.BuscarCirculo(circleId);
    }

    // Covers a missing intent as well as an id that BuscarCirculo cannot find.
    if (circle == null) {
      showToast("No device");
      finish();
      return;
    }

    this.titleView.setText(this.circle.sCirculo);
    // The first view is the plain bitmap; the rounded version appears only after a change.
    this.photoView.setImageBitmap(this.circle.bmpImagen);
  }
}
