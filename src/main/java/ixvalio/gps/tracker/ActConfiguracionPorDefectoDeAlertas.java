/*
 * Lets the user edit two default alert settings, a notification tone URI and a vibration type from
 * 0 to 2, in a window sized to 80% of the screen. Each label keeps its current value in its view
 * tag: the tone label holds the URI string and the vibration label holds an Integer. onCreate
 * seeds both from ActPrincipal.oPreferencias, or after a recreation from the Bundle written by
 * onSaveInstanceState. Tapping the tone label opens the system ringtone picker, whose answer comes
 * back through onActivityResult, and tapping the vibration label cycles the value. onPause copies
 * both tags back into ActPrincipal.oPreferencias and calls Salvar, so the settings are stored
 * whenever the activity leaves the foreground.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActConfiguracionPorDefectoDeAlertas extends Activity {

	TextView lblTono;
	TextView lblVibracion;

	/**
	 * Request code that ties the ringtone picker's answer to the branch in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_TONO_DE_NOTIFICACION = 1001;

	clsLog oLog;
	LinearLayout llPrincipal;

	/**
	 * One shared fade from full to 10% opacity, used as tap feedback on both labels.
	 */
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1f, 0.1f);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_configuracion_por_defecto_de_alertas);
		// The result stays cancelled, because this activity never sets RESULT_OK; edits reach the
		// caller only through the saved preferences.
		setResult(RESULT_CANCELED);

		oLog = new clsLog(this);

		llPrincipal = (LinearLayout) findViewById(R.id.llPrincipal);
		lblTono = (TextView) findViewById(R.id.lblTono);
		lblVibracion = (TextView) findViewById(R.id.lblVibracion);

		try {
			// la ventana ocupa el 80% del ancho y alto de la pantalla
			FrameLayout.LayoutParams
					lp = (FrameLayout.LayoutParams) llPrincipal
					.getLayoutParams();
			// The cast truncates, so a 1080-pixel-wide screen gives 864. The cast above needs the
			// parent to be a FrameLayout; otherwise the exception is shown as a toast and the size
			// stays as laid out.
			lp.width = (int) (clsGlobal.ObtenerAnchoDePantalla(this) * 0.8);
			lp.height = (int) (clsGlobal.ObtenerAltoDePantalla(this) * 0.8);
			llPrincipal.setLayoutParams(lp);
		} catch (Exception e) {
			MostrarToast(e.toString());
		}

		// This must run after the findViewById calls, because it fills the labels and sets the
		// tags that every later step reads.
		MostrarPreferencias(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		GuardarPreferencias();
	}

	private void MostrarPreferencias(Bundle savedInstanceState) {
		String sAux;
		int iAux;

		// A null Bundle means a fresh start. Otherwise the values saved by onSaveInstanceState are
		// used, so a choice made before a rotation is kept even if it was never saved.
		if (savedInstanceState == null) {
			// sonido por defecto de notificacion
			sAux = ActPrincipal.oPreferencias.sAlertasTonoPorDefecto;
		} else {
			// Acceder al Bundle en onCreate()
			sAux = savedInstanceState
					.getString("sAlertasTonoPorDefecto");
		}
		lblTono.setText(R.string.TonoDeNotificacion);
		lblTono.append("\n" + ObtenerNombreDeTono(sAux));
		// From here on the tag is the single source of the tone: onActivityResult replaces it, and
		// onSaveInstanceState and GuardarPreferencias read it.
		lblTono.setTag(sAux); // guardamos el tono de notificacion en el tag de
								// la etiqueta
		lblTono.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);
				String sTonoPorDefecto = (String) lblTono.getTag();
				PedirTono(sTonoPorDefecto);
			}
		});

		if (savedInstanceState == null) {
			// tipo de vibracion por defecto
			iAux = ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto;
		} else {
			// Acceder al Bundle en onCreate()
			iAux = savedInstanceState
					.getInt("iAlertasVibracionPorDefecto");
		}
		lblVibracion.setText(R.string.VibracionDeNotificacion);
		// A stored value outside 0 to 2 shows only the heading, but it is still put in the tag
		// unchanged.
		if (iAux == 0) {
			lblVibracion.append("\n" + getString(R.string.SinVibracion));
		} else if (iAux == 1) {
			lblVibracion.append("\n" + getString(R.string.VibracionCorta));
		} else if (iAux == 2) {
			lblVibracion.append("\n" + getString(R.string.VibracionLarga));
		}
		lblVibracion.setTag(iAux); // guardamos el tipo de vibracion en el tag
									// de la etiqueta
		lblVibracion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.startAnimation(oAlphaAnimation);
				// The unboxing cast relies on the Integer tag set a few lines above.
				final int iTipoDeVibracionAnterior = (Integer) lblVibracion.getTag();
				ToggleTipoDeVibracion(iTipoDeVibracionAnterior);
			}
		});
	}

	/**
	 * Opens the system picker for notification sounds, with the silent and default entries shown
	 * and the current URI preselected. A null argument makes Uri.parse throw; the exception is
	 * logged and shown as a toast.
	 */
	void PedirTono(String sTonoPorDefecto) {
		try {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(sTonoPorDefecto));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_NOTIFICATION);
			startActivityForResult(intent, ACTIVITY_RESULT_TONO_DE_NOTIFICACION);
		} catch (Exception e) {
			oLog.Escribir(e.toString());
			MostrarToast(e.toString());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK answer to the tone request is used; a cancelled picker leaves the label and
		// the tag as they were.
		if (resultCode == RESULT_OK
				&& requestCode == ACTIVITY_RESULT_TONO_DE_NOTIFICACION) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			String sTonoDeNotificacionSeleccionado;

			if (uri != null) {
				sTonoDeNotificacionSeleccionado = uri.toString();
			} else {
				// A null picked URI is the silent choice. It is stored as an empty string, which
				// ObtenerNombreDeTono shows as the SinSonido text.
				sTonoDeNotificacionSeleccionado = "";
			}

			lblTono.setText(R.string.TonoDeNotificacion);
			lblTono.append("\n" + ObtenerNombreDeTono(sTonoDeNotificacionSeleccionado));
			lblTono.setTag(sTonoDeNotificacionSeleccionado);
		}
	}

	/**
	 * Builds a single-choice dialog of the three vibration types. arrsNombres and arriValores are
	 * parallel arrays, so the row the user picks indexes both the label and the stored value.
	 */
	void PedirTipoDeVibracion(int iTipoDeVibracionPorDefecto) {
		// listado de todos los tipos de vibracion
		int iTotal = 3; // total de tipos de vibracion
		String[] arrsNombres = new String[iTotal];
		final int[] arriValores = new int[iTotal];

		int i = 0;
		arriValores[i] = 0; // ninguna vibracion
		arrsNombres[i++] = getString(R.string.SinVibracion);
		arriValores[i] = 1; // vibracion corta
		arrsNombres[i++] = getString(R.string.VibracionCorta);
		arriValores[i] = 2; // vibracion larga
		arrsNombres[i++] = getString(R.string.VibracionLarga);

        // queda tildado por defecto el item del tipo de vibracion por defecto
        // cual es el numero de item del tipo de vibracion que es por defecto?
        int iIndicePorDefecto;
        // Maps the stored value to the row to preselect; any value outside 0 to 2 preselects the
        // first row.
        if (iTipoDeVibracionPorDefecto == 0) {
        	// 0: ninguna vibracion
        	iIndicePorDefecto = 0; // 0: primer item del listado
        } else if (iTipoDeVibracionPorDefecto == 1) {
        	// 1: vibracion corta
        	iIndicePorDefecto = 1; // 1: segundo item del listado
        } else if (iTipoDeVibracionPorDefecto == 2) {
        	// 2: vibracion larga
        	iIndicePorDefecto = 2; // 2: tercer item del listado
        } else {
        	iIndicePorDefecto = 0;
        }

        
        try {

        	oLog.Escribir("a");
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		oLog.Escribir("b");
    		builder.setTitle(R.string.VibracionDeNotificacion);
    		oLog.Escribir("c");
    		builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto,
    				new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int iPosicion) {
    						oLog.Escribir("x1");
    						// The dialog closes as soon as a row is picked, and the label and tag
    						// are updated afterwards.
    						dialog.cancel(); // esto hace que se oculte el dialog
    											// de opciones
							oLog.Escribir("x2");
    						lblVibracion
    								.setText(R.string.VibracionDeNotificacion);
    						oLog.Escribir("x3");
    						if (arriValores[iPosicion] == 0) {
    							// Ninguna vibracion
    							lblVibracion.append("\n"
    									+ getString(R.string.SinVibracion));
    						} else if (arriValores[iPosicion] == 1) {
    							// Vibracion corta
    							lblVibracion.append("\n"
    									+ getString(R.string.VibracionCorta));
    						} else if (arriValores[iPosicion] == 2) {
    							// Vibracion larga
    							lblVibracion.append("\n"
    									+ getString(R.string.VibracionLarga));
    						}

    						lblVibracion.setTag(arriValores[iPosicion]);
    						oLog.Escribir("xfin");
    					}
    				});
    		oLog.Escribir("d");
    		AlertDialog alert = builder.create();
    		oLog.Escribir("e");
    		alert.show();
    		oLog.Escribir("f");

			
        } catch (Exception e) {
        	oLog.Escribir(e.toString());
			MostrarToast(e.toString());
		}
	}

	/**
	 * Advances to the next type and wraps after 2. For example 2 becomes 3 and wraps to 0, and 0
	 * becomes 1. A negative input such as -5 becomes -4, falls to the default, shows an empty name
	 * and is still stored.
	 */
	void ToggleTipoDeVibracion(int iTipoDeVibracionAnterior) {
		String sNuevoTipoDeVibracion;
		
		int iNuevoTipoDeVibracion = iTipoDeVibracionAnterior + 1;
		if (iNuevoTipoDeVibracion > 2) {
			iNuevoTipoDeVibracion = 0;
		}
		switch (iNuevoTipoDeVibracion) {
		case 0:
			// Ninguna vibracion
			sNuevoTipoDeVibracion = getString(R.string.SinVibracion);
			break;
		case 1:
			// Vibracion corta
			sNuevoTipoDeVibracion = getString(R.string.VibracionCorta);
			break;
		case 2:
			// Vibracion larga
			sNuevoTipoDeVibracion = getString(R.string.VibracionLarga);
			break;
		default:
			sNuevoTipoDeVibracion = "";
			break;
		}

		lblVibracion.setText(R.string.VibracionDeNotificacion);
		lblVibracion.append("\n" + sNuevoTipoDeVibracion);
		lblVibracion.setTag(iNuevoTipoDeVibracion);
	}

	/**
	 * Saves both tags so MostrarPreferencias can restore unsaved edits after recreation; unboxing
	 * the vibration tag needs it to be set, which onCreate does.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Guardar info.
		savedInstanceState
				.putString("sAlertasTonoPorDefecto", (String) lblTono.getTag());
		savedInstanceState.putInt("iAlertasVibracionPorDefecto",
				(Integer) lblVibracion.getTag());
	}

	/**
	 * Copies both tags into the shared ActPrincipal.oPreferencias object, then persists it with
	 * Salvar. A false return shows that object's sError text as a toast.
	 */
	void GuardarPreferencias() {
		String sAux;

		// setear la variable de preferencias
		sAux = (String) lblTono.getTag();
		ActPrincipal.oPreferencias.sAlertasTonoPorDefecto = sAux;
		ActPrincipal.oPreferencias.iAlertasVibracionPorDefecto = (Integer) lblVibracion
				.getTag();

		// escribir			
		boolean rc = ActPrincipal.oPreferencias.Salvar();
		if (!rc) {
			MostrarToast(ActPrincipal.oPreferencias.sError);
		}
	}

	/**
	 * Turns a stored tone string into display text. null gives "null" and an empty string gives
	 * the SinSonido text. Otherwise the system ringtone title is looked up; a missing ringtone
	 * gives "error", and an exception's text is returned as the name.
	 */
	String ObtenerNombreDeTono(String sAux) {
		String s = "";
		
		if (sAux == null) {
			s = "null";
		} else if (sAux.length() == 0) {
			// SILENCIOSO
			s = getString(R.string.SinSonido);
		} else {
			try {
				Uri uri = Uri.parse(sAux);
				Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
				if (ringtone == null) {
					s = "error";
				} else {
					s = ringtone.getTitle(this);
				}
			} catch (Exception e) {
				s = e.toString();
			}
		}
		
		return s;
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
	 * Posts the toast to the UI thread, so it can be called from a background thread.
	 */
	public void MostrarToastDesdeTarea(final String strMensaje) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ActConfiguracionPorDefectoDeAlertas.this, strMensaje,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A plain message dialog whose single OK button only dismisses it.
	 */
	public void MessageBox(String strMensaje) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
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

	/**
	 * With animations off, the image is swapped at once. Otherwise it fades to 20% in 150 ms, the
	 * image is swapped when that ends, and it fades back in over 300 ms; setFillAfter keeps each
	 * end alpha in place.
	 */
	private void Animar(ImageView oImageView, int iImagen) {
		if (ActPrincipal.oPreferencias.bMostrarAnimaciones == false) {
			// asignar imagen
			oImageView.setImageResource(iImagen);
		} else {
			Animation FadeOut = new AlphaAnimation(1, 0.2f);
			FadeOut.setDuration(150);
			FadeOut.setFillAfter(true);
			FadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// asignar imagen
					oImageView.setImageResource(iImagen);

					Animation FadeIn = new AlphaAnimation(0.2f, 1);
					FadeIn.setDuration(300);
					FadeIn.setFillAfter(true);
					oImageView.startAnimation(FadeIn);
				}
			});
			oImageView.startAnimation(FadeOut);
		}
	}
}
