/*
 * Offers two choices, create a circle or join one, and each starts its own activity for a result.
 * If either one returns RESULT_OK, this activity also returns RESULT_OK and finishes; otherwise
 * the caller sees the cancelled result set in onCreate. On Lollipop and later it requests content
 * transitions before the window is set up and starts each child with a scene-transition bundle. A
 * Handler receives "Accion" messages built by EnviarMensajeGUI that update or dismiss a progress
 * dialog, reopen this screen or finish it.
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class ActCrearOUnirseAGrupo extends Activity {

	EditText txtAlias;
	Button butCrearCirculo;
	Button butUnirseACirculo;

	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1f, 0.1f);

	private static final int ACTIVITY_RESULT_CREAR_CIRCULO= 1001;
	private static final int ACTIVITY_RESULT_UNIRSE_A_CIRCULO = 1002;

	ProgressDialog prgdlg;

	clsLog oLog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, which is why this runs
		// first in onCreate.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			HabilitarTransiciones();
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_crear_o_unirse_a_grupo);
		// The result stays cancelled unless onActivityResult sees a successful child.
		setResult(RESULT_CANCELED);

		oLog = new clsLog(this, "Main.txt");
		oLog.Escribir("ActCrearOUnirseAGrupo.onCreate()");

		txtAlias = (EditText) findViewById(R.id.txtAlias);

		this.butCrearCirculo = (Button) findViewById(R.id.butCrearCirculo);
		butCrearCirculo.setOnClickListener(onbutCrearCirculo);

		this.butUnirseACirculo = (Button) findViewById(R.id.butUnirseACirculo);
		butUnirseACirculo.setOnClickListener(onbutUnirseACirculo);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void HabilitarTransiciones() {
		try {
			// transiciones
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
			getWindow().setEnterTransition(new Explode());
			getWindow().setExitTransition(new Explode());
		} catch (Exception e) {
			MostrarToast(e.toString());
		}
	}

	/**
	 * Any other request code, or a result other than RESULT_OK, is ignored and the screen stays
	 * open.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK
				&& requestCode == ACTIVITY_RESULT_CREAR_CIRCULO) {
			oLog.Escribir("ActCrearOUnirseAGrupo.onActivityResult CrearCirculo");
			setResult(RESULT_OK);
			finish();
		} else if (resultCode == RESULT_OK
				&& requestCode == ACTIVITY_RESULT_UNIRSE_A_CIRCULO) {
			oLog.Escribir("ActCrearOUnirseAGrupo.onActivityResult UnirseACirculo");
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Packs the action name under "Accion" and queues it for handlerRecibidorDeMensajes. That
	 * Handler is bound to the thread that built the activity, so the message is handled there,
	 * whatever thread calls this.
	 */
	private void EnviarMensajeGUI(String sMensaje) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Accion", sMensaje);
		msg.setData(bundle);

		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	/**
	 * Also carries "sAux", which the "ProgressDialog" action uses as the new dialog text.
	 */
	private void EnviarMensajeGUI(String sMensaje, String sAux) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Accion", sMensaje);
		bundle.putString("sAux", sAux);
		msg.setData(bundle);

		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	View.OnClickListener onbutCrearCirculo = new View.OnClickListener() {
		public void onClick(View v) {
			Intent oIntent = new Intent(ActCrearOUnirseAGrupo.this,
					ActCirculoCrear.class);
			// Below Lollipop there are no scene transitions, so the child starts without an
			// options bundle.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				// no hay transiciones
				startActivityForResult(oIntent, ACTIVITY_RESULT_CREAR_CIRCULO);
			} else {
				ActivityOptions oActivityOptions = ActivityOptions
						.makeSceneTransitionAnimation(ActCrearOUnirseAGrupo.this);
				startActivityForResult(oIntent, ACTIVITY_RESULT_CREAR_CIRCULO,
						oActivityOptions.toBundle());
			}
		}
	};

	View.OnClickListener onbutUnirseACirculo = new View.OnClickListener() {
		public void onClick(View v) {
			Intent oIntent = new Intent(ActCrearOUnirseAGrupo.this,
					ActCirculoUnirse.class);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				// no hay transiciones
				startActivityForResult(oIntent, ACTIVITY_RESULT_UNIRSE_A_CIRCULO);
			} else {
				ActivityOptions oActivityOptions = ActivityOptions
						.makeSceneTransitionAnimation(ActCrearOUnirseAGrupo.this);
				startActivityForResult(oIntent,
						ACTIVITY_RESULT_UNIRSE_A_CIRCULO,
						oActivityOptions.toBundle());
			}
		}
	};

	/**
	 * Created with the no-argument constructor during construction, so it uses the main thread's
	 * Looper.
	 */
	private Handler handlerRecibidorDeMensajes = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String sAux = bundle.getString("Accion");
			// Actions are matched ignoring case. A message without "Accion" leaves sAux null, and
			// the call throws.
			if (sAux.equalsIgnoreCase("ProgressDialog")) {
				if (prgdlg != null) {
					prgdlg.setMessage(bundle.getString("sAux"));
				}
			} else if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
				if (prgdlg != null) {
					prgdlg.cancel();
					// Clearing the field makes later progress messages skip the dialog instead of
					// touching a dismissed one.
					prgdlg = null;
				}
				// Rotation is re-enabled through clsGlobal even when no dialog was showing.
				clsGlobal.PermitirRotacion(ActCrearOUnirseAGrupo.this);
			} else if (sAux.equalsIgnoreCase("ProgressDialog")) {
				if (prgdlg != null) {
					prgdlg.setMessage(bundle.getString("sAux"));
				}
			} else if (sAux.equalsIgnoreCase("CrearOUnirseAGrupo")) {
				// crear o unirse a grupo
				Intent oIntent = new Intent(ActCrearOUnirseAGrupo.this,
						ActCrearOUnirseAGrupo.class);
				// Starts a fresh instance of this same screen on top of the current one.
				startActivity(oIntent);
			} else if (sAux.equalsIgnoreCase("TerminarActividad")) {
				finish();
			}
		}
	};

	/**
	 * finish only schedules the close, so the restart below still runs. CLEAR_TOP with NEW_TASK
	 * brings ActPrincipal to the top and drops the activities above it.
	 */
	private void ReiniciarApp() {
		oLog.Escribir("Reiniciando...");

		finish();
		try {
			Intent intent = new Intent(this, ActPrincipal.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			oLog.Escribir(e.toString());
			MostrarToast("ReiniciarApp: " + e.toString());
		}
	}

	/**
	 * A long toast, centred on the screen.
	 */
	public void MostrarToast(String strMensaje) {
		Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje,
				Toast.LENGTH_LONG);
		toast1.setGravity(Gravity.CENTER, 0, 0);
		toast1.show();
	}

	public void MostrarToastCorto(String strMensaje) {
		Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje,
				Toast.LENGTH_SHORT);
		toast1.setGravity(Gravity.CENTER, 0, 0);
		toast1.show();
	}

	/**
	 * Posts a short centred toast to the UI thread, so it can be called from a background thread.
	 */
	public void MostrarToastDesdeTarea(final String strMensaje) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast1 = Toast.makeText(ActCrearOUnirseAGrupo.this,
						strMensaje, Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}

	/**
	 * A plain message dialog whose single OK button only dismisses it.
	 */
	public void MessageBox(String strMensaje) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMensaje);
		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing but close the dialog
					}

				});

		// Remember, create doesn't show the dialog
		Dialog d = builder.create();
		d.show();
	}

}
