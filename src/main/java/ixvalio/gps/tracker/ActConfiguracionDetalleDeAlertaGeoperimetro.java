/*
 * Edits one geoperimeter alert's notification settings and writes them back to the
 * tbAlertasPerimetros table. The settings are whether the alert fires on entering the perimeter,
 * leaving it or both, its tone, and its vibration. onCreate sizes the panel and reads the device
 * id and perimeter number from the intent. It then calls loadState, which fills three labels from
 * the saved bundle or, on first start, from intent extras. Each label's tag holds its current
 * value: taps cycle the perimeter and vibration tags, and the tone label opens the system ringtone
 * picker, whose result onActivityResult stores back in the tag. onSaveInstanceState and
 * saveConfiguration, which onPause runs, read those tags, so loadState must have set them first.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActConfiguracionDetalleDeAlertaGeoperimetro extends Activity
{
  /**
   * Perimeter number from the iPerimetro extra, or -1 when the extra is missing; saveConfiguration
   * uses it with deviceId to pick the row it updates.
   */
  int perimeterId;

  /**
   * Label for the enter/leave mode; its tag holds that mode as an Integer.
   */
  TextView perimeterView;

  /**
   * Label for the tone; its tag holds the ringtone URI as a String, where an empty string means no
   * sound and null means the extra was missing.
   */
  TextView toneView;

  /**
   * Label for vibration; its tag holds 0 (none), 1 (short) or 2 (long) as an Integer.
   */
  TextView vibrationView;

  String deviceId;

  LinearLayout principalLayout;
  clsLog logger;
  /**
   * A fade from full to 10% opacity, shared by every tappable label as click feedback.
   */
  private AlphaAnimation clickAnimation;

  public ActConfiguracionDetalleDeAlertaGeoperimetro()
  {
    this.clickAnimation = new AlphaAnimation(1.0F, 0.1F);
  }

  /**
   * The bundle wins over the intent, so after a rotation the user's unsaved choices come back
   * instead of the values the screen was opened with. Each label is rebuilt as a fixed header, a
   * line break and the value's name.
   */
  private void loadState(Bundle savedInstanceState)
  {
    int i;
    int mode;

    if (savedInstanceState == null)
    {
      // A missing extra gives 0, which no case handles, so the label then shows "0??".
      mode = getIntent().getIntExtra("iEntrarSalirEnPerimetro", 0);
    }
    else
    {
      mode = savedInstanceState.getInt("iEntrarSalirEnPerimetro");
    }

    perimeterView.setText(R.string.EntrarSalirParaEstaAlerta);
    switch (mode)
    {
    case 1:
      perimeterView.append("\n" + getString(R.string.EntrarEnPerimetro));
      break;

    case 2:
      perimeterView.append("\n" + getString(R.string.SalirDePerimetro));
      break;
    case 3:
      perimeterView.append("\n" + getString(R.string.EntrarYSalirDePerimetro));
      break;
    default:
      // An unknown mode is shown as its number and kept in the tag; the first tap moves it on, for
      // example 0 becomes 1.
      perimeterView.append("\n" + mode + "??");
    }
    this.perimeterView.setTag(mode);

    this.perimeterView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        v.startAnimation(ActConfiguracionDetalleDeAlertaGeoperimetro.this.clickAnimation);
        // The tag is read at click time, so each tap advances from the latest value rather than
        // from the one loaded here.
        ActConfiguracionDetalleDeAlertaGeoperimetro.this.cyclePerimeterMode(((Integer)ActConfiguracionDetalleDeAlertaGeoperimetro.this.perimeterView.getTag()).intValue());
      }
    });
    // When the extra is missing this is null, and getRingtoneTitle then shows the text "null".
    String pickedRingtone;
    if (savedInstanceState == null)
      pickedRingtone = getIntent().getStringExtra("sSonido");
    else
      pickedRingtone = savedInstanceState.getString("sSonido");

    this.toneView.setText(R.string.TonoDeNotificacionParaEstaAlerta);
    this.toneView.append("\n" + this.getRingtoneTitle(pickedRingtone));
    this.toneView.setTag(pickedRingtone);
    this.toneView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        v.startAnimation(ActConfiguracionDetalleDeAlertaGeoperimetro.this.clickAnimation);
        ActConfiguracionDetalleDeAlertaGeoperimetro.this.pickRingtone((String)ActConfiguracionDetalleDeAlertaGeoperimetro.this.toneView.getTag());
      }
    });

    // A missing extra gives 0, meaning no vibration.
    if (savedInstanceState == null)
      i = getIntent().getIntExtra("iVibracion", 0);
    else
      i = savedInstanceState.getInt("iVibracion");

    this.vibrationView.setText(R.string.VibracionDeNotificacionParaEstaAlerta);
    // Values other than 0, 1 or 2 add no second line but are still kept in the tag.
    if (i == 0)
      this.vibrationView.append("\n" + getString(R.string.SinVibracion));
    else if (i == 1)
      this.vibrationView.append("\n" + getString(R.string.VibracionCorta));
    else if (i == 2) {
      this.vibrationView.append("\n" + getString(R.string.VibracionLarga));
    }
    this.vibrationView.setTag(Integer.valueOf(i));
    this.vibrationView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        v.startAnimation(ActConfiguracionDetalleDeAlertaGeoperimetro.this.clickAnimation);
        ActConfiguracionDetalleDeAlertaGeoperimetro.this.cycleVibrationMode(((Integer)ActConfiguracionDetalleDeAlertaGeoperimetro.this.vibrationView.getTag()).intValue());
      }
    });
  }

  /**
   * Advances the mode 1 → 2 → 3 → 1: for example 3 gives 4, which wraps to 1. Inputs below 0 leave
   * j under 1, hit the default case and show an empty second line.
   */
  void cyclePerimeterMode(int mode)
  {
    int j = mode + 1;
    if (j > 3)
      j = 1;
    String modeName = "";
    switch (j)
    {
      default:
        break;
      case 1:
        modeName = getString(R.string.EntrarEnPerimetro);
        break;
      case 2:
        modeName = getString(R.string.SalirDePerimetro);
        break;
      case 3:
        modeName = getString(R.string.EntrarYSalirDePerimetro);
    }

    // The text is reset to the header before appending, so repeated taps do not stack lines.
    perimeterView.setText(R.string.EntrarSalirParaEstaAlerta);
    perimeterView.append("\n" + modeName);
    perimeterView.setTag(Integer.valueOf(j));
  }

  /**
   * Advances the vibration 0 → 1 → 2 → 0: for example 2 becomes 3, which wraps to 0 (no
   * vibration).
   */
  void cycleVibrationMode(int vibration)
  {
    vibration++;
    if (vibration > 2) {
      vibration = 0;
    }
    String vibrationName = "";
    switch (vibration) {
    case 1:
      vibrationName = getString(R.string.VibracionCorta);
      break;
    case 2:
      vibrationName = getString(R.string.VibracionLarga);
      break;
    case 0:
        vibrationName = getString(R.string.SinVibracion);
    }

    this.vibrationView.setText(R.string.VibracionDeNotificacionParaEstaAlerta);
    this.vibrationView.append("\n" + vibrationName);
    this.vibrationView.setTag(Integer.valueOf(vibration));
  }

  /**
   * Always returns text to display: "null" for a null URI, the no-sound string for an empty one,
   * "error" when RingtoneManager finds no ringtone, and the exception's text if resolving fails.
   */
  String getRingtoneTitle(String uri)
  {
    String title = "";
    try
    {
      if (uri == null) return "null";
      if (uri.length() == 0)
        return getString(R.string.SinSonido);

      Ringtone ringtone = RingtoneManager.getRingtone(this
              , Uri.parse(uri));

      if (ringtone == null) return "error";

      title = ringtone.getTitle(this);
    }
    catch (Exception e)
    {
      title = e.toString();
    }
    return title;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 1001 is the request code used by pickRingtone; a cancelled pick leaves the current tone.
    if ((resultCode == RESULT_OK) && (requestCode == 1001))
    {
      // The picker returns no URI when the user picks silent; that becomes "", the value this
      // screen uses for no sound.
      Uri pickedUri = data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
      String pickedTone = pickedUri != null ? pickedUri.toString() : "";
      this.toneView.setText(R.string.TonoDeNotificacionParaEstaAlerta);
      this.toneView.append("\n" + getRingtoneTitle(pickedTone));
      this.toneView.setTag(pickedTone);
    }
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The title bar must be removed before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView( R.layout.layout_configuracion_alerta_geoperimetro);
    // The result is set to OK up front, so the caller sees success however the screen is closed.
    setResult(RESULT_OK);
    this.logger = new clsLog(this);

    principalLayout = (LinearLayout)findViewById(R.id.llPrincipal);
    perimeterView = (TextView)findViewById(R.id.lblEntrarSalirEnPerimetro);
    toneView = (TextView)findViewById(R.id.lblTono);
    vibrationView = (TextView)findViewById(R.id.lblVibracion);

    try
    {
      // The cast holds only if the panel sits in a FrameLayout; otherwise the exception is shown
      // as a toast and the panel keeps its XML size.
      final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.principalLayout.getLayoutParams();
      int i = clsGlobal.ObtenerAnchoDePantalla(this);
      // 80% of each screen side: for example a width of 1080 px gives 864.
      layoutParams.width = (int)(i * 0.8D);
      i = clsGlobal.ObtenerAltoDePantalla(this);
      layoutParams.height = (int)(i * 0.8D);
      this.principalLayout.setLayoutParams(layoutParams);
    }
    catch (Exception e)
    {
      showToast(e.toString());
    }

    deviceId = this.getIntent().getStringExtra("sDeviceId");
    perimeterId = getIntent().getIntExtra("iPerimetro", -1);

    // Must run after the findViewById calls above, because it writes into those views.
    loadState(savedInstanceState);
  }

  public void onPause()
  {
    // Saving on every pause stores the edits however the user leaves the screen.
    saveConfiguration();
    super.onPause();
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The casts rely on loadState having put a String and two Integers in the tags.
    outState.putString("sSonido", (String) this.toneView.getTag());
    outState.putInt("iVibracion", ((Integer)this.vibrationView.getTag()).intValue());
    outState.putInt("iEntrarSalirEnPerimetro", ((Integer)this.perimeterView.getTag()).intValue());
  }

  /**
   * Opens the system picker for notification sounds, offering silent and default, with the current
   * URI preselected; the answer arrives in onActivityResult under code 1001. Any failure, such as
   * no app handling the action, is logged and shown as a toast.
   */
  void pickRingtone(String uri)
  {
    try
    {
      Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
      intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
      intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
      intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(uri));
      intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_NOTIFICATION);
      startActivityForResult(intent, 1001);
      return;
    }
    catch (Exception e)
    {
      logger.Escribir(e.toString());
      showToast(e.toString());
    }

  }

  public void showToast(String message)
  {
    Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  void saveConfiguration()
  {
    // Builds one UPDATE from the three tags and shows the helper's last error text if it fails.
    clsBaseDeDatos db = new clsBaseDeDatos(this);
    String tone = (String) this.toneView.getTag();
    // single quotes are doubled so the values cannot leave their SQL string literals
    String safeTone = tone == null ? null : tone.replace("'", "''");
    String safeDeviceId = deviceId == null ? null : deviceId.replace("'", "''");
    // Matches on device id and perimeter together; if no row matches, nothing is written. Without a
    // tone the stored one is kept, rather than writing the text null.
    if (!db.EjecutarSQL("UPDATE tbAlertasPerimetros SET iEntrarSalir=" + ((Integer)perimeterView.getTag()).intValue() + ", " + (safeTone == null ? "" : "sSonido='" + safeTone + "', ") + "iVibracion=" + ((Integer)this.vibrationView.getTag()).intValue() + " WHERE sDeviceId='" + safeDeviceId + "' AND iPerimetro=" + perimeterId))
      showToast(db.sUltimoError);
    // The connection is closed whether or not the update succeeded.
    db.Cerrar();
  }
}
