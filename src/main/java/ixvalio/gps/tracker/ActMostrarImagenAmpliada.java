/*
 * Shows an enlarged picture and alias of the device whose id comes in the "sDeviceId" extra, and
 * lets the user replace that picture. A click leads to the gallery, once read permission is
 * granted. The chosen image is downsampled into a temporary JPEG on a worker thread and handed to
 * a crop activity. The cropped result is decoded, turned into a string and uploaded on a second
 * worker thread. Worker threads never touch views directly: they post "Accion" messages to
 * handlerRecibidorDeMensajes, which updates or closes the shared progress dialog prgdlg and
 * redraws the picture. Screen rotation stays locked while a dialog is up.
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
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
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

public class ActMostrarImagenAmpliada extends Activity {
	
	/**
	 * Request codes that route the two gallery and crop results to separate branches of
	 * onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA = 1002;
	private static final int ACTIVITY_RESULT_CROPPED = 1003;
	
    /**
     * Created on the UI thread in onActivityResult and changed afterwards only by the handler,
     * which sets it to null on cancel so that later "ProgressDialog" messages are ignored.
     */
    ProgressDialog prgdlg;
    
    LinearLayout llImagen;
	TextView lblTitulo;
	ImageView imgFoto;
	ImageView imgCambiarImagen;

	clsLog oLog;
	
	/**
	 * Found by device id in onCreate, which finishes the activity when it is null; after a
	 * successful upload its bmpImagen is replaced by the cropped bitmap.
	 */
	clsDispositivo oDispositivoACambiar;
	
	/**
	 * One shared fade from full opacity to 10% opacity, used as click feedback on whichever image
	 * was tapped.
	 */
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f,0.1f);
	
	View.OnClickListener onimgCambiarImagen=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.startAnimation(oAlphaAnimation);
			AbrirGaleria();
		}
	};	    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so transitions are enabled
		// before super.onCreate and setContentView; an exception from that request is shown as a
		// toast instead of crashing.
		if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			HabilitarTransiciones();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mostrar_imagen_ampliada);
        // The result is set to OK up front, so the caller receives RESULT_OK however this screen
        // is closed.
        setResult(RESULT_OK);

        oLog=new clsLog(this,"Main.txt");
        
        oLog.Escribir("ActRegistrarDispositivo.onCreate()");

		llImagen=(LinearLayout)findViewById(R.id.llImagen);
		lblTitulo=(TextView)findViewById(R.id.lblTitulo);
		imgFoto=(ImageView)findViewById(R.id.imgFoto);
		imgCambiarImagen=(ImageView)findViewById(R.id.imgCambiarImagen);
		imgCambiarImagen.setOnClickListener(onimgCambiarImagen);
		imgFoto.setOnClickListener(onimgCambiarImagen);
		
	    // The transition names come from the caller's extras, so the shared title and photo can be
	    // matched with the views of the calling screen.
	    if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			Intent intent=getIntent();
			String sTransicion=intent.getStringExtra("lblNombreTransition");
			lblTitulo.setTransitionName(sTransicion);
			sTransicion=intent.getStringExtra("imgFotoTransition");
			imgFoto.setTransitionName(sTransicion);
		}		
		
		// The image box is a square sized from the shorter screen side.
		int iAnchoAlto=ObtenerDimensionesDeImagen();
		LinearLayout.LayoutParams oLinearLayoutParams=new LinearLayout.LayoutParams(
				iAnchoAlto,iAnchoAlto);
		llImagen.setLayoutParams(oLinearLayoutParams);
		
		Intent oIntent=getIntent();
		if (oIntent!=null) {
			String sDeviceId=oIntent.getStringExtra("sDeviceId");
			// A missing id becomes an empty string before the lookup.
			if (sDeviceId==null) sDeviceId="";
			
			// Buscar el dispositivo a cambiar:
			oDispositivoACambiar=ActPrincipal.BuscarDispositivo(sDeviceId);
		}
		
		// Mostrará los datos en pantalla:
		if (oDispositivoACambiar==null) {
			// The toast is posted to the main looper, so it still appears after finish() closes
			// the screen.
			MostrarToast("No device"); finish();
		} else {
			lblTitulo.setText(oDispositivoACambiar.sAlias);
			imgFoto.setImageBitmap(oDispositivoACambiar.bmpImagen);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	void HabilitarTransiciones() {
		try {
    		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    		getWindow().setEnterTransition(new Explode());
    		getWindow().setExitTransition(new Explode());
		} catch (Exception e) {
			MostrarToast(e.toString());
		}
	}

	/**
	 * The result is 90% of the shorter screen side, using integer division: 1080x1920 gives
	 * 1080-108=972, and 1085 gives 1085-108=977.
	 */
	private int ObtenerDimensionesDeImagen() {
		int iAnchoPantalla=clsGlobal.ObtenerAnchoDePantalla(this);
		int iAltoPantalla=clsGlobal.ObtenerAltoDePantalla(this);

		int iLadoMenor;
        if (iAnchoPantalla<=iAltoPantalla) iLadoMenor=iAnchoPantalla;
        else iLadoMenor=iAltoPantalla;
        
		return iLadoMenor-iLadoMenor/10;
	}

	public void AbrirGaleria() {
		// Without read permission, a dialog asks for it; onRequestPermissionsResult then calls
		// this method again if the permission is granted.
		if (clsGlobalPermisos.TienePermisoDeLectura(this)==false) {
			MostrarMensajeCambiarFotoRequiereLectura();
		} else { 
			Intent intent=new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.SeleccionaImagen)),
									ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA);
		}
	}

	void MostrarMensajeCambiarFotoRequiereLectura() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.CambiarFotoRequiereLectura));
		builder.setPositiveButton(getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clsGlobalPermisos.PedirPermisoParaLectura(ActMostrarImagenAmpliada.this);
			}
		});
		Dialog d=builder.create();
		d.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first grant result is checked, and the request code is not, so any granted
		// request reopens the gallery.
		if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
			AbrirGaleria();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    if (resultCode == RESULT_OK && requestCode==ACTIVITY_RESULT_SELECCIONAR_FOTO_DE_GALERIA) {
			oLog.Escribir("onActivityResult Foto de galeria 1");
			final Uri selectedImageUri=data.getData(); // Devuelve Uri del archivo seleccionado.
			oLog.Escribir(selectedImageUri+"");

			// The dialog is shown and rotation is locked before the worker starts; the worker ends
			// by sending CancelarProgressDialog, whose handler also allows rotation again.
			prgdlg=ProgressDialog.show(this,"",getString(R.string.PorFavorEspere));
			clsGlobal.BloquearRotacion(this);
			
			oLog.Escribir("onActivityResult Foto de galeria 2");
			new Thread() {
				public void run() {
					clsGlobal.Sleep(100);
					// This runs off the UI thread and ends by starting the crop activity, whose
					// result comes back in the ACTIVITY_RESULT_CROPPED branch below.
					TareaTomarImagenYRecortar(selectedImageUri);
					
					EnviarMensajeGUI("CancelarProgressDialog");
					clsGlobal.PermitirRotacion(ActMostrarImagenAmpliada.this);
				}
			}.start();
			oLog.Escribir("onActivityResult Foto de galeria fin");
		} else if (resultCode == RESULT_OK && requestCode==ACTIVITY_RESULT_CROPPED) { 
			oLog.Escribir("onActivityResult cropped 1");
			// The crop activity returns the path of the cropped file in the same IMAGE_PATH extra
			// that was used to pass the input.
			String sPath=data.getStringExtra(CropImage.IMAGE_PATH);
			if (sPath==null) {
				oLog.Escribir("onActivityResult cropped sPath=null");
				MostrarToast("No path");
			} else {
				oLog.Escribir("onActivityResult cropped 2 '"+sPath+"'");
				// The file is decoded within iAnchoFoto by iAltoFoto; on null, clsGlobal.sError
				// holds the message that is shown.
				final Bitmap oFinalBitmap=clsGlobal.DecodificarFichero(sPath,clsConstantes.iAnchoFoto,clsConstantes.iAltoFoto);
				if (oFinalBitmap==null) {
					oLog.Escribir("Error: "+clsGlobal.sError);
					MostrarToast(clsGlobal.sError);
				} else {
					oLog.Escribir("onActivityResult cropped 3");

					// This is the same temporary file that TareaTomarImagenYRecortar wrote, now
					// overwritten with the cropped bitmap. A failed save only shows a toast, and
					// the upload still goes ahead.
					File oFile=new File(getExternalFilesDir("Images"),"TempImage.jpg2");
					boolean rc=clsGlobal.SalvarBitmapJPG(this,oFile.getAbsolutePath(),oFinalBitmap,clsConstantes.iJPGCompression);
					if (!rc) {
						oLog.Escribir("Error saving bitmap to sdcard: "+clsGlobal.sError);
						MostrarToast(clsGlobal.sError);
					}
					
					prgdlg=ProgressDialog.show(this,"",getString(R.string.PorFavorEspere));
					clsGlobal.BloquearRotacion(this);
					
					new Thread() {
						public void run() {
							clsGlobal.Sleep(100);
							
							EnviarMensajeGUI("ProgressDialog",getString(R.string.ConvirtiendoImagen));
				    		// The bitmap is uploaded in string form; null ends the worker early
				    		// after closing the dialog.
				    		String sBitmap=clsGlobalBitmap.DeBitmapAString(oFinalBitmap,clsConstantes.iJPGCompression);
				    		if (sBitmap==null) {
				    			//ERROR:
				    			MostrarToast(clsGlobalBitmap.sUltimoError);
				    			EnviarMensajeGUI("CancelarProgressDialog");
				    			clsGlobal.PermitirRotacion(ActMostrarImagenAmpliada.this);
				    			return;
				    		}
				    		
				    		// Envía al servidor y salva en el servidor:
				    		clsWebService oWebService=new clsWebService(ActMostrarImagenAmpliada.this);
							EnviarMensajeGUI("ProgressDialog",getString(R.string.SubiendoImagen));
							// Both the current device id and the changed device id are sent; a
							// reply starting with "001" counts as success, and any other reply is
							// mapped to a message by ObtenerError.
							String rc=oWebService.SubirImagenDeDispositivo(ActPrincipal.oDispositivoActual.sDeviceId,oDispositivoACambiar.sDeviceId,sBitmap);
							oLog.Escribir(rc);
							if (!rc.startsWith("001")) {
								String sError=clsGlobal.ObtenerError(ActMostrarImagenAmpliada.this, rc);
								MostrarToast(sError);
								EnviarMensajeGUI("CancelarProgressDialog");
								clsGlobal.PermitirRotacion(ActMostrarImagenAmpliada.this);
							} else {
								// Actualiza la imagen en la lista y redibuja la imagen en la interfaz gráfica.:
								oDispositivoACambiar.bmpImagen=oFinalBitmap;
								EnviarMensajeGUI("MostrarImagenDeDispositivo");
								// When the changed device is the current one, the main screen is
								// also told to redraw its picture.
								if (ActPrincipal.oDispositivoActual==oDispositivoACambiar) {
								    EnviarMensajeAMenuInicio("MostrarImagenDeDispositivo");
								}
								MostrarToast(getString(R.string.ImagenActualizada));
								EnviarMensajeGUI("CancelarProgressDialog");
								clsGlobal.PermitirRotacion(ActMostrarImagenAmpliada.this);
							}
						}
					}.start();
					oLog.Escribir("onActivityResult cropped fin");
				}
			}
	    }
	}

	/**
	 * Runs on a worker thread. It writes the picked image, downsampled, as a quality-100 JPEG to
	 * TempImage.jpg2 and then starts the square crop. Every failure shows a toast and returns
	 * before the crop starts; the caller still closes the dialog afterwards.
	 */
	void TareaTomarImagenYRecortar(Uri selectedImageUri){
		oLog.Escribir("TareaTomarImagenYRecortar 1");
		
		File oFile=new File(this.getExternalFilesDir("Images"),"TempImage.jpg2");
		String sFicheroAux=oFile.getAbsolutePath();
			EnviarMensajeGUI("ProgressDialog",getString(R.string.PorFavorEspere));
			// From KitKat on, the image is read through a file descriptor from the content
			// resolver, so no file path is needed; older versions resolve a path through
			// MediaStore.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				oLog.Escribir("TareaTomarImagenYRecortar 2(kitkat o posterior)");
				ParcelFileDescriptor parcelFileDescriptor=null;
			    try {
					parcelFileDescriptor=getContentResolver().openFileDescriptor(selectedImageUri,"r");
					FileDescriptor fileDescriptor=parcelFileDescriptor.getFileDescriptor();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Two-pass decode: the first pass reads only the bounds so that inSampleSize
					// can be computed, and the second pass builds the reduced bitmap.
					options.inJustDecodeBounds=true;
					BitmapFactory.decodeFileDescriptor(fileDescriptor,null,options);
					options.inSampleSize=calculateInSampleSize(options,clsConstantes.iAnchoFoto,clsConstantes.iAltoFoto);
					// The decoded bitmap is marked with this density.
					options.inDensity=clsConstantes.iDensidadDeImagen;
					options.inJustDecodeBounds=false;
					Bitmap oBitmap=BitmapFactory.decodeFileDescriptor(fileDescriptor,null,options);
					parcelFileDescriptor.close();
					// A null bitmap means the data could not be decoded as an image.
					if (oBitmap==null) {
						MostrarToast(getString(R.string.ImagenIlegible));
						return;
					}
					FileOutputStream out = new FileOutputStream(sFicheroAux);
					oBitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
					out.close();
					oBitmap.recycle();
				} catch (OutOfMemoryError e) {
					oLog.Escribir("Error recibiendo el archivo en modo Kitkat de la galería: "+e.toString());
					MostrarToast(getString(R.string.SinMemoriaFicheroMuyGrande)+"\n"+e.toString());
					try { if (parcelFileDescriptor!=null) parcelFileDescriptor.close(); } catch (Exception ex) {}
					return;
				} catch (Exception e){
					oLog.Escribir("Error recibiendo el archivo en modo Kitkat de la galería: "+e.toString());
					MostrarToast(e.toString());
					try { if (parcelFileDescriptor!=null) parcelFileDescriptor.close(); } catch (Exception ex) {}
					return;					
				}
			} else {
				oLog.Escribir("TareaTomarImagenYRecortar 3(normal)");
				// A path from the MediaStore DATA column is preferred; if there is none, the URI's
				// own path is used.
				String selectedImagePath=ObtenerPathDeUri(selectedImageUri);
				String sImagenSeleccionada;
				if (selectedImagePath!=null) {
					sImagenSeleccionada=selectedImagePath;
				} else {
					sImagenSeleccionada=selectedImageUri.getPath();
				}
				oLog.Escribir(sImagenSeleccionada);
				try {
					Bitmap oBitmap=clsGlobal.DecodificarFicheroConTamañoYDensidad(
							sImagenSeleccionada,clsConstantes.iAnchoFoto,clsConstantes.iAltoFoto,clsConstantes.iDensidadDeImagen);
					FileOutputStream out = new FileOutputStream(sFicheroAux);
					oBitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
					out.close();
					oBitmap.recycle();
				} catch (OutOfMemoryError e) {
					oLog.Escribir("OutOfMemory recibiendo el archivo en modo normal: "+e.toString());
					MostrarToast(e.toString());
					return;
				} catch (Exception e) {
					oLog.Escribir("Error recibiendo el archivo en modo normal: "+e.toString());
					MostrarToast(e.toString());
					return;					
				}
			}
			
			// Pedir_recortar_imagen:
			EnviarMensajeGUI("ProgressDialog",getString(R.string.PorFavorEspere));
			oLog.Escribir("TareaTomarImagenYRecortar 4");
			// ASPECT_X and ASPECT_Y of 500:500 force a square crop, scaled to an output of
			// iAnchoFoto by iAltoFoto.
			Intent intent=new Intent(this, CropImage.class);
			intent.putExtra(CropImage.IMAGE_PATH, sFicheroAux);
			intent.putExtra(CropImage.SCALE, true);
			intent.putExtra(CropImage.ASPECT_X, 500);
			intent.putExtra(CropImage.ASPECT_Y, 500);
			intent.putExtra(CropImage.OUTPUT_X, clsConstantes.iAnchoFoto);
			intent.putExtra(CropImage.OUTPUT_Y, clsConstantes.iAltoFoto);
			startActivityForResult(intent,ACTIVITY_RESULT_CROPPED);
		oLog.Escribir("TareaTomarImagenYRecortar fin");				
	}

	/**
	 * Used only on the pre-KitKat path to turn a gallery URI into a file path.
	 */
	public String ObtenerPathDeUri(Uri uri) {
		String s=null;
		String[] projection={MediaStore.Images.Media.DATA};
		// Only the first row is read; a null cursor, no data column or no row leaves the result
		// null.
		Cursor cursor=managedQuery(uri, projection, null, null, null);
		if (cursor!=null) {
			int column_index=cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index>=0 && cursor.moveToFirst())
				s=cursor.getString(column_index);
		}
		return s;
	}

	/**
	 * Obtiene el mejor valor de sampleSize de forma que el tamaño de la imagen con sampleSize sea
	 * mayor a reqWidth x reqHeight.
	 * 
	 * Esto devolverá una version muestreada del bitmap: Ej.: imagen con tamaño 1600x1200 
	 * y el tamaño requerido de 640x480, se obtendrá sampleSize=2 y devolverá una imagen de
	 * tamaño 800x600.
	 * */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Tamaño de las imagenen original:
		final int height=options.outHeight;
		final int width=options.outWidth;
		// Sample sizes are powers of two. For 4000x3000 and 640x480 the halves are 2000x1500:
		// 2000>640 and 1500>480 gives 2, 1000>640 and 750>480 gives 4, 500>640 fails, so the
		// result is 4 and the decoded size is 1000x750.
		int inSampleSize=1;

		if (height>reqHeight || width>reqWidth) {
			// Calcular proporción:
			final int halfHeight=height/2;
			final int halfWidth=width/2;

			// Both halves must stay above the target. For 1000x400 against 640x480 the block is
			// entered because of the width, but 200>480 fails at once, so the result is 1.
			while ((halfHeight/inSampleSize)>reqHeight
					&& (halfWidth/inSampleSize)>reqWidth) {
				inSampleSize*=2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Sends to the main screen's static handler; when that handler is null, the message is only
	 * logged and dropped.
	 */
	private void EnviarMensajeAMenuInicio(String sMensaje) {
		oLog.Escribir("EnviarMensajeAMenuInicio 1");
		Message msg=new Message();
		Bundle bundle=new Bundle();
		bundle.putString("Accion",sMensaje);
		msg.setData(bundle);
		if (ActPrincipal.handlerAux==null) {
			oLog.Escribir("clsPrincipal.handlerAux==null");
		} else {
			ActPrincipal.handlerAux.sendMessage(msg);
			oLog.Escribir("EnviarMensajeAMenuInicio fin");
		}
	}

	/**
	 * Envía un mensaje al handler de la GUI, con la acción especificada.
	 * */
	private void EnviarMensajeGUI(String sMensaje) {
		Message msg=new Message();
		Bundle bundle=new Bundle();
		bundle.putString("Accion",sMensaje);
		msg.setData(bundle);
		// The handler is created at field initialisation on the UI thread, so every message is
		// handled there even when it is sent from a worker.
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	/**
	 * Dispatches on the "Accion" string without regard to case.
	 */
	private Handler handlerRecibidorDeMensajes=new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle=msg.getData();
			String sAux=bundle.getString("Accion");
			if (sAux.equalsIgnoreCase("ProgressDialog")) {
				// The new text is read from "sAux", which only the String overload supplies.
				if (prgdlg!=null) prgdlg.setMessage(bundle.getString("sAux"));
			} else if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
				if (prgdlg!=null) {
					prgdlg.cancel();
					prgdlg=null;
				}
		        // Rotation is allowed again even if the dialog was already gone.
		        clsGlobal.PermitirRotacion(ActMostrarImagenAmpliada.this);
			} else if (sAux.equalsIgnoreCase("MostrarImagenDeDispositivo")) {
				// Redraws the device picture with corners of radius 10 px.
				RoundedBitmapDrawable oRoundedBitmapDrawable=RoundedBitmapDrawableFactory.create(getResources(),oDispositivoACambiar.bmpImagen);
				oRoundedBitmapDrawable.setCornerRadius(10f);
				imgFoto.setImageDrawable(oRoundedBitmapDrawable);
			} else {
				// Any unrecognised action is only reported in a toast.
				MostrarToast("Another command '"+sAux+"'");
			}
		}
	};

	/**
	 * Envía un mensaje al handler de la GUI, con la acción especificada.
	 * @param sMensaje Acción del mensaje
	 * @param sAux Cadena con datos de ayuda
	 * */
	private void EnviarMensajeGUI(String sMensaje,String sAux) {
		Message msg=new Message();
		Bundle bundle=new Bundle();
		bundle.putString("Accion",sMensaje);
		bundle.putString("sAux",sAux);
		msg.setData(bundle);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	/**
	 * Envía un mensaje al handler de la GUI, con la acción especificada.
	 * @param sMensaje Acción del mensaje
	 * @param iAux número con datos de ayuda
	 * */
	private void EnviarMensajeGUI(String sMensaje,int iAux) {
		Message msg=new Message();
		Bundle bundle=new Bundle();
		bundle.putString("Accion",sMensaje);
		bundle.putInt("iAux",iAux);
		msg.setData(bundle);
		handlerRecibidorDeMensajes.sendMessage(msg);
	}

	/**
	 * Envía un mensaje al handler de la GUI, con la acción especificada.
	 * @param sMensaje Acción del mensaje
	 * @param sAux Cadena con datos de ayuda
	 * */
	private void EnviarMensajeGUIDelayed(String sMensaje,String sAux,long lDelay) {
		Message msg=new Message();
		Bundle bundle=new Bundle();
		bundle.putString("Accion",sMensaje);
		bundle.putString("sAux",sAux);
		msg.setData(bundle);
		// Same as the String overload, but delivered after lDelay milliseconds.
		handlerRecibidorDeMensajes.sendMessageDelayed(msg,lDelay);
	}

	/**
	 * Convierte de Escala DP(iDP) a pixeles.
	 * @param iDP Pixeles independientes de Escala a convertir
	 * @return X pixeles.
	 * */
	private int ConvertirDPenPX(int iDP) {
		DisplayMetrics metrics=getResources().getDisplayMetrics();
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 3 dp gives
		// 4.5+0.5=5 and 10 dp gives 15+0.5=15.
		int iXPixeles=(int)(iDP*metrics.density+0.5);
		return iXPixeles;
	}

	public void MostrarToast(final String sMensajeNuevo) {
		// Posting to the main looper lets worker threads call this method.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast toast1=Toast.makeText(ActMostrarImagenAmpliada.this, sMensajeNuevo, Toast.LENGTH_LONG);
				toast1.setGravity(Gravity.CENTER,0,0);
				toast1.show();
			}
		});
	}

	public void MostrarToastCorto(final String sMensajeNuevo) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast toast1=Toast.makeText(ActMostrarImagenAmpliada.this, sMensajeNuevo, Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER,0,0);
				toast1.show();
			}
		});
	}

	public void MessageBox(String strMensaje) {
		android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this);
		builder.setMessage(strMensaje);
		// The OK button only closes the dialog.
		builder.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) { }
		});    
		Dialog d=builder.create();
		d.show();
	}

}
