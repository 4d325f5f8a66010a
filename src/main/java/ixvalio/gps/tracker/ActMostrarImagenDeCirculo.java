/*
 * Shows one circle's title and picture in a square sized from the screen, and lets the user
 * replace the picture by picking one from the gallery once read permission is granted. The circle
 * is handed in through the static oCirculo before the activity starts. A chosen image is decoded
 * on a worker thread, downsampled and written to a temporary JPEG. That file goes to the CropImage
 * activity, and the cropped result is stored back in oCirculo, saved to the app's external files,
 * encoded to a string and uploaded by clsWebService on a second worker thread. Both threads drive
 * the progress dialog and the picture only through handler messages built by EnviarMensajeGUI.
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.transition.Explode;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;

public class ActMostrarImagenDeCirculo extends Activity {

    LinearLayout llImagen;
    TextView lblTitulo;
    ImageView imgImagen;
    ImageView imgCambiarImagen;
    /**
     * Set from outside before this activity starts; onCreate finishes at once when oCirculo is
     * null, and both worker threads read and write its bmpImagen.
     */
    public static clsCirculo oCirculo;
    public static clsDispositivo oDispositivo2;
    ProgressDialog prgdlg;
    /**
     * Shared by every click on either image view, so the same fade from full to one-tenth opacity
     * plays on whichever view was tapped.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(
            1.0F, 0.1F);

    /**
     * Request codes that onActivityResult uses to tell the gallery pick from the crop result.
     */
    private static final int ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA = 1002; //Cuando ponemos una foto de la galería
    private static final int ACTIVITY_RESULT_CROPPED = 1003;

    clsLog oLog; //Fichero de log



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Transitions are requested before super.onCreate and setContentView, because window
        // features must be requested before any content is added to the window.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            HabilitarTransiciones();
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_mostrar_imagen_de_circulo);
        // Set before anything else, so the caller gets RESULT_OK however this activity ends,
        // including the finish() on a null circle.
        setResult(RESULT_OK);

        oLog = new clsLog(this,"Main.txt");
        oLog.Escribir("ActRegistrarDispositivo.onCreate()");

        llImagen = (LinearLayout)findViewById(R.id.llImagen);
        lblTitulo = (TextView)findViewById(R.id.lblTitulo);
        imgImagen = (ImageView)findViewById(R.id.imgCabecera);
        imgCambiarImagen = (ImageView)findViewById(R.id.imgCambiarImagen);

        //Ponemos las dimensiones de la imagen
        int iAnchoAlto = ObtenerDimensionesDeImagen();
        // Square size: width and height both get the same value.
        LinearLayout.LayoutParams oLinearLayoutParams =
                new LinearLayout.LayoutParams(iAnchoAlto,iAnchoAlto);
        llImagen.setLayoutParams(oLinearLayoutParams);



        imgCambiarImagen.setOnClickListener(onimgCambiarImagen);
        imgImagen.setOnClickListener(onimgCambiarImagen);


        // Finishing here still runs the rest of onCreate, but the listeners above can no longer be
        // used because the activity is closing.
        if(oCirculo == null)
        {
            oLog.Escribir("oCirculo == null");
            MostrarToast(getString(R.string.PareceQueNoHayMemoria));
            finish();
        }
        else
        {
            lblTitulo.setText(oCirculo.sCirculo);
            if(oCirculo.bmpImagen != null)
            {
                imgImagen.setImageBitmap(oCirculo.bmpImagen);
            }
            else
            {
                imgImagen.setImageResource(R.drawable.foto_por_defecto);
            }
        }

    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void HabilitarTransiciones()
    {
        try
        {
            // If the window rejects the feature request, the exception is only shown as a toast
            // and the activity goes on without transitions.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }
        catch (Exception e)
        {
            MostrarToast(e.toString());
        }
    }



    /**
     * Returns the shorter screen side less a tenth, with integer division; for example a 1080x1920
     * screen gives 1080 - 108 = 972 pixels.
     */
    private int ObtenerDimensionesDeImagen()
    {
        int iAnchoPantalla = clsGlobal.ObtenerAnchoDePantalla(this);
        int iAltoPantalla = clsGlobal.ObtenerAltoDePantalla(this);
        int iLadoMenor;

        //Obtenemos el número menor
        if(iAnchoPantalla <= iAltoPantalla)
        {
            iLadoMenor = iAnchoPantalla;
        }
        else
        {
            iLadoMenor = iAltoPantalla;
        }

        //La imagen será del tamaño del lado menor menos su décima parte
        return (iLadoMenor - iLadoMenor/10);
    }



    /**
     * The same listener is set on the picture and on the change-picture icon, so tapping either
     * one opens the gallery.
     */
    View.OnClickListener onimgCambiarImagen = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            view.startAnimation(oAlphaAnimation);
            AbrirGaleria();
        }
    };


    //Abre la galería
    public void AbrirGaleria()
    {

        // Without read permission the gallery is not opened; the user gets an explanation first,
        // and the permission request is made only from that dialog's OK button.
        if (!clsGlobalPermisos.TienePermisoDeLectura(this))
        {
            MostrarMensajeCambiarFotoRequiereLectura();
        }
        else
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // A chooser over every app that answers ACTION_GET_CONTENT for images; its result
            // comes back to onActivityResult with the gallery request code.
            startActivityForResult(Intent.createChooser(intent,getString(R.string.SeleccionaImagen)),ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA);
        }


    } //Fin de AbrirGaleria


    //Nos dice por qué necesitamos el permiso de lectura
    void MostrarMensajeCambiarFotoRequiereLectura()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.CambiarFotoRequiereLectura));
        builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The answer arrives in onRequestPermissionsResult, which reopens the gallery if
                // the permission was granted.
                clsGlobalPermisos.PedirPermisoParaLectura(ActMostrarImagenDeCirculo.this);
            }
        });
        Dialog d = builder.create();
        d.show();

    }



    //EL USUARIO HA RESPONDIDO A UN DIÁLOGO NUEVO DE ANDROID
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is not checked and only the first result is read; an empty array, which
        // comes back when the request is cancelled, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            AbrirGaleria();
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // First step of a two-step flow: the gallery pick starts the crop activity, and the crop
        // result (next branch) saves and uploads the picture.
        if(resultCode == RESULT_OK
                && requestCode == ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA)
        {
            oLog.Escribir("onActivityResult Foto de galeria 1");

            final Uri selectedImageUri = data.getData();
            oLog.Escribir("" + selectedImageUri);
            if(oCirculo == null) //Por si acaso
            {
                oLog.Escribir("oCirculo == null");
            }
            else //Está todo correcto
            {

                //Mostramos el progress dialog
                prgdlg = ProgressDialog.show(ActMostrarImagenDeCirculo.this,"",getString(R.string.PorFavorEspere));
                clsGlobal.BloquearRotacion(this);

                oLog.Escribir("onActivityResult Foto de galeria 2");

                // The decode runs off the main thread; TareaTomarImagenYRecortar shows its own
                // errors as toasts and returns early, and the dialog is cancelled here in every
                // case.
                Thread oThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        clsGlobal.Sleep(100);
                        TareaTomarImagenYRecortar(selectedImageUri);
                        EnviarMensajeGUI("CancelarProgressDialog");
                        clsGlobal.PermitirRotacion(ActMostrarImagenDeCirculo.this);
                    }
                };
                oThread.start();

                oLog.Escribir("onActivityResult Foto de galeria fin");
            }
        }
        else if(resultCode == RESULT_OK
                && requestCode == ACTIVITY_RESULT_CROPPED)
        {
            oLog.Escribir("onActivityResult cropped 1");
            // CropImage returns the path of the cropped file in the same "image-path" extra that
            // TareaTomarImagenYRecortar passed in.
            String sPath = data.getStringExtra("image-path");
            if(sPath == null) //Error
            {
                oLog.Escribir("onActivityResult cropped sPath=null");
                MostrarToast("No path");
            }
            else
            {
                // Decoded at the photo size from clsConstantes; a null bitmap stops the flow
                // before oCirculo is touched.
                Bitmap oBitmap = clsGlobal.DecodificarFichero(sPath,clsConstantes.iAnchoFoto,clsConstantes.iAltoFoto);
                if(oBitmap == null) //Error
                {
                    MostrarToast(getString(R.string.ImagenIlegible));
                    return;
                }
                oCirculo.bmpImagen = oBitmap;
                oLog.Escribir("onActivityResult cropped 2");

                //Guardamos el fichero con la imagen en el almacenamiento externo de la aplicación
                File oFile = new File(getExternalFilesDir("Images"),"Circle" + oCirculo.iId + ".jpg2");
                boolean rc = clsGlobal.SalvarBitmapJPG(this,oFile.getAbsolutePath(),oCirculo.bmpImagen,clsConstantes.iJPGCompression);
                // A failed local save is only logged and shown; the upload below still goes ahead
                // with the bitmap in memory.
                if(!rc)
                {
                    oLog.Escribir("Error saving bitmap to sdcard: " + clsGlobal.sError);
                    MostrarToast(clsGlobal.sError);
                }

                //Ahora la subimos al servidor en un hilo
                prgdlg = ProgressDialog.show(this,"",getString(R.string.PorFavorEspere));
                clsGlobal.BloquearRotacion(this);

                // Upload worker: encode the bitmap as a string, send it with the device id and
                // circle id, then update the UI through handler messages.
                Thread oThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        clsGlobal.Sleep(100);
                        EnviarMensajeGUI("ProgressDialog",getString(R.string.ConvirtiendoImagen));
                        String sBitmap = clsGlobalBitmap.DeBitmapAString(oCirculo.bmpImagen,clsConstantes.iJPGCompression);
                        // Encoding failed: the worker reports it, closes the dialog and returns
                        // without calling the web service.
                        if(sBitmap == null)
                        {
                            MostrarToast(clsGlobalBitmap.sUltimoError);
                            EnviarMensajeGUI("CancelarProgressDialog");
                            clsGlobal.PermitirRotacion(ActMostrarImagenDeCirculo.this);
                            return;
                        }
                        clsWebService oWebService = new clsWebService(ActMostrarImagenDeCirculo.this);
                        EnviarMensajeGUI("ProgressDialog",getString(R.string.SubiendoImagen));
                        String rc = oWebService.SubirImagenDeCirculo(ActPrincipal.sDeviceId,oCirculo.iId,sBitmap);
                        oLog.Escribir(rc);
                        // A reply beginning with "001" counts as success; any other reply is
                        // turned into a message by clsGlobal.ObtenerError.
                        if(rc.startsWith("001")) //OK
                        {
                            EnviarMensajeGUI("MostrarImagenDeCirculo");
                            // The dialog stays open for one second after the new picture is
                            // requested, so the picture is on screen before the dialog closes.
                            clsGlobal.Sleep(1000);
                            EnviarMensajeGUI("CancelarProgressDialog");
                            clsGlobal.PermitirRotacion(ActMostrarImagenDeCirculo.this);
                            MostrarToast(getString(R.string.ImagenActualizada));

                        }
                        else //ERROR
                        {
                            String sError = clsGlobal.ObtenerError(ActMostrarImagenDeCirculo.this,rc);
                            MostrarToast(sError);
                            EnviarMensajeGUI("CancelarProgressDialog");
                            clsGlobal.PermitirRotacion(ActMostrarImagenDeCirculo.this);
                        }
                    }
                };
                oThread.start();
                oLog.Escribir("onActivityResult cropped fin");
            }
        }
    } //Fin de onActivityResult



    //Toma una imagen y la recorta
    void TareaTomarImagenYRecortar(Uri selectedImageUri)
    {

        oLog.Escribir("TareaTomarImagenYRecortar 1");
        // Fixed name in the app's "Images" external folder, so each pick overwrites the previous
        // temporary file.
        File oFile = new File(getExternalFilesDir("Images"),"TempImage.jpg2");
        String sFicheroAux = oFile.getAbsolutePath(); //Guardaremos la imagen en un temporal

        //Ponemos en el progress dialog el mensaje Espere, por favor
        EnviarMensajeGUI("ProgressDialog",getString(R.string.PorFavorEspere));

        // From KitKat on, the picked Uri is read through the content resolver instead of through a
        // file path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) //Para Kitkat o posterior
        {
            oLog.Escribir("TareaTomarImagenYRecortar 2(kitkat o posterior)");
            ParcelFileDescriptor parcelFileDescriptor = null;
            try
            {
                //Abrimos el fichero
                parcelFileDescriptor =
                        getContentResolver().openFileDescriptor(selectedImageUri, "r");
                // Decoded in two passes: the first with inJustDecodeBounds only fills outWidth and
                // outHeight without allocating pixels, and the second decodes at the sample size
                // chosen from them.
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                //Decodificamos el fichero
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                options.inSampleSize = calculateInSampleSize(options,clsConstantes.iAnchoFoto,clsConstantes.iAltoFoto); //Reducimos la imagen
                options.inDensity = clsConstantes.iDensidadDeImagen;
                options.inJustDecodeBounds = false;

                // The descriptor is closed as soon as the pixels are decoded; each catch block
                // below also closes it, so it is not left open on failure.
                Bitmap oBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                parcelFileDescriptor.close();
                // Content that is not an image decodes to null; the method returns before any crop
                // activity is launched.
                if(oBitmap == null) //No es una imagen
                {
                    MostrarToast(getString(R.string.ImagenIlegible));
                    return;
                }
                FileOutputStream out = new FileOutputStream(sFicheroAux);
                // Written at JPEG quality 100, so the cropper works on the downsampled image
                // without further loss.
                oBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                oBitmap.recycle();
            }
            catch(OutOfMemoryError e)
            {
                oLog.Escribir("Error recibiendo el archivo en modo Kitkat de la galería: " + e.toString());
                MostrarToast(getString(R.string.SinMemoriaFicheroMuyGrande) + "\n" + e.toString());
                try { if (parcelFileDescriptor != null) parcelFileDescriptor.close(); } catch (Exception ex) { }
                return;
            }
            catch (Exception e)
            {
                oLog.Escribir("Error recibiendo el archivo en modo Kitkat de la galería: " + e.toString());
                MostrarToast(e.toString());
                try { if (parcelFileDescriptor != null) parcelFileDescriptor.close(); } catch (Exception ex) { }
                return;
            }
        }
        else //Para versiones anteriores
        {
            oLog.Escribir("TareaTomarImagenYRecortar 3(normal)");
            // Before KitKat, the file path is taken from the media store; when that gives null,
            // the Uri's own path is used as the file path.
            String selectedImagePath = ObtenerPathDeUri(selectedImageUri); //La obtenemos del Uri
            String sImagenSeleccionada;
            if(selectedImagePath != null)
            {
                sImagenSeleccionada = selectedImagePath;
            }
            else
            {
                //Si no se obtiene, usamos el path del Uri
                sImagenSeleccionada = selectedImageUri.getPath();
            }
            oLog.Escribir(sImagenSeleccionada);

            try
            {
                // Any failure here, including a null bitmap at compress, ends in the catch blocks,
                // which log it, show a toast and skip the crop.
                Bitmap oBitmap = clsGlobal.DecodificarFicheroConTamañoYDensidad(sImagenSeleccionada,clsConstantes.iAnchoFoto,clsConstantes.iAltoFoto,clsConstantes.iDensidadDeImagen);
                FileOutputStream out = new FileOutputStream(sFicheroAux);
                oBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                oBitmap.recycle();
            }
            catch(OutOfMemoryError e)
            {
                oLog.Escribir("OutOfMemory recibiendo el archivo en modo normal: " + e.toString());
                MostrarToast(e.toString());
                return;
            }
            catch (Exception e)
            {
                oLog.Escribir("Error recibiendo el archivo en modo normal: " + e.toString());
                MostrarToast(e.toString());
                return;
            }

        }

        EnviarMensajeGUI("ProgressDialog",getString(R.string.PorFavorEspere));


        oLog.Escribir("TareaTomarImagenYRecortar 4");


        // Equal aspectX and aspectY make the crop square, and outputX and outputY give the size of
        // the cropped image.
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", sFicheroAux); //Desde ese fichero
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 500);
        intent.putExtra("aspectY", 500);
        intent.putExtra("outputX", clsConstantes.iAnchoFoto); //El tamaño
        intent.putExtra("outputY", clsConstantes.iAltoFoto);

        // Started from the worker thread; the result comes back to onActivityResult under the crop
        // request code.
        startActivityForResult(intent, ACTIVITY_RESULT_CROPPED); //Para que vuelva a onActivityResult
        oLog.Escribir("TareaTomarImagenYRecortar fin");



    }  //Fin de TareaTomarImagenYRecortar





    public String ObtenerPathDeUri(Uri uri)
    {
        String s = null;
        // try to retrieve the image path from the media store
        String[] projection = { MediaStore.Images.Media.DATA };
        // Returns null when the media store has no row or no data column for the Uri; the caller
        // then falls back to the Uri's own path.
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // getColumnIndex gives -1 when the data column is missing, and moveToFirst is false on an
        // empty cursor; in both cases s stays null.
        if (cursor != null)
        {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst())
                s = cursor.getString(column_index);
        }

        return s;
    } //Fin de ObtenerPathDeUri




    /**
     * Picks a power-of-two sample factor from the bounds already read into options. Example with a
     * 4000x3000 image and a requested 500x500: halves are 2000 and 1500; factor 1 gives 2000 and
     * 1500, both above 500, so it becomes 2; 1000 and 750 are still above, so 4; 500 and 375 are
     * not, so it returns 4 and the image decodes at 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the requested size in both directions keeps factor 1 and is
        // decoded at full size.
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ( (halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
            {
                // The loop stops as soon as either half-side would drop to the requested size or
                // below.
                inSampleSize *= 2;
            }
        }



        return inSampleSize;
    }




    //MENSAJES
    private Handler handlerRecibidorDeMensajes = new Handler()
    {
        // Created without a Looper while the activity is being built, so every message sent from
        // the worker threads is handled on the thread that created the activity.
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();

            //LEEMOS EL TIPO DE MENSAJE
            String sAux = bundle.getString("Accion");

            // "Accion" selects the action; for "ProgressDialog" the new text is under "sAux", and
            // it is ignored once the dialog has been cancelled.
            if(sAux.equalsIgnoreCase("ProgressDialog"))
            {
                if (prgdlg != null)
                {
                    String sMensaje = bundle.getString("sAux");
                    prgdlg.setMessage(sMensaje);
                }
            }
            else if(sAux.equalsIgnoreCase("CancelarProgressDialog"))
            {
                if (prgdlg != null)
                {
                    prgdlg.cancel();
                    // Cleared after cancelling, so later "ProgressDialog" messages from a worker
                    // find no dialog and do nothing.
                    prgdlg = null;
                }
                clsGlobal.PermitirRotacion(ActMostrarImagenDeCirculo.this);
            }
            else if(sAux.equalsIgnoreCase("MostrarImagenDeCirculo"))
            {
                //Mostramos la imagen
                imgImagen.setImageBitmap(oCirculo.bmpImagen);
                // Also tells the ActConfiguracionDeCirculo instance held in its static Me to
                // refresh its picture.
                ActConfiguracionDeCirculo.Me.RefrescarImagenDeCirculo();
            }
            else
            {
                // Any action name not handled above is shown as a toast rather than ignored.
                MostrarToast("Another command '" + sAux + "'");
            }
        }
    };




    //Enviar el mensaje
    private void EnviarMensajeGUI(String sMensaje)
    {
        // Each overload packs the action under "Accion" and sends it to
        // handlerRecibidorDeMensajes, so worker threads never touch views directly.
        Message msg = new Message();
        Bundle bundle = new Bundle();

        bundle.putString("Accion",sMensaje);

        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    private void EnviarMensajeGUI(String sMensaje,String sAux)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        bundle.putString("Accion",sMensaje);
        bundle.putString("sAux",sAux);

        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    /**
     * Puts the number under "iAux".
     */
    private void EnviarMensajeGUI(String sMensaje,int iAux)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        bundle.putString("Accion",sMensaje);
        bundle.putInt("iAux",iAux);

        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }



    //Convierte los DP a pixels
    private int ConvertirDPenPX(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel; for example 10 dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
        int px = (int)(dp * displayMetrics.density + 0.5);
        return px;
    }



    //Muestra un mensaje en el centro de la pantalla
    public void MostrarToast(final String sMensajeNuevo)
    {
        // Posted to the main looper, so it can be called from the worker threads as well as from
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                Toast toast1 = Toast.makeText(ActMostrarImagenDeCirculo.this,sMensajeNuevo, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0); //Posición centrada. El resto son desplazamientos
                toast1.show();
            }
        });
    }


    public void MostrarToastCorto(final String sMensajeNuevo)
    {
        // Same as MostrarToast, but the toast uses the short duration.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                Toast toast1 = Toast.makeText(ActMostrarImagenDeCirculo.this,sMensajeNuevo, Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER, 0, 0); //Posición centrada. El resto son desplazamientos
                toast1.show();
            }
        });
    }




    //Muestra el mensaje en un diálogo
    public void MessageBox(String strMensaje)
    {
        // The OK button does nothing beyond the dialog's own dismissal.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(strMensaje);
        builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        Dialog d = builder.create();
        d.show();
    }

}
