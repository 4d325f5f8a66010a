package ixvalio.gps.tracker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Main activity: runs the first-run gates, loads the devices and circles from the server and
 * hosts the app's screens (fragments) in one container, chosen from a navigation drawer by name.
 */
public class ActPrincipal extends AppCompatActivity
{
	/**
	 * Static so that the services and fragments in this process read the same state without
	 * holding the activity. These fields stay null until onCreate or the first load sets them.
	 */
	static clsPreferencias oPreferencias;
	static String sDeviceId;
	/**
	 * Null until CargarDatos finishes for the first time. onNewIntent uses this to tell whether
	 * the load has ended.
	 */
	static ArrayList<clsDispositivo> cDispositivos;
	static ArrayList<clsCirculo> cCirculos;
	static clsDispositivo oDispositivoActual;
	static Handler handlerAux;
	static String sPosicionActual = "";
	static Fragment oFragmentoActual;
	/**
	 * Set by CargarDatos from the server's clock. FCMMessagingService falls back to this device's
	 * clock while it is null.
	 */
	static clsFechaHoraUTC oFechaHoraUTC;

	/**
	 * For both of these requests, RESULT_OK starts the app and any other result closes it.
	 */
	static final int ACTIVITY_RESULT_PEDIR_PASSWORD = 1001;
	static final int ACTIVITY_RESULT_REGISTRAR_DISPOSITIVO = 1002;

	clsLog oLog;
	DrawerLayout dlPrincipal;
	ActionBarDrawerToggle oDrawerToggle;
	ListView lvElementos;
	ImageView imgDispositivo;
	TextView lblAlias;

	// Elementos del menú lateral: el nombre con el que se seleccionan y su texto
	ArrayList<String> cElementos = new ArrayList<String>();
	ArrayList<String> cTextosDeElementos = new ArrayList<String>();
	/**
	 * An empty value means no screen has been chosen yet. Only then does GestionarExtra fall back
	 * to the first drawer entry.
	 */
	String sElementoActual = "";
	/**
	 * GestionarExtra reads this and then resets it to "", so each extra acts only once.
	 */
	String sExtra = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Restored fragments read the preferences in their onCreateView, so they are loaded first.
		oPreferencias = new clsPreferencias(this);
		sDeviceId = clsGlobal.ObtenerDeviceId(this);
		super.onCreate(savedInstanceState);
		// After a rotation the screen's fragment is restored: the default one is not chosen again.
		if (savedInstanceState != null) sElementoActual = savedInstanceState.getString("sElementoActual", "");
		setContentView(R.layout.layout_act_principal);

		oLog = new clsLog(this, "Main.txt");
		oLog.Escribir("ActPrincipal.onCreate()");
		oLog.Escribir("Token: " + FirebaseInstanceId.getInstance().getToken());

		// Runs on the main thread so that the load thread in IniciarApp can change the UI through
		// EnviarMensaje.
		handlerAux = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				GestionarMensaje(msg.getData().getString("Accion"), msg.getData().getString("sAux"));
			}
		};

		dlPrincipal = (DrawerLayout) findViewById(R.id.dlPrincipal);
		lvElementos = (ListView) findViewById(R.id.lvElementos);
		imgDispositivo = (ImageView) findViewById(R.id.imgDispositivo);
		lblAlias = (TextView) findViewById(R.id.lblAlias);
		oDrawerToggle = new ActionBarDrawerToggle(this, dlPrincipal, R.string.AbrirMenu, R.string.CerrarMenu);
		dlPrincipal.addDrawerListener(oDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		CrearElementos();
		lvElementos.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cTextosDeElementos));
		lvElementos.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position matches cElementos because AñadirElemento fills both lists
				// together.
				SeleccionarElemento(cElementos.get(position));
				dlPrincipal.closeDrawer(Gravity.START);
			}
		});

		sExtra = getIntent().getStringExtra("sExtra");

		// Puertas del primer uso, en orden: EULA, permiso de almacenamiento y contraseña
		if (!clsGlobalSharedPreferences.ObtenerValor(this, "bEula", false))
		{
			startActivity(new Intent(this, ActMostrarEula.class));
			// Nothing is loaded on this path, and the activity does not stay below the gate.
			finish();
		}
		else if (!clsGlobalPermisos.TienePermisoDeEscritura(this))
		{
			startActivity(new Intent(this, ActMostrarPermisos.class));
			finish();
		}
		else if (oPreferencias.sPasswordParaEntrarEnApp != null && oPreferencias.sPasswordParaEntrarEnApp.length() > 0)
		{
			startActivityForResult(new Intent(this, ActPedirPassword.class), ACTIVITY_RESULT_PEDIR_PASSWORD);
		}
		else
		{
			IniciarApp();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Later calls to getIntent then return the newest intent.
		setIntent(intent);
		sExtra = intent.getStringExtra("sExtra");
		// Before the first load, the extra is kept and handled by CargaTerminada or MostrarError.
		if (cDispositivos != null) GestionarExtra();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so a rotation does not select the default screen again.
		outState.putString("sElementoActual", sElementoActual);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Makes the drawer icon match the drawer's restored open or closed state.
		oDrawerToggle.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (oDrawerToggle.onOptionsItemSelected(item)) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// super delivers the results of the activities the fragments started.
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the password or the registration closes the app.
		if (requestCode == ACTIVITY_RESULT_PEDIR_PASSWORD || requestCode == ACTIVITY_RESULT_REGISTRAR_DISPOSITIVO)
		{
			if (resultCode == Activity.RESULT_OK) IniciarApp();
			else finish();
		}
	}

	//================ MENÚ LATERAL ===================================================================
	void AñadirElemento(String sElemento, int iTexto)
	{
		// Both lists grow together, so index i refers to the same entry in each.
		cElementos.add(sElemento);
		cTextosDeElementos.add(getString(iTexto));
	}

	/**
	 * The order here is the drawer order. The first entry is the default screen.
	 */
	void CrearElementos()
	{
		AñadirElemento("MostrarMapa", R.string.MenuMapa);
		AñadirElemento("MostrarMapaHistorico", R.string.MenuMapaHistorico);
		AñadirElemento("MostrarCirculos", R.string.MisCirculos);
		AñadirElemento("MostrarDispositivos", R.string.MisDispositivos);
		AñadirElemento("MostrarPerimetros", R.string.Geoerimetros);
		AñadirElemento("MostrarAlertas", R.string.MostrarAlertas);
		AñadirElemento("ConfiguracionGeneral", R.string.ConfiguracionGeneral);
		AñadirElemento("ConfiguracionModoAlarmClock", R.string.ConfiguracionModoAlarmClock);
	}

	/**
	 * These names must match CrearElementos. Any other name returns null.
	 */
	Fragment CrearFragmento(String sElemento)
	{
		if (sElemento.equals("MostrarMapa")) return fragMapa.newInstance(this);
		if (sElemento.equals("MostrarMapaHistorico")) return fragMapaHistorico.newInstance(this);
		if (sElemento.equals("MostrarCirculos")) return new fragMisCirculos();
		if (sElemento.equals("MostrarDispositivos")) return new fragMisDispositivos();
		if (sElemento.equals("MostrarPerimetros")) return fragPerimetros.newInstance(this);
		if (sElemento.equals("MostrarAlertas")) return new fragAlertas();
		if (sElemento.equals("ConfiguracionGeneral")) return new fragConfiguracionDeLocalizacion();
		if (sElemento.equals("ConfiguracionModoAlarmClock")) return new fragConfiguracionDeModoAlarmClock();
		return null;
	}

	void SeleccionarElemento(String sElemento)
	{
		Fragment oFragmento = CrearFragmento(sElemento);
		if (oFragmento == null)
		{
			oLog.Escribir("Elemento desconocido: " + sElemento);
			return;
		}
		// Changed only for a known name, so an unknown one leaves the current screen as it is.
		sElementoActual = sElemento;
		int i = cElementos.indexOf(sElemento);
		if (i >= 0)
		{
			setTitle(cTextosDeElementos.get(i));
			lvElementos.setItemChecked(i, true);
		}
		// Messages from the load thread can arrive after onSaveInstanceState. A plain commit would
		// throw IllegalStateException there.
		getSupportFragmentManager().beginTransaction().replace(R.id.flContenido, oFragmento).commitAllowingStateLoss();
	}

	void MostrarCabecera()
	{
		// There is nothing to show before the load, or when this device is not among the loaded
		// ones.
		if (oDispositivoActual == null) return;
		lblAlias.setText(oDispositivoActual.sAlias);
		if (oDispositivoActual.bmpImagen != null) imgDispositivo.setImageBitmap(oDispositivoActual.bmpImagen);
	}

	//================ MENSAJES =======================================================================
	void GestionarMensaje(String sAccion, String sAux)
	{
		oLog.Escribir("ActPrincipal.handlerAux: " + sAccion);
		// A message without an Accion is only logged.
		if (sAccion == null) return;
		if (sAccion.equals("IniciarServicioDeInicio"))
		{
			IniciarServicioDeInicio();
		}
		else if (sAccion.equals("IniciarApp"))
		{
			IniciarApp();
		}
		else if (sAccion.equals("SeleccionarElemento"))
		{
			SeleccionarElemento(sAux);
		}
		else if (sAccion.equals("MostrarCirculos") && getSupportFragmentManager().findFragmentById(R.id.flContenido) instanceof fragMisCirculos)
		{
			// The circle settings ask for a redraw: the list that opened them stays, to get their result
			((fragMisCirculos) getSupportFragmentManager().findFragmentById(R.id.flContenido)).MostrarCirculos();
		}
		else if (cElementos.contains(sAccion))
		{
			// MostrarCirculos reaches this branch only when its list is not already showing,
			// because the check above comes first.
			SeleccionarElemento(sAccion);
		}
		else if (sAccion.equals("MostrarConfiguracion"))
		{
			SeleccionarElemento("ConfiguracionGeneral");
		}
		else if (sAccion.equals("MostrarAvisos"))
		{
			MostrarAvisos();
		}
		else if (sAccion.equals("ReiniciarAppConExtras"))
		{
			clsGlobal.ReiniciarApp(this, ActPrincipal.class, sAux);
		}
		else if (sAccion.equals("MostrarImagenDeDispositivo"))
		{
			MostrarCabecera();
		}
		else if (sAccion.equals("CargaTerminada"))
		{
			// The service starts only after the load, since it reads what the load stored.
			IniciarServicioDeInicio();
			MostrarCabecera();
			GestionarExtra();
		}
		else if (sAccion.equals("RegistrarDispositivo"))
		{
			// On RESULT_OK, onActivityResult runs IniciarApp again, and the server then knows the
			// device.
			startActivityForResult(new Intent(this, ActRegistrarDispositivo.class), ACTIVITY_RESULT_REGISTRAR_DISPOSITIVO);
		}
		else if (sAccion.equals("MostrarError"))
		{
			Toast.makeText(this, sAux, Toast.LENGTH_LONG).show();
			// After an error the app still goes on, with whatever an earlier load left stored.
			IniciarServicioDeInicio();
			GestionarExtra();
		}
	}

	void EnviarMensaje(String sAccion, String sAux)
	{
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("Accion", sAccion);
		b.putString("sAux", sAux);
		msg.setData(b);
		// The message is dropped if no activity has created the handler yet.
		if (handlerAux != null) handlerAux.sendMessage(msg);
	}

	/**
	 * Shows the screen the intent's sExtra asks for, or the default one.
	 */
	void GestionarExtra()
	{
		String s = sExtra == null ? "" : sExtra;
		sExtra = "";
		// A notification asks to focus a device: at once if the map shows, else once it has loaded.
		if (s.startsWith("DarFocoADispositivo#"))
		{
			// For "DarFocoADispositivo#abc", sAux is "abc" and the screen asked for becomes the
			// map.
			String sAux = s.substring("DarFocoADispositivo#".length());
			s = "MostrarMapa";
			// If the map is already showing and live, it takes the focus at once without being
			// replaced.
			if (sElementoActual.equals(s) && fragMapa.handlerAux != null)
			{
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("Accion", "DarFocoADispositivo");
				b.putString("sAux", sAux);
				msg.setData(b);
				fragMapa.handlerAux.sendMessage(msg);
				return;
			}
			// Otherwise the map applies the focus when it finishes loading.
			fragMapa.sDarFocoAlTerminarDeCargar = sAux;
		}
		// Because && binds tighter than ||, this reads: (entries exist and no screen yet) or an
		// extra was given.
		if (!cElementos.isEmpty() && sElementoActual.length() == 0 || s.length() > 0)
		{
			// An unknown extra changes nothing while a screen is showing.
			if (cElementos.contains(s)) SeleccionarElemento(s);
			else if (sElementoActual.length() == 0 && !cElementos.isEmpty()) SeleccionarElemento(cElementos.get(0));
		}
	}

	/**
	 * Lists the pending notices (tbAvisos) in a dialog, then clears them.
	 */
	void MostrarAvisos()
	{
		String sAvisos = "";
		clsBaseDeDatos oBD = new clsBaseDeDatos(this);
		// A null cursor leaves the dialog empty, but the notices are still cleared.
		Cursor c = oBD.ObtenerQuery("SELECT sTexto FROM tbAvisos");
		if (c != null)
		{
			while (c.moveToNext()) sAvisos += c.getString(0) + "\n";
			c.close();
		}
		oBD.Cerrar();
		clsAvisos.EliminarAvisos(this);
		new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.AvisosPendientes)
				.setMessage(sAvisos.trim()).setPositiveButton(android.R.string.ok, null).show();
	}

	//================ INICIO =========================================================================
	void IniciarServicioDeInicio()
	{
		Intent oIntent = new Intent(this, clsServicioDeInicio.class);
		oIntent.putExtra("sComando", "IniciarServicio");
		startService(oIntent);
	}

	/**
	 * Asks the server whether it knows this device; an unknown one is registered first. Then it
	 * loads the devices and circles this device shares and starts clsServicioDeInicio, which
	 * reads what the load stored.
	 */
	void IniciarApp()
	{
		// The network calls run here, off the main thread. Their results go back through
		// EnviarMensaje.
		new Thread()
		{
			public void run()
			{
				clsWebService oWebService = new clsWebService(ActPrincipal.this);
				String rc = oWebService.ExisteDispositivo(sDeviceId);
				oLog.Escribir("ExisteDispositivo rc=" + rc);
				// Replies start with a three-character code. "041" leads to registration, and
				// anything but "001" is shown as an error.
				if (rc.startsWith("041"))
					EnviarMensaje("RegistrarDispositivo", "");
				else if (!rc.startsWith("001"))
					EnviarMensaje("MostrarError", clsGlobal.ObtenerError(ActPrincipal.this, rc));
				else
				{
					String sError = CargarDatos(ActPrincipal.this);
					if (sError.length() > 0) EnviarMensaje("MostrarError", clsGlobal.ObtenerError(ActPrincipal.this, sError));
					else EnviarMensaje("CargaTerminada", "");
				}
			}
		}.start();
	}

	/**
	 * Loads the server's time, the related devices (merged into tbDispositivos, their last
	 * positions into tbPosiciones) and this device's circles, sharing the same device objects.
	 * Blocks on the network: call it off the main thread. Returns "" or the server's error.
	 */
	static String CargarDatos(android.content.Context oContexto)
	{
		clsWebService oWebService = new clsWebService(oContexto);
		String rc = oWebService.ObtenerHoraUTC();
		// Any reply other than 14 digits is an error, and it is returned unchanged.
		if (!rc.matches("\\d{14}")) return rc;
		oFechaHoraUTC = new clsFechaHoraUTC(rc, oContexto);

		rc = oWebService.ObtenerInfoDeDispositivosRelacionados(sDeviceId);
		if (!rc.startsWith("001")) return rc;
		ArrayList<clsDispositivo> cNuevos = new ArrayList<clsDispositivo>();
		clsBaseDeDatos oBD = new clsBaseDeDatos(oContexto);
		// The three-character code is skipped. Only lines starting with '#' are records.
		for (String sRegistro : rc.substring(3).split("\n"))
		{
			if (!sRegistro.startsWith("#")) continue;
			clsDispositivo oDispositivo = new clsDispositivo();
			oDispositivo.sDeviceId = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sDeviceId", "");
			oDispositivo.sAlias = clsGlobal.DecodeText(clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sAlias", ""));
			oDispositivo.iRegistroFCM = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iRegistroFCM", 0);
			oDispositivo.iTipoDeVersion = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iTipoDeVersion", 1);
			oDispositivo.iLocationProviders = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iLocationProviders", 0);
			oDispositivo.bPuedenModificarFoto = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "bPuedenModificarFoto", true);
			oDispositivo.sKeywordDeImagen = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sKeywordDeImagen", "");
			oDispositivo.iModoAhorro = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iModoAhorro", clsConstantes.iModoAhorro_Desconocido);
			oDispositivo.iIgnoraEstaAppLaOptimizacion = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iIgnoraEstaAppLaOptimizacion", -1);
			oDispositivo.sAppsConflictivas = clsGlobal.DecodeText(clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sAppsConflictivas", ""));
			oDispositivo.iDatosActivados = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iDatosActivados", 0);
			oDispositivo.bErrorEnAlarmManager = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "bErrorEnAlarmManager", false);
			// A failed or undecodable download leaves bmpImagen null.
			if (oDispositivo.sKeywordDeImagen.length() > 0)
			{
				String sImagen = oWebService.BajarImagenDeDispositivo(sDeviceId, oDispositivo.sDeviceId);
				if (sImagen.startsWith("001")) oDispositivo.bmpImagen = DeStringABitmap(sImagen.substring(3));
			}
			GuardarDispositivo(oBD, oDispositivo);

			// If lFechaHoraPosicion is missing or 0, the device has no position, and none is
			// stored.
			long lFechaHoraUTC = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "lFechaHoraPosicion", 0L);
			if (lFechaHoraUTC > 0)
			{
				clsPosicion oPosicion = new clsPosicion();
				// The server's UTC time is converted through the server clock read above.
				oPosicion.lFechaHoraPosicion = oFechaHoraUTC.ObtenerHoraLocalEquivalente(lFechaHoraUTC);
				oPosicion.dLatitud = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "dLatitud", 0f);
				oPosicion.dLongitud = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "dLongitud", 0f);
				oPosicion.iPrecision = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iPrecision", 0);
				oPosicion.iVelocidad = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iVelocidad", 0);
				oPosicion.iBateria = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iBateria", 0);
				oPosicion.sDireccion = clsGlobal.DecodeText(clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sDireccion", ""));
				GuardarPosicion(oBD, oDispositivo.sDeviceId, oPosicion);
				oDispositivo.oPosicion = oPosicion;
			}
			cNuevos.add(oDispositivo);
		}
		oBD.Cerrar();

		// The new devices are published once their circles have marked them: screens (the history
		// map after a rotation) may read them while this runs.
		rc = oWebService.ObtenerCirculosDeDispositivo(sDeviceId);
		// When the circles fail, the devices are still published. cCirculos keeps its previous
		// value.
		if (!rc.startsWith("001"))
		{
			cDispositivos = cNuevos;
			oDispositivoActual = BuscarDispositivo(sDeviceId);
			return rc;
		}
		ArrayList<clsCirculo> cNuevosCirculos = new ArrayList<clsCirculo>();
		for (String sRegistro : rc.substring(3).split("\n"))
		{
			if (!sRegistro.startsWith("#")) continue;
			clsCirculo oCirculo = new clsCirculo();
			oCirculo.iId = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "iId", 0);
			oCirculo.sCirculo = clsGlobal.DecodeText(clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sCirculo", ""));
			oCirculo.sCuentaPropietario = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sCuentaPropietario", "");
			// Null when the owner is not one of the related devices.
			oCirculo.oDispositivoPropietario = BuscarDispositivo(cNuevos, clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sDeviceIdPropietario", ""));
			oCirculo.sKeywordDeImagen = clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sKeywordDeImagen", "");
			// An empty list splits to {""}, which matches no device. Unknown ids are skipped.
			for (String sId : clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sHabilitados", "").split(";"))
			{
				clsDispositivo oDispositivo = BuscarDispositivo(cNuevos, sId);
				if (oDispositivo == null) continue;
				oCirculo.cDispositivosHabilitados.add(oDispositivo);
				oDispositivo.bEstaHabilitadoEnAlgunCirculo = true;
			}
			for (String sId : clsConversorDeParametros.ObtenerValorDeVariable(sRegistro, "sDeshabilitados", "").split(";"))
			{
				clsDispositivo oDispositivo = BuscarDispositivo(cNuevos, sId);
				if (oDispositivo != null) oCirculo.cDispositivosDeshabilitados.add(oDispositivo);
			}
			if (oCirculo.sKeywordDeImagen.length() > 0)
			{
				String sImagen = oWebService.BajarImagenDeCirculo(sDeviceId, oCirculo.iId);
				if (sImagen.startsWith("001")) oCirculo.bmpImagen = DeStringABitmap(sImagen.substring(3));
			}
			cNuevosCirculos.add(oCirculo);
		}
		// Each assignment swaps a whole reference, so a reader sees either the old list or the new
		// one, never a partial one.
		cDispositivos = cNuevos;
		oDispositivoActual = BuscarDispositivo(sDeviceId);
		cCirculos = cNuevosCirculos;

		// True only when this device is enabled in at least one circle. The location alarm reads
		// this flag.
		boolean bHayCirculosCompartiendoUbicacion = false;
		for (clsCirculo oCirculo : cCirculos)
			if (oCirculo.cDispositivosHabilitados.contains(oDispositivoActual)) bHayCirculosCompartiendoUbicacion = true;
		// oPreferencias is null when no activity has set it in this process. The preferences are
		// saved only when the value changes.
		if (oPreferencias != null && bHayCirculosCompartiendoUbicacion != oPreferencias.bHayCirculosCompartiendoUbicacion)
		{
			oPreferencias.bHayCirculosCompartiendoUbicacion = bHayCirculosCompartiendoUbicacion;
			oPreferencias.Salvar();
		}

		// The version stays 0 if the lookup fails.
		int iVersion = 0;
		try { iVersion = oContexto.getPackageManager().getPackageInfo(oContexto.getPackageName(), 0).versionCode; }
		catch (Exception ex) { }
		// This result is not checked. A successful load returns "" either way.
		rc = oWebService.ActualizarDatosDeVersion(sDeviceId, iVersion, Locale.getDefault().getLanguage(), Build.VERSION.SDK_INT, clsGlobal.ObtenerMarcaModeloReducido());
		return "";
	}

	/**
	 * Inserts the device into tbDispositivos when it is new, updates its alias, and reads the
	 * stored display flags and colour back into the object.
	 */
	static void GuardarDispositivo(clsBaseDeDatos oBD, clsDispositivo oDispositivo)
	{
		// INSERT OR IGNORE keeps the stored display flags and colour of a known device. A new
		// device starts shown, focused and blue.
		oBD.getWritableDatabase().execSQL("INSERT OR IGNORE INTO tbDispositivos (sDeviceId, sAlias, bMostrarEnMapa, bMostrarEnHistorico, bDarFocoAlRefrescarMapa, iColorDeRecorrido) VALUES (?, ?, 1, 1, 1, ?)",
				new Object[] { oDispositivo.sDeviceId, oDispositivo.sAlias, android.graphics.Color.BLUE });
		// The alias always follows the server.
		oBD.getWritableDatabase().execSQL("UPDATE tbDispositivos SET sAlias=? WHERE sDeviceId=?", new Object[] { oDispositivo.sAlias, oDispositivo.sDeviceId });
		Cursor c = oBD.getReadableDatabase().rawQuery("SELECT bMostrarEnMapa, bMostrarEnHistorico, bDarFocoAlRefrescarMapa, iColorDeRecorrido FROM tbDispositivos WHERE sDeviceId=?", new String[] { oDispositivo.sDeviceId });
		// Reads the stored flags back so the object carries them.
		if (c.moveToFirst())
		{
			oDispositivo.bMostrarEnMapa = c.getInt(0) != 0;
			oDispositivo.bMostrarEnHistorico = c.getInt(1) != 0;
			oDispositivo.bDarFocoAlRefrescarMapa = c.getInt(2) != 0;
			oDispositivo.iColorDeRecorrido = c.getInt(3);
		}
		c.close();
	}

	/**
	 * Stores a position of a device in tbPosiciones; lFechaHoraPosicion is local yyyyMMddHHmmss.
	 */
	static void GuardarPosicion(clsBaseDeDatos oBD, String sDeviceIdPosicion, clsPosicion oPosicion)
	{
		oBD.getWritableDatabase().execSQL("INSERT OR REPLACE INTO tbPosiciones (sDeviceId, lFechaHora, dLatitud, dLongitud, iPrecision, iVelocidad, iBateria, sDireccion) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { sDeviceIdPosicion, oPosicion.lFechaHoraPosicion, oPosicion.dLatitud, oPosicion.dLongitud, oPosicion.iPrecision, oPosicion.iVelocidad, oPosicion.iBateria, oPosicion.sDireccion });
	}

	/**
	 * The inverse of clsGlobalBitmap.DeBitmapAString: Base64 text of a compressed image.
	 */
	static Bitmap DeStringABitmap(String sImagen)
	{
		try
		{
			// Bad Base64 throws and returns null. Bytes that are not an image make decodeByteArray
			// return null.
			byte[] ab = Base64.decode(sImagen, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(ab, 0, ab.length);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	static clsDispositivo BuscarDispositivo(String sId)
	{
		return BuscarDispositivo(cDispositivos, sId);
	}

	static clsDispositivo BuscarDispositivo(ArrayList<clsDispositivo> c, String sId)
	{
		// A null list (before the load) or a null id finds nothing.
		if (c == null || sId == null) return null;
		for (clsDispositivo oDispositivo : c)
			if (sId.equals(oDispositivo.sDeviceId)) return oDispositivo;
		return null;
	}

	static clsCirculo BuscarCirculo(int iId)
	{
		if (cCirculos == null) return null;
		for (clsCirculo oCirculo : cCirculos)
			if (oCirculo.iId == iId) return oCirculo;
		return null;
	}
}
