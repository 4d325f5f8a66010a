package ixvalio.gps.tracker;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Edits the enter/exit mode, notification tone and vibration of one perimeter alert for one
 * device, and writes them back to the database whenever the activity pauses.
 */
public class ActConfiguracionDetalleDeAlertaGeoperimetro extends Activity
{
  int perimeterId;

  TextView perimeterView;

  TextView toneView;

  TextView vibrationView;

  String deviceId;

  LinearLayout principalLayout;
  clsLog logger;
  private AlphaAnimation clickAnimation;

  public ActConfiguracionDetalleDeAlertaGeoperimetro()
  {
    // One shared fade from full to 10% opacity, played on whichever row is tapped.
    this.clickAnimation = new AlphaAnimation(1.0F, 0.1F);
  }

  /**
   * Restores from the saved bundle when there is one, otherwise from the launching intent, so a
   * rotation keeps edits not yet saved. Each view's tag holds the current value and is what later
   * reads and saves use.
   */
  private void loadState(Bundle paramBundle)
  {
    int i;
    int mode;

    if (paramBundle == null)
    {
      // A missing extra gives 0, which matches no case and shows as "0??".
      mode = getIntent().getIntExtra("iEntrarSalirEnPerimetro", 0);
    }
    else
    {
      mode = paramBundle.getInt("iEntrarSalirEnPerimetro");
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
      // An out-of-range value is shown as-is but still kept in the tag, so it is saved unchanged
      // unless the user taps the row.
      perimeterView.append("\n" + mode + "??");
    }
    // The tag is the source of truth for the mode; onSaveInstanceState and saveConfiguration read
    // it back as an Integer.
    this.perimeterView.setTag(mode);

    this.perimeterView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        paramAnonymousView.startAnimation(ActConfiguracionDetalleDeAlertaGeoperimetro.this.clickAnimation);
        ActConfiguracionDetalleDeAlertaGeoperimetro.this.cyclePerimeterMode(((Integer)ActConfiguracionDetalleDeAlertaGeoperimetro.this.perimeterView.getTag()).intValue());
      }
    });
    String pickedRingtone;
    if (paramBundle == null)
      pickedRingtone = getIntent().getStringExtra("sSonido");
    else
      pickedRingtone = paramBundle.getString("sSonido");

    // The tag keeps the raw ringtone URI string, not the title, so it can be passed back to the
    // picker and saved.
    this.toneView.setText(R.string.TonoDeNotificacionParaEstaAlerta);
    this.toneView.append("\n" + this.getRingtoneTitle(pickedRingtone));
    this.toneView.setTag(pickedRingtone);
    this.toneView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        paramAnonymousView.startAnimation(ActConfiguracionDetalleDeAlertaGeoperimetro.this.clickAnimation);
        ActConfiguracionDetalleDeAlertaGeoperimetro.this.pickRingtone((String)ActConfiguracionDetalleDeAlertaGeoperimetro.this.toneView.getTag());
      }
    });

    if (paramBundle == null)
      i = getIntent().getIntExtra("iVibracion", 0);
    else
      i = paramBundle.getInt("iVibracion");

    this.vibrationView.setText(R.string.VibracionDeNotificacionParaEstaAlerta);
    // Values other than 0 to 2 add no second line but are still kept in the tag.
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
      public void onClick(View paramAnonymousView)
      {
        paramAnonymousView.startAnimation(ActConfiguracionDetalleDeAlertaGeoperimetro.this.clickAnimation);
        ActConfiguracionDetalleDeAlertaGeoperimetro.this.cycleVibrationMode(((Integer)ActConfiguracionDetalleDeAlertaGeoperimetro.this.vibrationView.getTag()).intValue());
      }
    });
  }

  /**
   * Steps the mode 1, 2, 3 and back to 1. A starting value of 0 steps to 1, and any value of 3 or
   * more wraps to 1; a negative start below 0 gives a value with no label.
   */
  void cyclePerimeterMode(int paramInt)
  {
    int i = paramInt + 1;
    int j = i;
    if (i > 3)
      j = 1;
    Object localObject = "";
    switch (j)
    {
      default:
        break;
      case 1:
        localObject = getString(R.string.EntrarEnPerimetro);
        break;
      case 2:
        localObject = getString(R.string.SalirDePerimetro);
        break;
      case 3:
        localObject = getString(R.string.EntrarYSalirDePerimetro);
    }

    perimeterView.setText(R.string.EntrarSalirParaEstaAlerta);
    perimeterView.append("\n" + (String)localObject);
    perimeterView.setTag(Integer.valueOf(j));
  }

  /**
   * Steps the vibration 0, 1, 2 and back to 0; for example 2 becomes 3, which wraps to 0.
   */
  void cycleVibrationMode(int paramInt)
  {
    paramInt++;
    if (paramInt > 2) {
      paramInt = 0;
    }
    String str = "";
    switch (paramInt) {
    case 1:
      str = getString(R.string.VibracionCorta);
      break;
    case 2:
      str = getString(R.string.VibracionLarga);
      break;
    case 0:
        str = getString(R.string.SinVibracion);
    }

    this.vibrationView.setText(R.string.VibracionDeNotificacionParaEstaAlerta);
    this.vibrationView.append("\n" + str);
    this.vibrationView.setTag(Integer.valueOf(paramInt));
  }

  /**
   * Turns a stored tone string into display text: null shows "null", empty means no sound, and a
   * failed lookup shows "error" or the exception text instead of throwing.
   */
  String getRingtoneTitle(String paramString)
  {
    String localObject = "";
    try
    {
      if (paramString == null) return "null";
      if (paramString.length() == 0)
        return getString(R.string.SinSonido);

      Ringtone localRingtone = RingtoneManager.getRingtone(this
              , Uri.parse(paramString));

      if (localRingtone == null) return "error";

      localObject = localRingtone.getTitle(this);
    }
    catch (Exception localException)
    {
      localObject = localException.toString();
    }
    return (String)localObject;
  }

  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIn)
  {
    // 1001 is the request code used by pickRingtone and -1 is RESULT_OK; a cancelled pick leaves
    // the current tone.
    if ((paramInt2 == -1) && (paramInt1 == 1001))
    {
      Uri pickedUri = (Uri)paramIn.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
      // A null picked URI means the user chose silent, stored as the empty string.
      String pickedTone = pickedUri != null ? pickedUri.toString() : "";
      this.toneView.setText(R.string.TonoDeNotificacionParaEstaAlerta);
      this.toneView.append("\n" + getRingtoneTitle(pickedTone));
      this.toneView.setTag(pickedTone);
    }
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Feature 1 removes the title bar; it must be requested before setContentView.
    requestWindowFeature(1);
    setContentView( R.layout.layout_configuracion_alerta_geoperimetro);
    // The result is always OK, since changes are saved on pause rather than returned.
    setResult(-1);
    this.logger = new clsLog(this);

    principalLayout = (LinearLayout)findViewById(R.id.llPrincipal);
    perimeterView = (TextView)findViewById(R.id.lblEntrarSalirEnPerimetro);
    toneView = (TextView)findViewById(R.id.lblTono);
    vibrationView = (TextView)findViewById(R.id.lblVibracion);

    try
    {
      // The cast holds only if the root's parent is a FrameLayout; any failure just leaves the
      // default size and shows a toast.
      final FrameLayout.LayoutParams localLayoutParams = (FrameLayout.LayoutParams)this.principalLayout.getLayoutParams();
      int i = clsGlobal.ObtenerAnchoDePantalla(this);
      // Sizes the dialog to 80% of each screen side, for example 1080 by 1920 gives 864 by 1536.
      localLayoutParams.width = (int)(i * 0.8D);
      i = clsGlobal.ObtenerAltoDePantalla(this);
      localLayoutParams.height = (int)(i * 0.8D);
      this.principalLayout.setLayoutParams(localLayoutParams);
    }
    catch (Exception localException)
    {
      showToast(localException.toString());
    }

    deviceId = this.getIntent().getStringExtra("sDeviceId");
    // -1 when absent, which then matches no row in the update.
    perimeterId = getIntent().getIntExtra("iPerimetro", -1);

    loadState(paramBundle);
  }

  /**
   * Saving here, before super, means leaving the screen by any route commits the edits.
   */
  public void onPause()
  {
    saveConfiguration();
    super.onPause();
  }

  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putString("sSonido", (String) this.toneView.getTag());
    paramBundle.putInt("iVibracion", ((Integer)this.vibrationView.getTag()).intValue());
    paramBundle.putInt("iEntrarSalirEnPerimetro", ((Integer)this.perimeterView.getTag()).intValue());
  }

  void pickRingtone(String paramString)
  {
    try
    {
      Intent localIntent = new Intent("android.intent.action.RINGTONE_PICKER");
      localIntent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
      localIntent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
      // A null tag would make Uri.parse throw; the catch below reports it instead of crashing.
      localIntent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(paramString));
      // Type 2 limits the picker to notification sounds.
      localIntent.putExtra("android.intent.extra.ringtone.TYPE", 2);
      startActivityForResult(localIntent, 1001);
      return;
    }
    catch (Exception localException)
    {
      logger.Escribir(localException.toString());
      showToast(localException.toString());
    }

  }

  public void showToast(String paramString)
  {
    Toast localToast = Toast.makeText(getApplicationContext(), paramString, Toast.LENGTH_LONG);
    // Gravity 17 centres the toast on screen.
    localToast.setGravity(17, 0, 0);
    localToast.show();
  }

  void saveConfiguration()
  {
    clsBaseDeDatos localDb = new clsBaseDeDatos(this);
    String localString = (String) this.toneView.getTag();
    // single quotes are doubled so the values cannot leave their SQL string literals
    String safeTone = localString == null ? null : localString.replace("'", "''");
    String safeDeviceId = deviceId == null ? null : deviceId.replace("'", "''");
    // Matches on device id and perimeter together; if no row matches, nothing is written. Without a
    // tone the stored one is kept, rather than writing the text null.
    if (!localDb.EjecutarSQL("UPDATE tbAlertasPerimetros SET iEntrarSalir=" + ((Integer)perimeterView.getTag()).intValue() + ", " + (safeTone == null ? "" : "sSonido='" + safeTone + "', ") + "iVibracion=" + ((Integer)this.vibrationView.getTag()).intValue() + " WHERE sDeviceId='" + safeDeviceId + "' AND iPerimetro=" + perimeterId))
      showToast(localDb.sUltimoError);
    localDb.Cerrar();
  }
}
