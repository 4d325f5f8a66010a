/*
 * A settings screen that shows four location settings (minutes between positions, seconds to wait
 * for a position, minimum wait in seconds, and whether to turn on Wi-Fi for location) plus a line
 * describing the current location providers. Each setting's current value is held in the Tag of
 * its TextView. It is loaded from ActPrincipal.oPreferencias on first creation or from the saved
 * Bundle after recreation, changed through dialogs, and written to the Bundle in
 * onSaveInstanceState. In onStop it is copied back into the shared preferences object and saved.
 * On first creation the screen also starts clsServicioDeInicio with the command "IniciarServicio".
 */
package ixvalio.gps.tracker;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class fragConfiguracionDeLocalizacion extends Fragment {
    /**
     * Created in onCreateView and writing to "Main.txt"; PedirActivacionDeWifi also uses it, so it
     * must exist before any dialog opens.
     */
    clsLog oLog;
    TextView lblMinutosEntrePosiciones;
    TextView lblSegundosEsperaPosicion;
    TextView lblSegundosMinimoEsperaPosicion;
    TextView lblActivarWifiParaLocalizacion;
    TextView lblAbrirAjustesDeLocalizacionDeAndroid;
    /**
     * Request code that lets onActivityResult recognise the return from the Android location
     * settings screen.
     */
    private static final int ACTIVITY_RESULT_CONFIGURACION_DE_ANDROID = 1001;
    /**
     * One fade from full to 10% opacity, shared by all five click listeners as touch feedback on
     * the label that was pressed.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1, .1f);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate( R.layout.layout_frag_configuracion_de_localizacion, container,false);

        oLog          = new clsLog(getActivity(), "Main.txt");
        oLog.Escribir("clsConfiguracion.onCreate() 1");

        lblMinutosEntrePosiciones = (TextView) v.findViewById(R.id.lblMinutosEntrePosiciones);
        lblSegundosEsperaPosicion = (TextView) v.findViewById(R.id.lblSegundosEsperaPosicion);
        lblSegundosMinimoEsperaPosicion = (TextView) v.findViewById(R.id.lblSegundosMinimoEsperaPosicion);
        lblActivarWifiParaLocalizacion = (TextView) v.findViewById(R.id.lblActivarWifiParaLocalizacion);
        lblAbrirAjustesDeLocalizacionDeAndroid = (TextView) v.findViewById(R.id.lblAbrirAjustesDeLocalizacionDeAndroid);

        // Must run after the findViewById lookups above, since it fills these labels and sets
        // their tags, which onSaveInstanceState and onStop later cast without null checks.
        MostrarPreferencias(savedInstanceState);

        // A null Bundle means the fragment is being created for the first time, so recreation
        // after a configuration change does not start the service again.
        if (savedInstanceState == null) {
            // No es autorecreación de la actividad.
            //No iniciar servicio cuando se desmaximiza la actividad.
            //Si iniciar servicio cuando la actividad se inicia la primera vez
            oLog.Escribir("Iniciando servicio de inicio");
            try {
                Intent servicio = new Intent(getActivity(), clsServicioDeInicio.class);
                servicio.putExtra("sComando", "IniciarServicio");
                ComponentName oComponentName = getActivity().startService(servicio);
                // startService returns null when no matching service can be found, so that case is
                // reported here instead of failing silently.
                if (oComponentName == null) {
                    oLog.Escribir("Error al iniciar el servicio.");
                    MessageBox( "Ixvalio Tracker:\nError starting service.");

                }
            } catch (Exception e) {
                // Any exception from building or starting the intent is logged and shown in a
                // dialog, so onCreateView still returns its view.
                oLog.Escribir("ActivarServicio " + e.toString());
                MessageBox( e.toString());
            }
        }



        return  v;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving here means every edit made in the dialogs is persisted whenever the fragment
        // stops, without a separate save button.
        GuardarPreferencias();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

        // The keys match the ones MostrarPreferencias reads back, and the casts rely on the tags
        // holding an Integer or a Boolean.
        savedInstanceState.putInt("iMinutosEntrePosiciones", (Integer) lblMinutosEntrePosiciones.getTag());
        savedInstanceState.putInt("iSegundosEsperaPosicion", (Integer) lblSegundosEsperaPosicion.getTag());
        savedInstanceState.putInt("iSegundosMinimoEsperaPosicion", (Integer) lblSegundosMinimoEsperaPosicion.getTag());
        savedInstanceState.putBoolean("bActivarWifiParaLocalizacion", (Boolean) lblActivarWifiParaLocalizacion.getTag());

    }



    /**
     * For each setting, takes the value from the shared preferences or the Bundle, writes the
     * title and a value line, keeps the raw value in the tag and sets a click listener that opens
     * an editor prefilled from that tag. Each edit goes only to the tag and text until
     * GuardarPreferencias runs.
     */
    private void MostrarPreferencias(Bundle savedInstanceState){
        int iAux;
        if (savedInstanceState == null) {
            // No es autorecreación de la actividad.
            iAux =  ActPrincipal.oPreferencias.iMinutosEntrePosiciones;
        } else {
            // getInt yields 0 if the key is absent from the Bundle.
            iAux =  savedInstanceState.getInt("iMinutosEntrePosiciones");
        }
        lblMinutosEntrePosiciones.setText(R.string.MinutosEntrePosiciones);
        lblMinutosEntrePosiciones.append("\n" + getString(R.string.Cada) + " " + iAux + " " + getString(R.string.Minutos));
        lblMinutosEntrePosiciones.setTag(iAux);
        lblMinutosEntrePosiciones.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimation);
                // The key string tells InputBox which label to update, and the current tag, turned
                // into text, prefills the field.
                InputBox(getString(R.string.MinutosEntrePosiciones), InputType.TYPE_CLASS_NUMBER, "iMinutosEntrePosiciones", "" + lblMinutosEntrePosiciones.getTag());
            }
        });

        if (savedInstanceState == null) {
            // No es autorecreación de la actividad.
            iAux =  ActPrincipal.oPreferencias.iSegundosEsperaPosicion;
        } else {
            iAux =  savedInstanceState.getInt("iSegundosEsperaPosicion");
        }
        lblSegundosEsperaPosicion.setText(R.string.SegundosEsperaPosicion);
        lblSegundosEsperaPosicion.append("\n" + iAux + " " + getString(R.string.Segundos));
        lblSegundosEsperaPosicion.setTag(iAux);
        lblSegundosEsperaPosicion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimation);
                InputBox(getString(R.string.SegundosEsperaPosicion), InputType.TYPE_CLASS_NUMBER, "iSegundosEsperaPosicion", "" + lblSegundosEsperaPosicion.getTag());
            }
        });

        if (savedInstanceState == null) {
            // No es autorecreación de la actividad.
            iAux =  ActPrincipal.oPreferencias.iSegundosMinimoEsperaPosicion;
        } else {
            iAux =  savedInstanceState.getInt("iSegundosMinimoEsperaPosicion");
        }
        lblSegundosMinimoEsperaPosicion.setText(R.string.SegundosMinimoEsperaPosicion);
        lblSegundosMinimoEsperaPosicion.append("\n" + iAux + " " + getString(R.string.Segundos));
        lblSegundosMinimoEsperaPosicion.setTag(iAux);
        lblSegundosMinimoEsperaPosicion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimation);
                InputBox(getString(R.string.SegundosMinimoEsperaPosicion), InputType.TYPE_CLASS_NUMBER, "iSegundosMinimoEsperaPosicion", "" + lblSegundosMinimoEsperaPosicion.getTag());
            }
        });

        boolean bAux;
        if (savedInstanceState == null) {
            // No es autorecreación de la actividad.
            bAux =  ActPrincipal.oPreferencias.bActivarWifiParaLocalizacion;
        } else {
            // getBoolean yields false if the key is absent.
            bAux =  savedInstanceState.getBoolean("bActivarWifiParaLocalizacion");
        }
        lblActivarWifiParaLocalizacion.setText(R.string.ActivarWifiParaLocalizacion);
        if(bAux) {
            lblActivarWifiParaLocalizacion.append("\n" + getString(R.string.Si));
        } else {
            lblActivarWifiParaLocalizacion.append("\n" + getString(R.string.No));
        }
        lblActivarWifiParaLocalizacion.setTag(bAux);
        lblActivarWifiParaLocalizacion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimation);
                // The current tag decides which choice the dialog shows as selected.
                PedirActivacionDeWifi((boolean) lblActivarWifiParaLocalizacion.getTag());
            }
        });

        lblAbrirAjustesDeLocalizacionDeAndroid.setText(R.string.AbrirAjustesDeLocalizacionDeAndroid);
        // Only this label has no tag, because it reports the device's provider state rather than a
        // stored preference.
        lblAbrirAjustesDeLocalizacionDeAndroid.append("\n" + LocationProvidersATexto());
        lblAbrirAjustesDeLocalizacionDeAndroid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimation);
                Intent oIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Started for a result so that onActivityResult can refresh the provider line when
                // the user comes back from the settings screen.
                startActivityForResult(oIntent, ACTIVITY_RESULT_CONFIGURACION_DE_ANDROID);

            }
        });

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so the line is rebuilt whatever the user did in settings.
        if (requestCode == ACTIVITY_RESULT_CONFIGURACION_DE_ANDROID) {
            lblAbrirAjustesDeLocalizacionDeAndroid.setText(R.string.AbrirAjustesDeLocalizacionDeAndroid);
            lblAbrirAjustesDeLocalizacionDeAndroid.append("\n" + LocationProvidersATexto());
        }

    }




    /**
     * Shows a text-entry dialog whose EditText carries sTag, and the OK handler uses that key to
     * pick the label and its allowed range. Cancel changes nothing. Only the label's tag and text
     * change here; saving is left to GuardarPreferencias.
     */
    void InputBox(String sTitulo, final int iTipo, final String sTag, final String sValorPorDefecto ){
        final EditText oEditText = new EditText(getActivity());
        oEditText.setTag(sTag);
        oEditText.setInputType(iTipo);
        oEditText.setText(sValorPorDefecto);
        AlertDialog.Builder oBuilder = new AlertDialog.Builder(getActivity());
        oBuilder.setTitle(sTitulo);
        oBuilder.setView(oEditText);
        oBuilder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        oBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface oDialog, int which) {
                // Starting at 0 means empty or non-numeric input stays 0. That is below every
                // lower bound, so such input always ends in the invalid-value toast.
                int iAux=0;

                if (oEditText.getTag().equals("iMinutosEntrePosiciones")) {
                    try { iAux = Integer.parseInt(oEditText.getText().toString()); } catch (Exception e) {}
                    // For example, 3 is rejected with a toast showing "5-1440", while 60 is
                    // accepted and the label shows the Cada string, 60 and the Minutos string.
                    if (iAux >= 5 && iAux <= 1440) {
                        lblMinutosEntrePosiciones.setTag(iAux);
                        lblMinutosEntrePosiciones.setText(R.string.MinutosEntrePosiciones);
                        lblMinutosEntrePosiciones.append("\n" + getString(R.string.Cada) + " " + iAux + " " + getString(R.string.Minutos));
                    } else {
                        MostrarToast(getString(R.string.ValorIncorrecto) +  "\n5-1440");
                    }
                } else if (oEditText.getTag().equals("iSegundosEsperaPosicion")) {
                    try { iAux = Integer.parseInt(oEditText.getText().toString()); } catch (Exception e) {}
                    // Range 30 to 600 seconds; a value rejected here keeps the previous tag.
                    if (iAux >= 30 && iAux <= 600) {
                        lblSegundosEsperaPosicion.setTag(iAux);
                        lblSegundosEsperaPosicion.setText(R.string.SegundosEsperaPosicion);
                        lblSegundosEsperaPosicion.append("\n" + iAux + " " + getString(R.string.Segundos));
                    } else {
                        MostrarToast(getString(R.string.ValorIncorrecto) +  "\n30-600");
                    }
                } else if (oEditText.getTag().equals("iSegundosMinimoEsperaPosicion")) {
                    try { iAux = Integer.parseInt(oEditText.getText().toString()); } catch (Exception e) {}
                    // Range 10 to 60 seconds. The check against the other wait is made only in
                    // GuardarPreferencias, so this dialog accepts a minimum above the current
                    // wait.
                    if (iAux >= 10 && iAux <= 60) {
                        lblSegundosMinimoEsperaPosicion.setTag(iAux);
                        lblSegundosMinimoEsperaPosicion.setText(R.string.SegundosMinimoEsperaPosicion);
                        lblSegundosMinimoEsperaPosicion.append("\n" + iAux + " " + getString(R.string.Segundos));
                    } else {
                        MostrarToast(getString(R.string.ValorIncorrecto) +  "\n10-60");
                    }
                } else {
                    // Reached only when a caller passes a key that none of the branches above
                    // handles.
                    MostrarToast("Tag not found in InputBox");
                }

            }
        });
        oBuilder.show();
    }

    /**
     * Single-choice No/Yes dialog. arriValores and arrsNombres are parallel by position, so
     * position 1 maps to true and to the Si text. Tapping a choice closes the dialog at once and
     * updates the label's text and tag; there is no OK button.
     */
    void PedirActivacionDeWifi(boolean bValorPorDefecto){
        final int[] arriValores = {0,1};
        final String[] arrsNombres = {getString(R.string.No), getString(R.string.Si)};
        // false preselects position 0 (No) and true preselects position 1 (Yes).
        final int iIndicePorDefecto = (!bValorPorDefecto ? 0 : 1);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ActivarWifiParaLocalizacion);
            builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int iPosicion) {
                    dialog.cancel();
                    boolean bAux =(arriValores[iPosicion] == 1);
                    lblActivarWifiParaLocalizacion.setText(R.string.ActivarWifiParaLocalizacion);
                    lblActivarWifiParaLocalizacion.append("\n" + arrsNombres[iPosicion]);
                    lblActivarWifiParaLocalizacion.setTag(bAux);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            // A failure to build or show the dialog is logged and shown as a toast, and the label
            // keeps its old value.
            oLog.Escribir(e.toString());
            MostrarToast(e.toString());

        }
    }

    void GuardarPreferencias(){
        // Copies every tag into the shared preferences object before saving, so any value the user
        // accepted in a dialog is stored even if the fragment never returns.
        ActPrincipal.oPreferencias.iMinutosEntrePosiciones = (int) lblMinutosEntrePosiciones.getTag();
        ActPrincipal.oPreferencias.iSegundosEsperaPosicion = (int) lblSegundosEsperaPosicion.getTag();
        ActPrincipal.oPreferencias.iSegundosMinimoEsperaPosicion = (int) lblSegundosMinimoEsperaPosicion.getTag();
        ActPrincipal.oPreferencias.bActivarWifiParaLocalizacion = (boolean) lblActivarWifiParaLocalizacion.getTag();

        // The wait for a position must stay above the minimum wait. If it is equal or lower it
        // becomes the minimum plus 30, e.g. wait 30 and minimum 45 saves as 75, and the screen
        // shows that value.
        if (ActPrincipal.oPreferencias.iSegundosEsperaPosicion<=ActPrincipal.oPreferencias.iSegundosMinimoEsperaPosicion) {
            ActPrincipal.oPreferencias.iSegundosEsperaPosicion=ActPrincipal.oPreferencias.iSegundosMinimoEsperaPosicion + 30;
            lblSegundosEsperaPosicion.setTag(ActPrincipal.oPreferencias.iSegundosEsperaPosicion);
            lblSegundosEsperaPosicion.setText(R.string.SegundosEsperaPosicion);
            lblSegundosEsperaPosicion.append("\n" + ActPrincipal.oPreferencias.iSegundosEsperaPosicion + " " + getString(R.string.Segundos));
        }
        // Salvar reports failure by returning false and leaves its message in sError, which is
        // shown as a toast. The in-memory preference fields stay updated even when saving fails.
        boolean rc=ActPrincipal.oPreferencias.Salvar();
        if (!rc){
            MostrarToast(ActPrincipal.oPreferencias.sError);
            return;
        }
    }

    /**
     * Maps the code returned by clsGlobal.ObtenerLocationProviders to a localized sentence
     * formatted with the current device's alias. -1 gives an empty line, and any code not listed
     * is shown as the number followed by "?", for example 7 becomes "7?".
     */
    String LocationProvidersATexto()  {
        String sAux;

        int iLocationProviders =clsGlobal.ObtenerLocationProviders(getActivity());

        switch (iLocationProviders) {
            case 0:
                sAux = String.format(getString(R.string.LocationProviderNinguno), ActPrincipal.oDispositivoActual.sAlias );
                break;
            case 1:
                sAux = String.format(getString(R.string.LocationProviderGpsYRed), ActPrincipal.oDispositivoActual.sAlias);
                break;
            case 2:
                sAux = String.format(getString(R.string.LocationProviderSoloGps), ActPrincipal.oDispositivoActual.sAlias);
                break;
            case 3:
                sAux = String.format(getString(R.string.LocationProviderSoloRed), ActPrincipal.oDispositivoActual.sAlias);
                break;
            case 4:
                sAux = String.format(getString(R.string.LocationProviderSinPermiso), ActPrincipal.oDispositivoActual.sAlias);
                break;
            case -1:
                sAux = "";
                break;
            default:
                sAux = iLocationProviders + "?";
                break;
        }
        return sAux;
    }

    public void MostrarToast(String sMensajeNuevo){
        final String sMensaje=sMensajeNuevo;
        // Posting to the main looper lets callers on any thread show the toast. getActivity is
        // read only when the runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast1 = Toast.makeText(getActivity(), sMensaje, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }

    public void MessageBox(final String strMensaje){
        // Runs on the UI thread so it can be called from any thread. The OK listener is empty, so
        // pressing OK only dismisses the dialog.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(strMensaje);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                Dialog d = builder.create();
                d.show();
            }
        });

    }

}
