/*
 * Lets the user switch between alarm-clock mode and standard mode. Each button writes
 * bModoAlarmClock into the shared ActPrincipal.oPreferencias and saves it. On success it shows a
 * wait dialog, locks rotation and starts a worker thread. The worker asks the main activity,
 * through handlerAux, to start the start-up service and waits five seconds. It then tells this
 * fragment's own handler to close the dialog and unlock rotation, and asks the main activity to
 * show the general configuration screen. A failed save is logged and shown as a toast instead,
 * with no dialog and no rotation lock.
 */
package ixvalio.gps.tracker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.Toast;

public class fragConfiguracionDeModoAlarmClock extends Fragment {

	Button butModoEstandar,butModoAlarmClock;

	clsLog oLog;

	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1F, 0.1F);
	/**
	 * Null whenever no wait dialog is open; the click listeners set it and the handler's
	 * "CancelarProgressDialog" branch clears it.
	 */
	ProgressDialog oProgressDialog=null;

	public fragConfiguracionDeModoAlarmClock() {
		// Required empty public constructor
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_frag_configuracion_de_modo_alarm_clock, container, false);
		// Log lines go to "Main.txt". oLog must exist before any listener or sender runs, since
		// they all log through it.
		oLog = new clsLog(getActivity(), "Main.txt");
		oLog.Escribir("fragConfiguracionDeModoAlarmClock.onCreate() 1");

		butModoAlarmClock = (Button) v.findViewById(R.id.butModoAlarmClock);
		butModoEstandar = (Button) v.findViewById(R.id.butModoEstandar);

		butModoAlarmClock.setOnClickListener(onbutModoAlarmClock);
		butModoEstandar.setOnClickListener(onbutModoEstandar);

		return v;
	}

	/**
	 * Asks the main activity to select the "ConfiguracionGeneral" element, the same step the mode
	 * buttons end with.
	 */
	View.OnClickListener onbutCancelar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EnviarMensajeAMenuInicio("SeleccionarElemento","ConfiguracionGeneral");
		}
	};

	View.OnClickListener onbutModoAlarmClock = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActPrincipal.oPreferencias.bModoAlarmClock = true;
			// Salvar reports failure through its return value, and the reason is read from sError.
			boolean rc = ActPrincipal.oPreferencias.Salvar();
			if(!rc){
				oLog.Escribir("GuardarPreferencias: " + ActPrincipal.oPreferencias.sError);
				MostrarToast(ActPrincipal.oPreferencias.sError);
			}else{
				// The dialog cannot be dismissed by the user, and rotation stays locked until the
				// handler calls PermitirRotacion on "CancelarProgressDialog".
				oProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.PorFavorEspere));
				oProgressDialog.setCancelable(false);
				clsGlobal.BloquearRotacion(getActivity());

				new Thread() {
					// Runs off the UI thread, so it closes the dialog by queuing a message to this
					// fragment's handler rather than touching the dialog directly.
					public void run() {
						EnviarMensajeAMenuInicio("IniciarServicioDeInicio");
						clsGlobal.Sleep(5000);
						EnviarMensajeGUI("CancelarProgressDialog");
						EnviarMensajeAMenuInicio("SeleccionarElemento","ConfiguracionGeneral");
					}
				}.start();
			}
		}
	};

	View.OnClickListener onbutModoEstandar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same flow as the alarm-clock button, with the flag cleared instead of set.
			ActPrincipal.oPreferencias.bModoAlarmClock = false;
			boolean rc = ActPrincipal.oPreferencias.Salvar();
			if(!rc){
				oLog.Escribir("GuardarPreferencias: " + ActPrincipal.oPreferencias.sError);
				MostrarToast(ActPrincipal.oPreferencias.sError);
			}else{
				oProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.PorFavorEspere));
				oProgressDialog.setCancelable(false);
				clsGlobal.BloquearRotacion(getActivity());

				new Thread() {
					public void run() {
						EnviarMensajeAMenuInicio("IniciarServicioDeInicio");
						clsGlobal.Sleep(5000);
						EnviarMensajeGUI("CancelarProgressDialog");
						EnviarMensajeAMenuInicio("SeleccionarElemento","ConfiguracionGeneral");
					}
				}.start();
			}

		}
	};

	/**
	 * Queues an action name under "Accion" to this fragment's handler, which lets the worker
	 * thread reach the thread that owns the dialog.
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
	 * Adds a second string under "sAux" as the action's argument, for example
	 * "ConfiguracionGeneral" for "SeleccionarElemento".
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
	 * Built without a looper, so messages run on the thread that constructs the fragment.
	 * "ProgressDialog" replaces the wait text with "sAux", "CancelarProgressDialog" closes the
	 * dialog and unlocks rotation, and any other action is shown as a toast.
	 */
	private Handler handlerRecibidorDeMensajes = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String sAux = bundle.getString("Accion");

			if (sAux.equalsIgnoreCase("ProgressDialog")) {
				if (oProgressDialog != null) {
					oProgressDialog.setMessage(bundle.getString("sAux"));
				}
			} else if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
				if (oProgressDialog != null) {
					oProgressDialog.cancel();
					oProgressDialog = null;
				}
				clsGlobal.PermitirRotacion(getActivity());
			} else {
				MostrarToast("fragConfiguracionDemodoAlarmClock.Handler '" + sAux + "'");
			}
		}
	};

	/**
	 * Posts to the main looper, so it can be called from any thread.
	 */
	public void MostrarToast(final String sMensajeNuevo) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				Toast toast1 = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
			}
		});
	}

	/**
	 * Shows a dialog whose single OK button only dismisses it. It runs through runOnUiThread, so
	 * callers need not be on the UI thread.
	 */
	public void MessageBox(final String strMensaje) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(strMensaje);
				builder.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				Dialog d = builder.create();
				d.show();
			}
		});
	}

}
