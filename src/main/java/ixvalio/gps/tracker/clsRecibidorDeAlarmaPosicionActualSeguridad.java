package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Receiver whose onReceive only writes marker lines to three logs; it takes no other action.
 */
public class clsRecibidorDeAlarmaPosicionActualSeguridad extends BroadcastReceiver {

	private Context contexto;
	clsPreferencias oPreferencias;
	clsLog oLog;
	clsLog oLogSeguridad;
	clsLog oLogPosition;

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onReceive(Context context, Intent intent) {

		// Almacena el contexto en local
		contexto = context;

		oPreferencias = new clsPreferencias(contexto);
		oLog = new clsLog(contexto);
		oLogSeguridad = new clsLog(contexto,"PositionSeguridad.txt");
		oLogPosition = new clsLog(contexto,"Position.txt");


		oLog.Escribir("\n\n\n");
		oLog.Escribir("clsRecibidorDeAlarmaPosicionActualSeguridad 1");
		oLogSeguridad.Escribir("\n");
		oLogSeguridad.Escribir("clsRecibidorDeAlarmaPosicionActualSeguridad 1");
		oLogPosition.Escribir("\n\n\n");
		oLogPosition.Escribir("clsRecibidorDeAlarmaPosicionActualSeguridad 1");

		oLogSeguridad.Escribir("\nANULADO POR PRUEBAS");
	}

	/**
	 * Toast must run on the main looper. Posting there lets callers on background threads show it,
	 * and the log line is written on that thread as well.
	 */
	public void MostrarToast(String sMensajeNuevo) {

		// Este código hace una llamada al handle del thread en segundo plano para
		// ejecutar el código siguiente en el thread principal. Sin él se cierra el
		// thread en segundo plano y no se muestra el messagebox
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				oLog.Escribir("Toast: " + sMensajeNuevo);
				Toast oToast = Toast.makeText(contexto, sMensajeNuevo, Toast.LENGTH_LONG);
				oToast.show();
			}
		});
	}

	/**
	 * Builds a dialog from the receiver's context. If creating or showing it throws, the exception
	 * text goes to a toast instead.
	 */
	public void MessageBox_NoPuedeUsarseEnBroadcastReceivers(String strMensaje) {

		// Objeto para responder a los botones
		DialogInterface.OnClickListener oDialogInterface = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { ; }
		};

		// Crea el messagebox con el mensaje
		AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
		builder.setMessage(strMensaje);
		builder.setPositiveButton(contexto.getString(android.R.string.ok), oDialogInterface);

		// Intenta mostrarlo; si falla, muestra la excepción en un toast
		try {
			Dialog oDialog = builder.create();
			oDialog.show();
		}
		catch(Exception ex) { MostrarToast(ex.toString()); }
	}
}
