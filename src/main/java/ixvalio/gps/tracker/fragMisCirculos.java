/*
 * Shows the circles held in the shared list ActPrincipal.cCirculos as tappable cards, and opens
 * the screens for adding, joining or configuring a circle. MostrarCirculos rebuilds the list from
 * scratch on creation and whenever this fragment's handler receives "MostrarCirculos" or
 * "CambiarImagenDeCirculo", for example after a detail screen returns RESULT_OK. Renaming a circle
 * calls a web service on a worker thread. That thread reports back only through handler messages
 * and main-looper toasts, so view changes run on the thread that owns the views. Results from the
 * add-or-join screen instead ask the main activity, through ActPrincipal.handlerAux, to restart
 * with the extra "MostrarCirculos".
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

public class fragMisCirculos extends Fragment  {

	LinearLayout llCirculos;
	clsLog oLog;
	/**
	 * Null whenever no wait dialog is open; TareaCambiarNombreDeCirculo sets it and the handler's
	 * "CancelarProgressDialog" branch clears it.
	 */
	ProgressDialog prgdlg;

	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1F, 0.1F);

	/**
	 * Request codes passed to the started activities and matched again in onActivityResult to pick
	 * the follow-up.
	 */
	private static final int ACTIVITY_RESULT_AÑADIR_O_UNIRSE_A_CIRCULO = 1001;
	private static final int ACTIVITY_RESULT_DETALLE_DE_CIRCULO = 1002;

	public fragMisCirculos() {
		// Required empty public constructor
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Created first, because the later steps of this method log through it.
		oLog = new clsLog(getActivity(), "Main.txt");
		View v = inflater.inflate(R.layout.layout_frag_mis_circulos, container, false);

		ScrollView view;
		view = (ScrollView) v.findViewById(R.id.scrollView);

		FloatingActionButton fabAnadirCirculo = (FloatingActionButton) v.findViewById(R.id.fabAnadirCirculo);
		fabAnadirCirculo.setOnClickListener(onfabAnadirCirculo);

		llCirculos = (LinearLayout) v.findViewById(R.id.llCirculos);
		// The list is filled right away from ActPrincipal.cCirculos, before the tutorial check.
		MostrarCirculos();

		// The tutorial opens only while the preference "bSeHaMostradoAprendizajeCirculos" is
		// false, which is also its value when unset. The intent carries the layout to show and
		// that preference's key.
		boolean bSeHaMostradoAprendizajeCirculos = clsGlobalSharedPreferences.ObtenerValor(getActivity(), "bSeHaMostradoAprendizajeCirculos", false);
		oLog.Escribir("bSeHaMostradoAprendizajeCirculos=" + bSeHaMostradoAprendizajeCirculos);

		if (!bSeHaMostradoAprendizajeCirculos) {
			oLog.Escribir("Mostrando aprendizaje círculos");
			Intent oIntent = new Intent(getActivity(), ActAprendizaje.class);

			oIntent.putExtra("iLayout", R.layout.layout_aprendizaje_circulos);
			oIntent.putExtra("sNombreEnPreferencias", "bSeHaMostradoAprendizajeCirculos");
			oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(oIntent);
		}

		return v;
	}

	View.OnClickListener onfabAnadirCirculo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The transition branch runs only when SDK_INT is at least 1000 and uses
			// ACTIVITY_RESULT_DETALLE_DE_CIRCULO. Otherwise the plain start with
			// ACTIVITY_RESULT_AÑADIR_O_UNIRSE_A_CIRCULO runs, and onActivityResult answers it by
			// restarting the app.
			if (android.os.Build.VERSION.SDK_INT >= 1000) {
				ActivityOptions oActivityOptions = ActivityOptions.makeSceneTransitionAnimation(getActivity());
				Intent intent = new Intent(getActivity(), ActCrearOUnirseAGrupo.class);
				MyStartActivityForResult(fragMisCirculos.this, intent, ACTIVITY_RESULT_DETALLE_DE_CIRCULO, oActivityOptions.toBundle());
			} else {
				Intent oIntent = new Intent(getActivity(), ActCrearOUnirseAGrupo.class);
				startActivityForResult(oIntent, ACTIVITY_RESULT_AÑADIR_O_UNIRSE_A_CIRCULO);
			}
		}
	};

	/**
	 * Opens the configuration screen for circle iId with the card's photo as the shared element
	 * "imgCabecera". setTransitionName needs API 21, hence the annotation and the caller's
	 * Lollipop check.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void IniciarActividadParaResultadoConTransicion(View v, int iId) {
		CircleImageView imgFoto = (CircleImageView) v.findViewById(R.id.imgFoto);
		imgFoto.setTransitionName("imgCabecera");

		TextView lblNombre = (TextView) v.findViewById(R.id.lblNombre);
		lblNombre.setTransitionName("lblNombre");

		Intent oIntent = new Intent(getActivity(), ActConfiguracionDeCirculo.class);
		oIntent.putExtra("iId", iId);

		ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), Pair.create(imgFoto, "imgCabecera"));
		MyStartActivityForResult(this, oIntent, ACTIVITY_RESULT_DETALLE_DE_CIRCULO, options.toBundle());
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void MyStartActivityForResult(Fragment fragment, Intent intent, int requestCode, Bundle options) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			fragment.getActivity().startActivityFromFragment(fragment, intent, requestCode, options);
		} else {
			fragment.getActivity().startActivityFromFragment(this, intent, requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A detail screen triggers a redraw only when it returns RESULT_OK. The add-or-join
		// request restarts the app whatever the result code, passing "MostrarCirculos" as the
		// extra.
		if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_RESULT_DETALLE_DE_CIRCULO) {
			EnviarMensajeGUI("MostrarCirculos");
		} else if (requestCode == ACTIVITY_RESULT_AÑADIR_O_UNIRSE_A_CIRCULO) {
			oLog.Escribir("fragMisCirculos.onActivityResult Añadir o unirse a círculo");
			EnviarMensajeAMenuInicio("ReiniciarAppConExtras","MostrarCirculos");
		}
	}

	View.OnClickListener onDetalleDeCirculo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the clsCirculo that MostrarCirculos set on each card.
			clsCirculo oCirculo = (clsCirculo) v.getTag();
			// Below Lollipop there are no shared-element transitions, so the screen starts plainly
			// with the same extra and request code.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) { //Android 5.0 (Lollipop)
				Intent oIntent = new Intent(getActivity(), ActConfiguracionDeCirculo.class);
				oIntent.putExtra("iId", oCirculo.iId);
				startActivityForResult(oIntent, ACTIVITY_RESULT_DETALLE_DE_CIRCULO);
			} else {
				IniciarActividadParaResultadoConTransicion(v, oCirculo.iId);
			}
		}
	};

	View.OnClickListener onCambiarNombreDeCirculo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Fades the tapped view as feedback. The view's tag must be a clsCirculo.
			v.startAnimation(oAlphaAnimation);
			final clsCirculo oCirculo = (clsCirculo) v.getTag();

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.EscribeNuevoNombreParaCirculo));

			// Set up the input
			final EditText oEditText = new EditText(getActivity());
			oEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			// The field is prefilled with the current name. Ok passes the text as typed, even if
			// empty, to TareaCambiarNombreDeCirculo.
			oEditText.setText(oCirculo.sCirculo);
			builder.setView(oEditText);

			// Set up the buttons
			builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String sNombre = oEditText.getText().toString();
					TareaCambiarNombreDeCirculo(oCirculo, sNombre);
				}
			});
			builder.setNegativeButton(getString(R.string.Cancelar), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	};

	void TareaCambiarNombreDeCirculo(final clsCirculo oCirculo, final String sNombre){
		prgdlg = ProgressDialog.show(getActivity(), "", getString(R.string.PorFavorEspere));
		// The user may dismiss this dialog, but rotation stays locked until the worker's
		// "CancelarProgressDialog" message is handled.
		prgdlg.setCancelable(true);
		clsGlobal.BloquearRotacion(getActivity());
		// Taken now, since the fragment may be detached before this thread ends.
		final Activity oActividad = getActivity();

		new Thread() {
			public void run() {
				clsWebService oWebService = new clsWebService(oActividad);
				EnviarMensajeGUI("ProgressDialog", oActividad.getString(R.string.RenombrandoCirculo));

				// The name is sent encoded by clsGlobal.EncodeText, while the local circle keeps
				// the plain text.
				String sNombreUnicodeEncoded = clsGlobal.EncodeText(sNombre);
				String rc = oWebService.RenombrarCirculo(ActPrincipal.sDeviceId, oCirculo.iId, sNombreUnicodeEncoded);
				// A reply starting with "001" counts as success. Any other reply closes the dialog
				// and is turned into a readable message by clsGlobal.ObtenerError.
				if (!rc.startsWith("001")) {
					EnviarMensajeGUI("CancelarProgressDialog");
					String sError = clsGlobal.ObtenerError(oActividad, rc);
					MostrarToast(sError);
				}else{
					// The local name changes before "MostrarCirculos" is queued, so the rebuilt
					// card shows it. The three messages go to one handler and run in order: status
					// text, then redraw, then closing the dialog.
					oCirculo.sCirculo = sNombre;
					EnviarMensajeGUI("ProgressDialog", oActividad.getString(R.string.MostrandoCirculos));
					EnviarMensajeGUI("MostrarCirculos");

					EnviarMensajeGUI("CancelarProgressDialog");
				}
			}
		}.start();
	}

	void MostrarCirculos() {
		if (getActivity() == null) return; // the screen was left meanwhile

		// Clears the old cards so that each call shows exactly the current list.
		llCirculos.removeAllViews();

		// Null and empty lists are treated alike: a single text is shown that opens the
		// add-or-join screen when tapped.
		if (ActPrincipal.cCirculos == null || ActPrincipal.cCirculos.size() == 0) {
			TextView oTextView = new TextView(getActivity());
			oTextView.setText(getString(R.string.SinCirculos));
			oTextView.setOnClickListener(onfabAnadirCirculo);
			llCirculos.addView(oTextView);
		} else {
			// Read once, then compared with each circle's owner further down.
			String sDeviceId = clsGlobal.ObtenerDeviceId(getActivity());

			for (final clsCirculo oCirculo : ActPrincipal.cCirculos) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View oDetalleCirculo = getActivity().getLayoutInflater().inflate(R.layout.layout_detalle_circulo, null);
				oDetalleCirculo.setTag(oCirculo);

				LinearLayout.LayoutParams oLinearLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The margins are 10, 5, 10 and 10 dp converted to pixels; at density 2.0 that
				// gives 20, 10, 20 and 20 px.
				oLinearLayoutParams.setMargins(ConvertirDPenPX(10), ConvertirDPenPX(5), ConvertirDPenPX(10), ConvertirDPenPX(10));

				oDetalleCirculo.setLayoutParams(oLinearLayoutParams);
				oDetalleCirculo.setOnClickListener(onDetalleDeCirculo);
				llCirculos.addView(oDetalleCirculo);

				CircleImageView imgFoto = (CircleImageView) oDetalleCirculo.findViewById(R.id.imgFoto);
				// Circles without a bitmap show the bundled default photo.
				if (oCirculo.bmpImagen == null){
					imgFoto.setImageResource(R.drawable.foto_por_defecto);
				}else{
					imgFoto.setImageBitmap(oCirculo.bmpImagen);
				}

				TextView lblNombre = (TextView) oDetalleCirculo.findViewById(R.id.lblNombre);
				lblNombre.setText(getString(R.string.Circulo) + ": " + oCirculo.sCirculo);

				TextView lblDispositivos = (TextView) oDetalleCirculo.findViewById(R.id.lblDispositivos);
				String sDispositivosIncluidos = getString(R.string.Dispositivos) + ": " + oCirculo.ObtenerCadenaConDispositivos();
				lblDispositivos.setText(sDispositivosIncluidos);

				TextView lblPropietario = (TextView) oDetalleCirculo.findViewById(R.id.lblPropietario);
				// When the owner is missing, the label shows "---" and the own-circle mark below
				// cannot apply.
				if (oCirculo.oDispositivoPropietario != null) {
					lblPropietario.setText(getString(R.string.Propietario) + ": " + oCirculo.oDispositivoPropietario.sAlias);
				} else {
					lblPropietario.setText(getString(R.string.Propietario) + ": ---");
				}

				boolean bPropietario = false;
				// The circle counts as the user's own when the owner's device id equals this
				// device's id.
				if (oCirculo.oDispositivoPropietario != null && sDeviceId.equals(oCirculo.oDispositivoPropietario.sDeviceId))
					bPropietario = true;

				if (bPropietario) {
					lblPropietario.append(" (" + getString(R.string.Tu) + ")");
				}
			}
		}
	}


	/**
	 * Built without a looper, so messages run on the thread that constructs the fragment. Both
	 * "MostrarCirculos" and "CambiarImagenDeCirculo" rebuild the whole list, and unknown actions
	 * are shown as a toast.
	 */
	private Handler handlerRecibidorDeMensajes = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String sAux = bundle.getString("Accion");
			if (sAux.equalsIgnoreCase("ProgressDialog")) {
				if (prgdlg != null) {
					prgdlg.setMessage(bundle.getString("sAux"));
				}
			} else if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
				if (prgdlg != null) {
					prgdlg.cancel();
					prgdlg = null;
				}
				clsGlobal.PermitirRotacion(getActivity());
			} else if (sAux.equalsIgnoreCase("MostrarCirculos")) {
				MostrarCirculos();
			} else if (sAux.equalsIgnoreCase("CambiarImagenDeCirculo")) {
				MostrarCirculos();
			} else {
				MostrarToast("Another command '" + sAux + "'");
			}
		}
	};

	/**
	 * Rounds half up: 5 dp at density 1.5 gives 5 × 1.5 + 0.5 = 8.0, so 8 px; 10 dp at 2.0 gives
	 * 20.5, which truncates to 20 px.
	 */
	private int ConvertirDPenPX(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return (int) (dp * displayMetrics.density + 0.5);
	}

	/**
	 * Posts to the main looper so the worker thread can call it; it does nothing if the fragment
	 * has meanwhile lost its activity.
	 */
	public void MostrarToast(final String sMensajeNuevo) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (getActivity() == null) return; // the screen was left meanwhile
				Toast toast1 = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}

	/**
	 * Queues an action name to this fragment's handler, usable from any thread.
	 */
	private void EnviarMensajeGUI(String sMensaje) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Accion", sMensaje);
		msg.setData(bundle);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	/**
	 * If ActPrincipal.handlerAux is null, the message is dropped and only a log line records it.
	 */
	private void EnviarMensajeAMenuInicio(String sMensaje) {
		oLog.Escribir("EnviarMensajeAMenuInicio 1");
		//Send message to other handler (to MainActivity)
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Accion", sMensaje);
		msg.setData(bundle);

		if (ActPrincipal.handlerAux == null) {
			oLog.Escribir("clsPrincipal.handlerAux==null");
		} else {
			ActPrincipal.handlerAux.sendMessage(msg);
			oLog.Escribir("EnviarMensajeAMenuInicio fin");
		}
	}

	/**
	 * Adds "sAux" as the action's argument, for example "MostrarCirculos" for
	 * "ReiniciarAppConExtras".
	 */
	private void EnviarMensajeAMenuInicio(String sMensaje,String sAux) {
		oLog.Escribir("EnviarMensajeAMenuInicio 1");
		//Send message to other handler (to MainActivity)
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Accion", sMensaje);
		bundle.putString("sAux", sAux);
		msg.setData(bundle);

		if (ActPrincipal.handlerAux == null) {
			oLog.Escribir("clsPrincipal.handlerAux==null");
		} else {
			ActPrincipal.handlerAux.sendMessage(msg);
			oLog.Escribir("EnviarMensajeAMenuInicio fin");
		}
	}

	/**
	 * The "ProgressDialog" branch of the handler reads "sAux" as the new wait text.
	 */
	private void EnviarMensajeGUI(String sMensaje, String sAux) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Accion", sMensaje);
		bundle.putString("sAux", sAux);
		msg.setData(bundle);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	/**
	 * Carries an int under "iAux" next to the action name.
	 */
	private void EnviarMensajeGUI(String sMensaje, int iAux) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("Accion", sMensaje);
		bundle.putInt("iAux", iAux);
		msg.setData(bundle);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

}
