/*
 * Static helpers for the tracker app: decoding and saving bitmaps, copying and deleting files and
 * folders, formatting 14-digit yyyyMMddkkmmss local timestamps, screen and rotation queries, alarm
 * scheduling for location fixes, and network, battery and power-saver probes. Methods that can
 * fail usually return false, null, "" or 0 and leave a readable message in the shared static
 * sError, so callers test the return value first and read sError only after a failure. The alarm
 * helpers come in set and cancel pairs that must build the same Intent target and request code,
 * because AlarmManager.cancel only removes an alarm whose PendingIntent matches. Touch locking
 * records its start time in lTouchableBloqueadoDesde.
 */
package ixvalio.gps.tracker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Property;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Holds only static members; sError and lTouchableBloqueadoDesde are process-wide, so whichever
 * call runs last sets their value.
 */
public class clsGlobal {
	/**
	 * Last error message written by the helpers that fail; a success does not clear it (only
	 * RenombrarFichero resets it to ""), so it can still hold the text of an earlier failure.
	 */
	public static String sError;
	/**
	 * Result codes of ObtenerLocationProviders: NO_PERMISSION is returned before any provider is
	 * checked, and NONE means the GPS and network providers are both off or could not be read.
	 */
	public static final int iLocationProvider_NONE = 0, iLocationProvider_GPS_NET = 1, iLocationProvider_ONLY_GPS = 2, iLocationProvider_ONLY_NET = 3, iLocationProvider_NO_PERMISSION = 4;
	/**
	 * Millisecond timestamp of the last BloquearTouchable call, or 0 while touches are allowed.
	 */
	public static long lTouchableBloqueadoDesde = 0;

	// Static methods (solo hay métodos static):
	

	public static void Sleep(long lMilisegundos)
	{
		try {
			// Thread.sleep clears the thread's interrupted status when it throws, and the empty
			// catch drops the exception, so the caller cannot tell that the wait was cut short.
			Thread.sleep(lMilisegundos);
		} catch (InterruptedException e) {}
	}

	/**
	 * Maps a server error whose first three characters are a numeric code to a localized message.
	 * "003" keeps the text after the code and puts the localized SQL error label in front, so
	 * "003duplicate key" becomes label + " duplicate key". The other listed codes replace the
	 * whole string, and an unlisted prefix returns the input unchanged. sError must not be null,
	 * because startsWith would throw.
	 */
	public static String ObtenerError(Context Contexto, String sError) {
		// Los errores comienzan por 3 digitos que indican el tipo de errores.
		if(sError.startsWith("003")) sError = Contexto.getString(R.string.Err_ErrorSQL) + " " + sError.substring(3);
		else if(sError.startsWith("040")) sError = Contexto.getString(R.string.sError_CirculoYaExiste);
		else if(sError.startsWith("041")) sError = Contexto.getString(R.string.sError_DispositivoNoExiste);
		else if(sError.startsWith("042")) sError = Contexto.getString(R.string.sError_CirculoNoExiste);
		else if(sError.startsWith("043")) sError = Contexto.getString(R.string.sError_PasswordDeCirculoIncorrecta);
		else if(sError.startsWith("044")) sError = Contexto.getString(R.string.sError_DispositivoNoPropietarioDeCirculo);
		else if(sError.startsWith("045")) sError = Contexto.getString(R.string.sError_DispositivoNoPerteneceACirculo);
		else if(sError.startsWith("046")) sError = Contexto.getString(R.string.sOK_LasKeywordCoinciden);
		else if(sError.startsWith("047")) sError = Contexto.getString(R.string.sError_NoHayImagenParaEsteCirculo);
		else if(sError.startsWith("048")) sError = Contexto.getString(R.string.sError_NoHayImagenParaEsteDispositivo);
		else if(sError.startsWith("049")) sError = Contexto.getString(R.string.sError_NoEsPosibleBajarLaImagenDeEsteDispositivo);
		else if(sError.startsWith("050")) sError = Contexto.getString(R.string.sError_NoCambiaAlias);
		else if(sError.startsWith("051")) sError = Contexto.getString(R.string.sError_DispositivoControladoNoExiste);
		else if(sError.startsWith("052")) sError = Contexto.getString(R.string.sError_EsteDispositivoNoPuedeSerControlado);
		else if(sError.startsWith("053")) sError = Contexto.getString(R.string.sError_DispositivoSinRegistroEnGcm);
		else if(sError.startsWith("055")) sError = Contexto.getString(R.string.sError_DispositivoEsPropietarioDeCirculo);
		else if(sError.startsWith("056")) sError = Contexto.getString(R.string.sError_NombreYaEnUso);
		else if(sError.startsWith("057")) sError = Contexto.getString(R.string.sError_DispositivoYaRegistrado);
		else if(sError.startsWith("060")) sError = Contexto.getString(R.string.sError_VersionDemasiadoAntigua);
		else if(sError.startsWith("061")) sError = Contexto.getString(R.string.sError_VersionAntigua);
		else if(sError.startsWith("065")) sError = Contexto.getString(R.string.sError_DispositivoNoPermiteCambiarFoto);
		else if(sError.startsWith("066")) sError = Contexto.getString(R.string.sError_PasswordDemasiadoCorta);
		else if(sError.startsWith("070")) sError = Contexto.getString(R.string.sError_DispositivoSaturando);

		return sError;
	}

	public static Bitmap DecodificarFichero(String sFichero)
	// Decodifica un bitmap de un fichero
	{
		Bitmap bmp = null;

		try {
			// decodeFile returns null without throwing when the file is missing or is not an
			// image, so a null result does not always come with a new sError; only an
			// OutOfMemoryError or another exception updates it.
			bmp = BitmapFactory.decodeFile(sFichero);
		} catch(OutOfMemoryError err) {
			clsGlobal.sError = "BitmapFactory.decodeFile() OutOfMemoryError exception";
		} catch (Exception ex) {
			clsGlobal.sError = "BitmapFactory.decodeFile():\n" + ex.toString();
		}

		return bmp;
	}

	public static Bitmap DecodificarFichero(String sFichero, int iAncho, int iAlto)
	// Decodifica el fichero reduciendolo segun el ancho y alto deseados
	{
		Bitmap bmp = null;

		// Primero se comprueba el tamaño real del bitmap:
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Solo se leen las dimensiones, sin cargar el bitmap en memoria
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns null and only fills outWidth and
		// outHeight, so bmp is overwritten below. If decoding fails, outWidth is -1, and
		// calculateInSampleSize then yields 1.
		bmp = BitmapFactory.decodeFile(sFichero, options);

		// Ahora se define el sampleSize adecuado para el tamaño deseado:
		options.inSampleSize = calculateInSampleSize(options, iAncho, iAlto);
		// Must be reset before the second decode, otherwise that decode would again return only
		// the bounds and no pixels.
		options.inJustDecodeBounds = false;


		try {
			// Runs only after the bounds pass and the sample size are set. An OutOfMemoryError is
			// caught here, so the method returns null with sError set.
			bmp = BitmapFactory.decodeFile(sFichero, options);
		} catch(OutOfMemoryError err) {
			clsGlobal.sError = "BitmapFactory.decodeFile() OutOfMemoryError exception";
		} catch (Exception ex) {
			clsGlobal.sError = "BitmapFactory.decodeFile():\n" + ex.toString();
		}

		return bmp;
	}

	public static Bitmap DecodificarFicheroConTamañoYDensidad(String sFichero, int iAncho, int iAlto,
															  int iDensidadDeImagen)
	// Decodifica el fichero reduciendolo segun el ancho y alto deseados, con la densidad de imagen indicada
	{
		Bitmap bmp = null;

		// Primero se comprueba el tamaño real del bitmap:
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Solo se leen las dimensiones, sin cargar el bitmap en memoria
		options.inJustDecodeBounds = true;
		// Bounds pass without any density set, so the sample size below is computed from the raw
		// pixel size of the file.
		bmp = BitmapFactory.decodeFile(sFichero, options);

		// Ahora se define el sampleSize adecuado para el tamaño deseado:
		options.inSampleSize = calculateInSampleSize(options, iAncho, iAlto);
		// inDensity records iDensidadDeImagen as the decoded bitmap's density, which Android uses
		// when it scales the bitmap for drawing; it does not change the sample size chosen above.
		options.inDensity = iDensidadDeImagen;
		options.inJustDecodeBounds = false;


		try {
			bmp = BitmapFactory.decodeFile(sFichero, options);
		} catch(OutOfMemoryError err) {
			clsGlobal.sError = "BitmapFactory.decodeFile() OutOfMemoryError exception";
		} catch (Exception ex) {
			clsGlobal.sError = "BitmapFactory.decodeFile():\n" + ex.toString();
		}

		return bmp;
	}

	public static Bitmap DecodificarRecurso(Context Contexto, int iDrawableResource, int iAncho, int iAlto)
	// Decodifica el recurso reduciendolo segun el ancho y alto deseados
	{
		Bitmap bmp = null;

		// Primero se comprueba el tamaño real del bitmap:
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Solo se leen las dimensiones, sin cargar el bitmap en memoria
		options.inJustDecodeBounds = true;
		// Same two-pass pattern as the file variants, reading the drawable resource once for its
		// bounds and once for its pixels.
		bmp = BitmapFactory.decodeResource(Contexto.getResources(), iDrawableResource, options);

		// Ahora se define el sampleSize adecuado para el tamaño deseado:
		options.inSampleSize = calculateInSampleSize(options, iAncho, iAlto);
		options.inJustDecodeBounds = false;


		try {
			// Unlike the file variants, the OutOfMemoryError message here also includes
			// err.toString().
			bmp = BitmapFactory.decodeResource(Contexto.getResources(), iDrawableResource, options);
		} catch(OutOfMemoryError err) {
			clsGlobal.sError = "BitmapFactory.decodeResource() OutOfMemoryError exception:\n" + err.toString();
		} catch (Exception ex) {
			clsGlobal.sError = "BitmapFactory.decodeResource():\n" + ex.toString();
		}

		return bmp;
	}

	public static Bitmap DecodificarFicheroCropping_NoFunciona(String sFichero, int iAncho, int iAlto)
	// No funciona: siempre devuelve null
	{
		return null;
	}

	public static Bitmap DecodificarFichero(String sFichero, int iAncho, int iAlto, int iDensidadPantalla)
	// Decodifica el fichero reduciendolo segun el ancho y alto deseados, para la densidad de pantalla indicada
	{
		Bitmap bmp = null;

		// Primero se comprueba el tamaño real del bitmap:
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Solo se leen las dimensiones, sin cargar el bitmap en memoria
		options.inJustDecodeBounds = true;
		// The density fields are set before the bounds pass and stay set for the second decode, so
		// both passes treat the source as medium density and the target as iDensidadPantalla.
		options.inScreenDensity = iDensidadPantalla;
		options.inTargetDensity = iDensidadPantalla;
		options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
		bmp = BitmapFactory.decodeFile(sFichero, options);

		// Ahora se define el sampleSize adecuado para el tamaño deseado:
		options.inSampleSize = calculateInSampleSize(options, iAncho, iAlto);
		options.inJustDecodeBounds = false;

		try {
			bmp = BitmapFactory.decodeFile(sFichero, options);
		} catch(OutOfMemoryError err) {
			clsGlobal.sError = "BitmapFactory.decodeFile() OutOfMemoryError exception";
		} catch (Exception ex) {
			clsGlobal.sError = "BitmapFactory.decodeFile():\n" + ex.toString();
		}

		return bmp;
	}

	/**
	 * Needs options filled by an inJustDecodeBounds pass. Example: a 4000x3000 image asked for at
	 * 1000x1000 gives heightRatio round(3.0)=3 and widthRatio round(4.0)=4, and the smaller value,
	 * 3, is used so the more constrained side stays close to the request. BitmapFactory rounds a
	 * sample size that is not a power of two down to one when decoding.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int iAnchoRequerido, int iAltoRequerido)
	// Obtiene el factor de reduccion de un bitmap segun el tamaño requerido. Si el bitmap es inferior a los
	// valores requeridos, pondra 1.
	{
		// Raw height and width of image
		final int iAltoReal = options.outHeight;
		final int iAnchoReal = options.outWidth;
		int inSampleSize = 1;

		// Downsampling happens only when at least one side exceeds its limit. For example,
		// 1200x800 asked for at 1000x1000 gives width ratio round(1.2)=1 and height ratio
		// round(0.8)=1, so the result is still 1.
		if (iAltoReal > iAltoRequerido || iAnchoReal > iAnchoRequerido) {

			// Calculate ratios of requested height and width to the raw height and width
			final int heightRatio = Math.round((float) iAltoReal / (float) iAltoRequerido);
			final int widthRatio = Math.round((float) iAnchoReal / (float) iAnchoRequerido);

			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size with rounded corners and a coloured outline;
	 * the source bitmap is only read. cornerDips and borderDips are density-independent units
	 * converted to whole pixels by truncation, so 4 dp at density 2.625 is 10.5 and becomes 10 px.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerDips, int borderDips, Context context) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				borderDips,
				context.getResources().getDisplayMetrics());
		final int cornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				cornerDips,
				context.getResources().getDisplayMetrics());
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		// prepare canvas for transfer
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		// Clears the new canvas to fully transparent, so pixels outside the rounded rectangle stay
		// see-through after masking.
		canvas.drawARGB(0, 0, 0, 0);
		// Draws an opaque white rounded rectangle that serves as the mask for the next step; only
		// its alpha matters.
		canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

		// draw bitmap
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		// draw border
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth((float) borderSizePx);
		canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint);

		return output;
	}

	/**
	 * Creates sPath if needed, then writes bmp as PNG to sPath + "/" + sFichero, replacing any
	 * file with that name. It returns false with sError set when the folder cannot be made or the
	 * write throws.
	 */
	public static boolean SalvarBitmap(Context Contexto, String sPath, String sFichero, Bitmap bmp)
	{
		boolean rc = false;
		// The folder is created first so the error message can name the folder, instead of a
		// generic exception coming from the stream.
		if(CrearDirectorio(sPath) == false)
		{
			sError = String.format(Contexto.getString(R.string.Global_ErrorCreandoCarpetas), sPath);
		}
		else
		{
			// Open the output stream only if we make it this far, to check better
			// the errors.
			try
			{
				FileOutputStream out = new FileOutputStream(sPath + "/" + sFichero);

				// bmp is your Bitmap instance
				// PNG is a lossless format, the compression factor (100) is ignored
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				rc = true;
			}
			catch(Exception ex)
			{
				sError = ex.toString();
			}
		}

		return (rc);
	}

	/**
	 * JPEG version of SalvarBitmap. iCompresion is passed as the JPEG quality on the 0 to 100
	 * scale, where a higher value means less compression and a larger file. A value outside that
	 * range makes compress throw, and the catch turns that into false.
	 */
	public static boolean SalvarBitmapJPG(Context Contexto, String sPath, String sFichero, Bitmap bmp, int iCompresion)
	{
		boolean rc = false;
		if(CrearDirectorio(sPath) == false)
		{
			sError = String.format(Contexto.getString(R.string.Global_ErrorCreandoCarpetas), sPath);
		}
		else
		{
			// Open the output stream only if we make it this far, to check better
			// the errors.
			try
			{
				FileOutputStream out = new FileOutputStream(sPath + "/" + sFichero);

				/** Write the compressed bitmap (using JPEG) to the output stream. */
				bmp.compress(Bitmap.CompressFormat.JPEG, iCompresion, out);
				out.close();
				rc = true;
			}
			catch(Exception ex)
			{
				sError = ex.toString();
			}
		}

		return (rc);
	}

	/**
	 * Writes to a full path without creating any folders, so the parent directory must already
	 * exist; otherwise FileOutputStream throws and the method returns false with sError set.
	 */
	public static boolean SalvarBitmapJPG(Context Contexto, String sPathCompleto, Bitmap bmp, int iCompresion)
	{
		boolean rc = false;

		try
		{
			FileOutputStream out = new FileOutputStream(sPathCompleto);

			// Write the compressed bitmap (using JPEG) to the output stream
			bmp.compress(Bitmap.CompressFormat.JPEG, iCompresion, out);
			out.close();
			rc = true;
		}
		catch(Exception ex)
		{
			sError = ex.toString();
		}

		return (rc);
	}

	public static boolean CrearDirectorio(String path)
	{
		File file = new File(path);
		// Returns true as soon as the path exists. Otherwise mkdirs also creates every missing
		// parent and returns false if any level cannot be made.
		return file.exists() || file.mkdirs();
	}

	/**
	 * Removes a folder and the files directly in it; returns true when the path does not exist and
	 * false when it is a plain file. Subfolders are not emptied, so a folder holding a non-empty
	 * subfolder stays, and the final delete returns false.
	 */
	public static boolean EliminarDirectorio(String path)
	{
		File file = new File(path);

		if (!file.exists()) return(true);
		if (!file.isDirectory()) return (false);

		String[] children = file.list();
		if(children != null)
		{
			for (int i=0; i<children.length; i++)
			{
				// The result of each child's delete is ignored; a child that remains makes the
				// folder delete below fail.
				new File(file, children[i]).delete();
			}
		}
		return file.delete();
	}

	/**
	 * Replaces sDirectorioDestino with a copy of the files directly inside sDirectorioOrigen, one
	 * level deep. new File("", path) resolves both paths from the filesystem root, so absolute
	 * paths are expected. Returns true only if the destination exists afterwards and every child
	 * was copied.
	 */
	public static boolean CopiarDirectorio(String sDirectorioOrigen, String sDirectorioDestino)
	{
		boolean bResultado = false;
		boolean rc;

		File fileOrigen = new File("", sDirectorioOrigen);
		File fileDestino = new File("", sDirectorioDestino);

		// Check if the directory to be copied exists:
		rc = true;
		if(fileOrigen.exists() == false)
		{
			clsGlobal.sError = "Source folder doesn't exist";
		}
		else if(fileOrigen.isDirectory() == false)
		{
			clsGlobal.sError = "Source is not a folder";
		}
		else
		{
			// The old destination is cleared first so that files no longer in the source do not
			// survive; only its direct files are removed, as in EliminarDirectorio.
			if(fileDestino.exists()) clsGlobal.EliminarDirectorio(sDirectorioDestino);

			// Check if the destination exists. If it doesn't, create it
			if(fileDestino.exists() == false)
			{
				if(fileDestino.mkdirs() == false)
				{
					clsGlobal.sError = "Destination directory does not exist and cannot be created";
					rc = false;
				}
			}

			if(rc)
			{
				// Get the elements of the origin directory and copy them one by one
				String [] children = fileOrigen.list();
				for (int i=0; i<children.length; i++)
				{
					String sFicheroOrigen = sDirectorioOrigen + "/" + children[i];
					String sFicheroDestino = sDirectorioDestino + "/" + children[i];
					// The non-short-circuit & keeps copying the remaining children after a failure
					// while still ending with false. A child that is itself a folder cannot be
					// opened as a stream, so CopiarFichero returns false for it.
					rc = rc & clsGlobal.CopiarFichero(sFicheroOrigen, sFicheroDestino);
				}
				bResultado = rc;
			}
		}
		return bResultado;
	}

	/**
	 * Returns true when nothing exists at path, false without deleting anything when it is a
	 * directory, and otherwise the result of File.delete.
	 */
	public static boolean EliminarFichero(String path)
	{
		File file = new File(path);
        if(file.exists()==false) return(true);
		return file.isDirectory() ? false : file.delete();
	}

	/**
	 * Renames or moves sOrigen to sDestino without overwriting: an existing destination makes the
	 * call fail with sError set.
	 */
	public static boolean RenombrarFichero(String sOrigen, String sDestino)
	{
		boolean  bResultado  = false;

		// Cleared first, so a false result with an empty sError means renameTo itself refused, for
		// example when moving across filesystems.
		clsGlobal.sError = "";

		// Check if the file to be renamed exists:
		File fOrigen  = new File(sOrigen);
		File fDestino = new File(sDestino);

		if(fOrigen.exists() == false)
		{
			clsGlobal.sError = "Source file '" + sOrigen +
					"' doesn't exist when renaming it";
		}
		else if(fDestino.exists())
		{
			clsGlobal.sError = "Destination file '" + sDestino +
					"' already existed when renaming another";
		}
		else
		{
			bResultado = fOrigen.renameTo(fDestino);
		}

		return(bResultado);
	}

	/**
	 * Copies one file, creating the destination's parent folders and replacing an existing
	 * destination. Paths are resolved from the root, as in CopiarDirectorio. Returns true only
	 * when the number of bytes written equals the source size.
	 */
	public static boolean CopiarFichero(String sOrigen, String sDestino)
	{
		boolean bResultado = false;

		// Check if the file to be copied exists:
		File fileOrigen = new File("", sOrigen);
		File fileDestino = new File("", sDestino);
		if(fileOrigen.exists() == false)
		{
			clsGlobal.sError = "Source file '" + sOrigen +
					"' doesn't exist";
			bResultado = false;
		}
		else
		{
			// Check if the destination exists. If it doesn't, create it
			File fileDestinoPadre = new File(fileDestino.getParent());
			if(fileDestinoPadre.exists() == false)
			{
				if(fileDestinoPadre.mkdirs() == false)
				{
					clsGlobal.sError = "Destination directory does not exist and cannot be created";
					bResultado = false;
				}
			}

			// bResultado is still false here on every path, so this branch runs only when the
			// parent folder exists, either from before or because it was just created.
			if(bResultado || fileDestinoPadre.exists())
			{
				// Delete the destination file
				if(fileDestino.exists()) fileDestino.delete();

				long rc;
				// Both channels (and their streams) are closed on every path, a short copy or an
				// exception too.
				try (FileChannel channelOrigen = new FileInputStream(fileOrigen).getChannel();
					FileChannel channelDestino = new FileOutputStream(fileDestino).getChannel())
				{
					// Copy the file
					rc = channelDestino.transferFrom(channelOrigen, 0, channelOrigen.size());
					// transferFrom can move fewer bytes than requested in one call, so the count
					// is compared with the source size. A short copy returns false and leaves a
					// partial file; for example, 8192 of 10000 bytes reports "Only 8192 bytes (of
					// 10000)".
					if(rc !=  channelOrigen.size())
					{
						clsGlobal.sError = "Copy failed. Only " + rc + " bytes (of " +
								channelOrigen.size() + ") where copied";
						bResultado = false;
					}
					else
					{
						channelOrigen.close();
						channelDestino.close();
						bResultado = true;
					}
				}
				catch (Exception ex)
				{
					clsGlobal.sError = ex.toString();
					bResultado = false;
				}
			}
		}
		return bResultado;
	}

	/**
	 * Also returns true for directories.
	 */
	public static boolean ExisteFichero(String s)
	{
		File file = new File(s);
		return file.exists();
	}

	/**
	 * Current local time as kk:mm:ss, formatted by android.text.format.DateFormat in the default
	 * time zone.
	 */
	public static String ObtenerHora()
	{
		// Get the current data time
		Calendar calAux = Calendar.getInstance();
		calAux.setTimeInMillis(System.currentTimeMillis());
		Date dAux = calAux.getTime();

		// Format time
		CharSequence sCsHora  = DateFormat.format("kk:mm:ss",   dAux);
		String sHora = sCsHora.toString();
		return(sHora);
	}

	/**
	 * Locale.US fixes the number formatting, so the text does not depend on the device language;
	 * HH is the 0 to 23 hour.
	 */
	public static String ObtenerHoraYMilisegundos() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
		String sHora = simpleDateFormat.format(new Date());
		return sHora;
	}

	/**
	 * Same layout as ObtenerHora(), but for the given epoch-millisecond instant.
	 */
	public static String ObtenerHora(long lMilisegundos)
	{
		// Get the given data time
		Calendar calAux = Calendar.getInstance();
		calAux.setTimeInMillis(lMilisegundos);
		Date dAux = calAux.getTime();

		// Format time
		CharSequence sCsHora  = DateFormat.format("kk:mm:ss",   dAux);
		String sHora = sCsHora.toString();
		return(sHora);
	}

	/**
	 * Day, month and year followed by the time, in the default time zone.
	 */
	public static String ObtenerDiaHora(long lMilisegundos)
	{
		// Get the given data time
		Calendar calAux = Calendar.getInstance();
		calAux.setTimeInMillis(lMilisegundos);
		Date dAux = calAux.getTime();

		// Format time
		CharSequence sCs  = DateFormat.format("dd/MM/yyyy kk:mm:ss",   dAux);
		String sDiaHora = sCs.toString();
		return(sDiaHora);
	}

	/**
	 * Current time in the same 14-character layout that ObtenerFechaHoraUniversal turns into a
	 * number.
	 */
	public static String ObtenerAnoMesDiaHoraMinutoSegundo()
	{
		// Get the current data time
		Calendar calAux = Calendar.getInstance();
		calAux.setTimeInMillis(System.currentTimeMillis());
		Date dAux = calAux.getTime();

		// Format time
		CharSequence sCs  = DateFormat.format("yyyyMMddkkmmss",   dAux);
		String sDiaHora = sCs.toString();
		return(sDiaHora);
	}

	/**
	 * Compares calendar days by their yyyyMMdd text in the default time zone, so any two instants
	 * on the same local date match, whatever their hour.
	 */
	public static boolean EsHoy(Date oDate)
	{
		CharSequence sCsDia  = DateFormat.format("yyyyMMdd",   oDate);
		String sDia = sCsDia.toString();

		Date oDate1 = new Date(System.currentTimeMillis());
		CharSequence sCsHoy = DateFormat.format("yyyyMMdd",   oDate1);
		String sHoy = sCsHoy.toString();

		return(sDia.equals(sHoy));
	}

	public static boolean EsAyer(Date oDate)
	{
		CharSequence sCsDia  = DateFormat.format("yyyyMMdd",   oDate);
		String sDia = sCsDia.toString();

		// Yesterday is found by subtracting 86 400 000 ms (24 hours) from now and taking that
		// instant's local date.
		Date oDate1 = new Date(System.currentTimeMillis()-86400000L);
		CharSequence sCsAyer = DateFormat.format("yyyyMMdd",   oDate1);
		String sAyer = sCsAyer.toString();

		return(sDia.equals(sAyer));
	}

	/**
	 * Width in pixels of the default display. From API 13, getSize reports the area available to
	 * apps, which can leave out system bars; older versions use getWidth.
	 */
	@SuppressLint("NewApi")
	public static int ObtenerAnchoDePantalla(WindowManager oWindowManager)
	{
		Display display = oWindowManager.getDefaultDisplay();
		int anchoDePantalla;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			display.getSize(size);
			anchoDePantalla = size.x;
		}
		else
		{
			anchoDePantalla = display.getWidth();  // deprecated
		}
        return(anchoDePantalla);
	}

	/**
	 * Same as the WindowManager overload, which it repeats after looking the WindowManager up from
	 * the Context.
	 */
	@SuppressLint("NewApi")
	public static int ObtenerAnchoDePantalla(Context Contexto)
	{
		WindowManager oWindowManager = (WindowManager) Contexto.getSystemService(Context.WINDOW_SERVICE);
		Display display = oWindowManager.getDefaultDisplay();
		int anchoDePantalla;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			display.getSize(size);
			anchoDePantalla = size.x;
		}
		else
		{
			anchoDePantalla = display.getWidth();  // deprecated
		}
		return(anchoDePantalla);
	}


	/**
	 * Height counterpart of ObtenerAnchoDePantalla, with the same version split.
	 */
	@SuppressLint("NewApi")
	public static int ObtenerAltoDePantalla(Context Contexto)
	{
		WindowManager oWindowManager = (WindowManager) Contexto.getSystemService(Context.WINDOW_SERVICE);
		Display display = oWindowManager.getDefaultDisplay();

		int altoDePantalla;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			display.getSize(size);
			altoDePantalla = size.y;
		}
		else
		{
			altoDePantalla = display.getHeight();  // deprecated
		}

		return(altoDePantalla);
	}


	/**
	 * WindowManager overload of ObtenerAltoDePantalla(Context).
	 */
	@SuppressLint("NewApi")
	public static int ObtenerAltoDePantalla(WindowManager oWindowManager)
	{
		Display display = oWindowManager.getDefaultDisplay();
		int altoDePantalla;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point size = new Point();
			display.getSize(size);
			altoDePantalla = size.y;
		}
		else
		{
			altoDePantalla = display.getHeight();  // deprecated
		}
		return(altoDePantalla);
	}

	/**
	 * Walks vg depth-first and sets each text view's size to iTamano in scaled pixels, the unit
	 * setTextSize uses when none is given. Views that are neither groups nor text views are left
	 * alone.
	 */
	static void AsignarTamanoDeTexto(ViewGroup vg, int iTamano)
	{
		for (int i = 0; i < vg.getChildCount(); i++)
		{
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup)
			{
				AsignarTamanoDeTexto((ViewGroup) v, iTamano);
			}
			else if (v instanceof TextView)
			{
				((TextView) v).setTextSize(iTamano);
			}
            else if (v instanceof EditText)
            {
                ((EditText) v).setTextSize(iTamano);
            }
            else if (v instanceof Button)
            {
                ((Button) v).setTextSize(iTamano);
            }
		}
	}


	/**
	 * For a BitmapDrawable, the bitmap it already wraps is returned, so the caller shares it with
	 * the drawable. Any other drawable is drawn at its intrinsic size into a new ARGB_8888 bitmap;
	 * a drawable that reports no intrinsic size (-1) makes createBitmap throw.
	 */
	public static Bitmap ConvertirDrawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable)
		{
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		}
		else
		{
			bitmap = Bitmap.createBitmap(drawable
					.getIntrinsicWidth(), drawable
					.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);

		}
        return (bitmap);
    }

	/**
	 * Switches the window between full screen and showing the status bar. Each branch clears one
	 * of the two opposing flags before adding the other, so they are never set together.
	 */
	static void OcultarBarraDeNotificaciones(Activity oActivity, boolean bOcultar)
	{
		if(bOcultar)
		{
			oActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			oActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			oActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			oActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	/**
	 * Locks the activity to the orientation it shows now. The rotation alone does not say whether
	 * the screen is portrait or landscape, because devices differ in their natural orientation, so
	 * each case also compares width and height. Example: ROTATION_90 with an 800x1280 display is
	 * taller than wide, so REVERSE_PORTRAIT is requested; with 1280x800 it is LANDSCAPE.
	 */
	@SuppressLint("NewApi")
	public static void BloquearRotacion(Activity oActivity)
	{
		if(oActivity == null) return;
		Display display = oActivity.getWindowManager().getDefaultDisplay();
		if(display == null) return;

		int iRotacion = display.getRotation();
		int iAlto;
		int iAncho;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			iAlto = display.getHeight();
			iAncho = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			iAlto = size.y;
			iAncho = size.x;
		}
		switch (iRotacion)
		{
			case Surface.ROTATION_90:
				if (iAncho > iAlto) {
					oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				break;
			case Surface.ROTATION_180:
				if (iAlto > iAncho) {
					oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				break;
			case Surface.ROTATION_270:
				if (iAncho > iAlto) {
					oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			// Covers ROTATION_0.
			default:
				// Assume that no rotation
				if (iAlto > iAncho) {
					oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
		}
	}


	/**
	 * SCREEN_ORIENTATION_UNSPECIFIED hands orientation back to the system, undoing
	 * BloquearRotacion.
	 */
	public static void PermitirRotacion(Activity oActivity)
	{
		if(oActivity == null) return;

		oActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

    /**
     * With WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE set, the window ignores all
     * touches until PermitirTouchable clears it. The lock time is kept in
     * lTouchableBloqueadoDesde, and 0 means not locked.
     */
    public static void BloquearTouchable(Activity oActivity)
    {
        if(oActivity == null) return;

        // setFlags with the flag as its own mask turns on only FLAG_NOT_TOUCHABLE and leaves the
        // other window flags unchanged.
        oActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // Log the time in which we locked the touch:
        lTouchableBloqueadoDesde = System.currentTimeMillis();
    }


    public static void PermitirTouchable(Activity oActivity)
    {
        if(oActivity == null) return;

        oActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Resetting to 0 marks touches as allowed again for code that reads
        // lTouchableBloqueadoDesde.
        lTouchableBloqueadoDesde = 0;
    }

    @SuppressLint("NewApi")
    public static boolean HayBotonMenuFisico(Context Contexto)
	{
		boolean rc;
		// API 10 and below always report a menu key, API 11 to 13 report none, and API 14 and up
		// ask ViewConfiguration.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			rc = true;
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) // Ice Cream Sandwich "4.0.x" (14 o 15)
		{
			rc = ViewConfiguration.get(Contexto).hasPermanentMenuKey();
		}
		else
		{
			rc = false;
		}

		return rc;
	}


	public static int ObtenerLadoMasLargoDeLaPantalla(Activity oActivity)
	{
		int rc;

		DisplayMetrics oDisplayMetrics = new DisplayMetrics();
		oActivity.getWindowManager().getDefaultDisplay().getMetrics(oDisplayMetrics);

		// The larger of the two sides, so the result is the same in both orientations; a 1080x2280
		// screen gives 2280 either way.
		rc = oDisplayMetrics.widthPixels>oDisplayMetrics.heightPixels ? oDisplayMetrics.widthPixels : oDisplayMetrics.heightPixels;

		return rc;
	}


	/**
	 * Returns the density bucket in dots per inch, such as 160 for DENSITY_MEDIUM.
	 */
	public static int ObtenerDensidadDeLaPantalla(Activity oActivity)
	{
		int rc;

		DisplayMetrics oDisplayMetrics = new DisplayMetrics();
		oActivity.getWindowManager().getDefaultDisplay().getMetrics(oDisplayMetrics);

		rc = oDisplayMetrics.densityDpi;

		return rc;
	}

	private static int ConvertirDPenPX(Context Contexto, int dp)
	{
		DisplayMetrics displayMetrics = Contexto.getResources().getDisplayMetrics();
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.625 gives
		// 26.25 + 0.5 = 26.75, which becomes 26.
		int px = (int)(dp * displayMetrics.density + 0.5);
		return px;
	}

	public static String ObtenerIMEI(Context Contexto)
	{
		TelephonyManager tm = (TelephonyManager) Contexto.getSystemService(Context.TELEPHONY_SERVICE);

		// getDeviceId throws SecurityException when the app lacks the permission it requires; a
		// null id becomes "".
		String sIMEI = tm.getDeviceId();
		if(sIMEI == null) sIMEI = "";

		return(sIMEI);
	}

	/**
	 * True only for text that Integer.parseInt accepts: an optional sign and decimal digits within
	 * int range. "+12" and "-7" pass; "3000000000", "1.5", "" and null fail, and null also raises
	 * NumberFormatException, which is caught below.
	 */
	public static boolean EsEntero(String s)
	{
		boolean bResultado = false;

		try
		{
			int iAux = Integer.parseInt(s);
			bResultado = true;
		}
		catch(NumberFormatException Ex)
		{
			bResultado = false;
		}

		return(bResultado);
	}

	public static String ObtenerDeviceId(Context oContext)
	{
		// A null id, or the value tested below, yields "", so callers must treat an empty id as
		// unusable.
		String sAndroidId = Settings.Secure.getString(oContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if(sAndroidId == null)
		{
			sAndroidId = "";
		}
		else if(sAndroidId.equals("9774d56d682e549c"))
		{
			// Valor de ANDROID_ID que se descarta
			sAndroidId = "";
		}

		return(sAndroidId);
	}

	public static boolean MostrarDialogoConInformacion(Context Contexto, String sTexto)
	{
		boolean bResultado;

		try
		{
			Intent intencion = new Intent(Contexto, ActMostrarInfo.class);
			// The text reaches ActMostrarInfo through its static fields, set before startActivity,
			// so a second call overwrites the text of the first.
			ActMostrarInfo.sTexto = sTexto;
			ActMostrarInfo.bMostrarBotonAceptar = true;
			intencion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed because we use a context for opening the activity
			Contexto.startActivity(intencion);
			bResultado = true;
		}
		catch(Exception ex)
		{
			sError = ex.toString();
			bResultado = false;
		}
		return(bResultado);
	}

	/**
	 * Same as the two-argument overload, but the caller chooses whether the accept button is
	 * shown.
	 */
	public static boolean MostrarDialogoConInformacion(Context Contexto, String sTexto, boolean bMostrarBotonAceptar)
	{
		boolean bResultado;

		try
		{
			Intent intencion = new Intent(Contexto, ActMostrarInfo.class);
			ActMostrarInfo.sTexto = sTexto;
			ActMostrarInfo.bMostrarBotonAceptar = bMostrarBotonAceptar;
			intencion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed because we use a context for opening the activity
			Contexto.startActivity(intencion);
			bResultado = true;
		}
		catch(Exception ex)
		{
			sError = ex.toString();
			bResultado = false;
		}
		return(bResultado);
	}

	public static String ObtenerCuentaPrincipalDelDispositivo(Context oContext)
	{
		String sPossibleEmail = "";

		final AccountManager mAm = AccountManager.get(oContext);
		String accountType = "com.google";
		// getAccountsByType returns an empty array rather than null when nothing matches, so the
		// length test covers the no-account case; which account comes first is decided by
		// AccountManager.
		Account[] accounts = mAm.getAccountsByType(accountType);
		Account account = (accounts.length > 0) ? (accounts[0]) : null;
		if (account != null) {
			sPossibleEmail = account.name;
		}

		return(sPossibleEmail);
	}


	/**
	 * A square display counts as portrait, because the test is a strict less-than.
	 */
	static boolean EstaElDispositivoEnApaisado(Context oContext)
	{
		// devolvemos true si esta en modo apaisado
		float height = oContext.getResources().getDisplayMetrics().heightPixels;
		float width =  oContext.getResources().getDisplayMetrics().widthPixels;
		return height < width;
	}


	/**
	 * Requires the active network to report isConnected, which is stricter than
	 * IsNetworkConnected, where any active network is enough.
	 */
	public static boolean EstaConectadoEnRed(Context Contexto)
	{
		ConnectivityManager oConnectivityManager = (ConnectivityManager) Contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo oNetworkInfo = oConnectivityManager.getActiveNetworkInfo();
		boolean bConectado = (oNetworkInfo != null) && oNetworkInfo.isConnected();

		return(bConectado);
	}



	/**
	 * Below API 17 the flag is read from Settings.System, and from 17 on from Settings.Global. A
	 * missing setting reads as 0, which gives false, and the initial true is overwritten on both
	 * paths.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("deprecation")
	public static boolean isAirplaneModeOn(Context context) {
		boolean bResultado = true;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			bResultado = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
		else
		{
			bResultado = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}

		return(bResultado);
	}

	/**
	 * Returns a value from iLimite1 inclusive to iLimite2 exclusive, so Random(5, 10) yields 5 to
	 * 9. iLimite2 must be greater than iLimite1, because nextInt throws IllegalArgumentException
	 * for a bound of 0 or less.
	 */
	static public int Random(int iLimite1, int iLimite2)
	{
		Random r = new Random();
		int i1 = r.nextInt(iLimite2 - iLimite1) + iLimite1;
		return(i1);
	}

	/**
	 * versionName of the running package, or "" with sError set if the package lookup fails.
	 */
	static public String ObtenerVersionApp(Context Contexto)
	{
		String sVer;

		try
		{
			PackageInfo pInfo = Contexto.getPackageManager().getPackageInfo(Contexto.getPackageName(), 0);
			sVer = pInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException Ex)
		{
			clsGlobal.sError = Ex.toString();
			sVer = "";
		}

		return(sVer);
	}

    /**
     * Turns an epoch-millisecond instant into a number whose digits read yyyyMMddkkmmss in the
     * default time zone; 14:36:07 on 11 January 2016 becomes 20160111143607. Milliseconds are
     * dropped, and Long.parseLong needs the formatted text to be all digits.
     */
    public static long ObtenerFechaHoraUniversal(long lMilisegundos)
    {
        String sFechaYHoraUniversal;
        Calendar calAux = Calendar.getInstance();
		calAux.setTimeInMillis(lMilisegundos);
        Date dAux = calAux.getTime();

        // Format date+time
        CharSequence sCsFechaYHoraUniversal  = DateFormat.format("yyyyMMddkkmmss",   dAux);
        sFechaYHoraUniversal = sCsFechaYHoraUniversal.toString();

        long lResultado = Long.parseLong(sFechaYHoraUniversal);
        return(lResultado);
    }


	/**
	 * Text form of the same 14 digits, without the parse to long.
	 */
	public static String sObtenerFechaHoraUniversal(long lMilisegundos)
	{
		String sFechaYHoraUniversal;
		Calendar calAux = Calendar.getInstance();
		calAux.setTimeInMillis(lMilisegundos);
		Date dAux = calAux.getTime();

		// Format date+time
		CharSequence sCsFechaYHoraUniversal  = DateFormat.format("yyyyMMddkkmmss",   dAux);
		sFechaYHoraUniversal = sCsFechaYHoraUniversal.toString();
		return(sFechaYHoraUniversal);
	}

	/**
	 * Local yyyyMMdd of the instant; the formatters below compare timestamps against this prefix
	 * to detect today and yesterday.
	 */
	public static String ObtenerFechaUniversal(long lMilisegundos)
	{
		String sFechaUniversal;
		Calendar calAux = Calendar.getInstance();
		calAux.setTimeInMillis(lMilisegundos);
		Date dAux = calAux.getTime();

		// Format date
		CharSequence sCsFechaUniversal  = DateFormat.format("yyyyMMdd",   dAux);
		sFechaUniversal = sCsFechaUniversal.toString();
		return(sFechaUniversal);
	}

	/**
	 * Inverse of ObtenerFechaHoraUniversal: rebuilds a local-time Calendar from the 14 digits and
	 * returns epoch milliseconds, or 0 when the number is not exactly 14 digits long. Calendar is
	 * lenient, so out-of-range fields roll over instead of failing; month 13 becomes January of
	 * the next year. set() leaves the millisecond field as getInstance filled it, so the result
	 * carries the current instant's milliseconds.
	 */
	public static long ConvertirFechaHoraUniversalEnMilisegundos(long lFechaHoraUniversal)
	{
		long lResultado = 0;
		String s = "" + lFechaHoraUniversal;
		if(s.length() != 14) return (lResultado);

		// Convertimos "20160111143607" en milisegundos
		Calendar cFecha;
		try
		{
			int iAno     = Integer.parseInt(s.substring(0, 4));
			// Calendar months count from 0, so "01" must become 0 for January.
			int iMes     = Integer.parseInt(s.substring(4, 6)) - 1;
			int iDia     = Integer.parseInt(s.substring(6, 8));
			int iHora    = Integer.parseInt(s.substring(8, 10));
			int iMinuto  = Integer.parseInt(s.substring(10, 12));
			int iSegundo = Integer.parseInt(s.substring(12, 14));
			cFecha = Calendar.getInstance();
			cFecha.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
		}
		catch(Exception ex)
		{
			return (lResultado);
		}

		lResultado = cFecha.getTimeInMillis();
		return (lResultado);
	}


	/**
	 * Gives only the time for today's local date, the localized word for yesterday plus the time
	 * for yesterday, and otherwise the weekday name plus the time, such as "Sunday, 7:42 AM", even
	 * for dates weeks old. Input that is not 14 digits, or a null Contexto, comes back as the
	 * plain digits.
	 */
	public static String FormatearFechaHoraUniversalCorta(Context Contexto, long lFechaHoraUniversal)
	// Entrada:  Fecha y hora en formato universal
	// Salida:   Fecha y hora en forma resumida (solo hora, "Ayer", "Domingo")
	{
		String s = "" + lFechaHoraUniversal;
		if(s.length() == 14 && Contexto != null)
		{
			// Convertimos "20160111143607" en milisegundos
			Calendar cFecha;
			try
			{
				int iAno     = Integer.parseInt(s.substring(0, 4));
				int iMes     = Integer.parseInt(s.substring(4, 6)) - 1;
				int iDia     = Integer.parseInt(s.substring(6, 8));
				int iHora    = Integer.parseInt(s.substring(8, 10));
				int iMinuto  = Integer.parseInt(s.substring(10, 12));
				int iSegundo = Integer.parseInt(s.substring(12, 14));
				cFecha = Calendar.getInstance();
				cFecha.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
			}
			catch(Exception ex)
			{
				return(s);
			}

			CharSequence sCs;
			String sHora;
			// Follows the user's 12 or 24-hour setting; h:mm aa gives text such as 7:42 AM.
			if(DateFormat.is24HourFormat(Contexto))
			{
				sCs  = DateFormat.format("kk:mm",   cFecha.getTime());
				sHora = sCs.toString();
			}
			else
			{
				sCs  = DateFormat.format("h:mm aa",   cFecha.getTime());
				sHora = sCs.toString();
			}

			// Si es hoy solo ponemos la hora
			String sHoy = ObtenerFechaUniversal(System.currentTimeMillis());

			// Today and yesterday are matched by comparing the first 8 digits with the yyyyMMdd of
			// now and of now minus 24 hours.
			if(s.startsWith(sHoy))
			{
				s = sHora;
			}
			else
			{
				// Si es ayer, ponemos "Ayer, 7:42 a.m."
				String sAyer = ObtenerFechaUniversal(System.currentTimeMillis()-24*60*60*1000);
				if(s.startsWith(sAyer))
				{
					// E.g. DateFormat.format("h:mm aa",   ...) ->  12:43 AM
					//      DateFormat.format("kk:mm",     ...) ->  00:43
					s = Contexto.getString(R.string.Ayer) + ", " + sHora;
				}
				else
				{
					// Si no, ponemos el dia en letra 'Sunday, 7:42 a.m.'
					SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
					s = dayFormat.format (cFecha.getTime ()) + ", " + sHora;
				}
			}
		}
		return(s);
	}

	/**
	 * Relative form for recent times: a difference of 0 to 1 minutes gives JustoAhora, 2 gives
	 * Ahora, 3 to 30 gives HaceXMinutos with the count, and older times fall back to time,
	 * yesterday or weekday as in the short format. Contexto must not be null here. A future
	 * timestamp gives a negative difference and so shows JustoAhora.
	 */
	public static String FormatearFechaHoraUniversalEnMinutos(Context Contexto, long lFechaHoraUniversal)
	// Entrada:  Fecha y hora en formato universal
	// Salida:   Tiempo transcurrido o fecha y hora en forma resumida (solo hora, "Ayer", "Domingo")
	{
		String s = "" + lFechaHoraUniversal;
		if(s.length() == 14)
		{
			// Convertimos "20160111143607" en milisegundos
			Calendar cFecha;
			try
			{
				int iAno     = Integer.parseInt(s.substring(0, 4));
				int iMes     = Integer.parseInt(s.substring(4, 6)) - 1;
				int iDia     = Integer.parseInt(s.substring(6, 8));
				int iHora    = Integer.parseInt(s.substring(8, 10));
				int iMinuto  = Integer.parseInt(s.substring(10, 12));
				int iSegundo = Integer.parseInt(s.substring(12, 14));
				cFecha = Calendar.getInstance();
				cFecha.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
			}
			catch(Exception ex)
			{
				return(s);
			}

			// Whole minutes by integer division: 179 seconds ago gives 2, shown as Ahora, and 30
			// minutes 59 seconds gives 30.
			long iMinutosDeDiferencia = ((System.currentTimeMillis()-cFecha.getTimeInMillis())/1000)/60;
			if(iMinutosDeDiferencia <= 1)
			{
				s = Contexto.getString(R.string.JustoAhora);
			}
			else if(iMinutosDeDiferencia <= 2)
			{
				s = Contexto.getString(R.string.Ahora);
			}
			else if(iMinutosDeDiferencia <= 30)
			{
				// The count is a long, so the HaceXMinutos resource must use an integer specifier
				// such as %d.
				s = String.format(Contexto.getString(R.string.HaceXMinutos), iMinutosDeDiferencia);
			}
			else
			{
				String sHora;
				CharSequence sCs;
				if(DateFormat.is24HourFormat(Contexto))
				{
					sCs  = DateFormat.format("kk:mm",   cFecha.getTime());
					sHora = sCs.toString();
				}
				else
				{
					sCs  = DateFormat.format("h:mm aa",   cFecha.getTime());
					sHora = sCs.toString();
				}

				// Si es hoy solo ponemos la hora
				String sHoy = ObtenerFechaUniversal(System.currentTimeMillis());

				if(s.startsWith(sHoy))
				{
					s = sHora;
				}
				else
				{
					// Si es ayer, ponemos "Ayer, 7:42 a.m."
					String sAyer = ObtenerFechaUniversal(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
					if(s.startsWith(sAyer))
					{
						// E.g. DateFormat.format("h:mm aa",   ...) ->  12:43 AM
						//      DateFormat.format("kk:mm",     ...) ->  00:43
						s = Contexto.getString(R.string.Ayer) + ", " + sHora;
					}
					else
					{
						// Si no, ponemos el dia en letra 'Sunday, 7:42 a.m.'
						SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
						s = dayFormat.format(cFecha.getTime()) + ", " + sHora;
					}
				}
			}
		}
		return(s);
	}


	/**
	 * Labels today and yesterday with their localized words plus the time, and any other date with
	 * the locale's short date plus the time. Input that is not 14 digits comes back unchanged, and
	 * Contexto must not be null.
	 */
	public static String FormatearFechaHoraUniversal(Context Contexto, long lFechaHoraUniversal)
	// Entrada:  Fecha y hora en formato universal
	// Salida:   Fecha y hora en formato Hoy/Ayer/fecha corta + hora
	{
		String s = "" + lFechaHoraUniversal;
		if(s.length() == 14)
		{
			// Convertimos "20160111143607" en milisegundos
			Calendar cFecha;
			try
			{
				int iAno     = Integer.parseInt(s.substring(0, 4));
				int iMes     = Integer.parseInt(s.substring(4, 6)) - 1;
				int iDia     = Integer.parseInt(s.substring(6, 8));
				int iHora    = Integer.parseInt(s.substring(8, 10));
				int iMinuto  = Integer.parseInt(s.substring(10, 12));
				int iSegundo = Integer.parseInt(s.substring(12, 14));
				cFecha = Calendar.getInstance();
				cFecha.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
			}
			catch(Exception ex)
			{
				return(s);
			}

			CharSequence sCs;
			String sHora;
			if(DateFormat.is24HourFormat(Contexto))
			{
				sCs  = DateFormat.format("kk:mm",   cFecha.getTime());
				sHora = sCs.toString();
			}
			else
			{
				sCs  = DateFormat.format("h:mm aa",   cFecha.getTime());
				sHora = sCs.toString();
			}

			// Si es hoy ponemos "Hoy, 7:42 a.m."
			String sHoy = ObtenerFechaUniversal(System.currentTimeMillis());

			if(s.startsWith(sHoy))
			{
				s = Contexto.getString(R.string.Hoy) + ", " + sHora;
			}
			else
			{
				// Si es ayer, ponemos "Ayer, 7:42 a.m."
				String sAyer = ObtenerFechaUniversal(System.currentTimeMillis()-24*60*60*1000);
				if(s.startsWith(sAyer))
				{
					// E.g. DateFormat.format("h:mm aa",   ...) ->  12:43 AM
					//      DateFormat.format("kk:mm",     ...) ->  00:43
					s = Contexto.getString(R.string.Ayer) + ", " + sHora;
				}
				else
				{
					// The short date follows the locale of the app's resource configuration, while
					// the weekday and time use the defaults.
					Locale locale = Contexto.getResources().getConfiguration().locale;
					java.text.DateFormat oDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale);
					String sDate = oDateFormat.format(cFecha.getTime());
					s = sDate + ", " + sHora;
				}
			}
		}
		return(s);
	}

	public static int MetrosPorSegundoAKilometrosPorHora(float fMetrosPorSegundo)
	{
		float speedInKilometersPerHour = fMetrosPorSegundo * 3.6F;
		// Multiplying by 3.6 converts m/s to km/h, and the cast truncates: 2.9 m/s gives 10.44,
		// which becomes 10.
		return((int)speedInKilometersPerHour);  // Forzamos 0 km/h si velocidades inferiores a 1
	}

	/** Rounded, so that a radius in metres comes back the same from its yards. */
	public static int MetrosAYardas(int iMetros)
	{
		// 100 m / 0.9144 = 109.36, which rounds to 109 yd, and YardasAMetros(109) = 99.67, which
		// rounds back to 100 m.
		return Math.round(iMetros / 0.9144F);
	}

	public static int YardasAMetros(int iYardas)
	{
		return Math.round(iYardas * 0.9144F);
	}

	public static int KilometrosAMillas(int iKilometros)
	{
		// Truncates, so 10 km gives 6.21 and then 6 mi, and 1 km gives 0.
		int iMillas = (int)(iKilometros*0.62137119223733);
		return iMillas;
	}

	public static int BatteryLevel(Context Contexto)
	{
		// Registering a null receiver for this sticky broadcast just returns its last Intent. The
		// level is scaled to a percentage with integer division, so level 45 on scale 50 gives 90,
		// and a missing level reads as 0.
		Intent intent = Contexto.getApplicationContext().registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (scale != 0)
		{
			return level * 100 / scale;
		}
		else
		{
			return(0);
		}
	}


	/**
	 * Replaces any pending perimeter-sync alarm with one that fires iMinutos from now. The fixed
	 * request code and receiver class identify this alarm, so repeated calls replace it instead of
	 * adding more. iMinutos*60*1000 is int arithmetic and overflows above 35 791 minutes.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void EstablecerAlarmaParaSincronizarPerimetros(Context Contexto, int iMinutos)
	{
		// Create an Intent to broadcast to the perimeter sync receiver
		Intent oIntentAlarmaSincronizarPerimetros =
			new Intent(Contexto,
				clsRecibidorWakefulDeAlarmaSincronizarPerimetros.class);

		// Create a PendingIntent that holds the Intent
		PendingIntent sender = PendingIntent.getBroadcast(Contexto, 1234567890, oIntentAlarmaSincronizarPerimetros, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the alarm
		AlarmManager am = (AlarmManager) Contexto.getSystemService(Context.ALARM_SERVICE);

		// Cancel matches on the Intent's target and the request code, not its extras, so the
		// earlier alarm is gone before the new one is set.
		am.cancel(sender);

		// Before API 19, set() fires at the exact time; from 19 on, set() may be batched, so
		// setExact keeps the timing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + iMinutos*60*1000, sender);
		}
		else
		{
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + iMinutos*60*1000, sender);
		}
	}

	/**
	 * -1 means no wait value is attached to the alarm.
	 */
	public static void EstablecerAlarmaParaLocalizarse(Context oContext, long lHoraEnMilis)
	{
		EstablecerAlarmaParaLocalizarse(oContext, lHoraEnMilis, -1);
	}

	/**
	 * Schedules the next location alarm at wall-clock time lHoraEnMilis. If the alarm-clock
	 * preference is on, it sets a visible alarm clock; otherwise it sets a broadcast to the
	 * location receiver. Each path first cancels the other kind, so only one is pending.
	 * iSegundosDeProximaEspera travels as an extra unless it is -1.
	 */
	public static void EstablecerAlarmaParaLocalizarse(Context oContext, long lHoraEnMilis, int iSegundosDeProximaEspera)
	{

		if(clsPreferencias.ObtenerModoAlarmClock(oContext))
		{
			EstablecerAlarmaParaLocalizarse_ModoAlarmClock(oContext, lHoraEnMilis, iSegundosDeProximaEspera);
		}
		else
		{
			// Cancel any alarm set in AlarmClock mode:
			CancelarAlarmaParaLocalizarse_ModoAlarmClock(oContext);
			Intent oIntent = new Intent(oContext, clsRecibidorWakefulDeAlarmaPosicionActual.class);
			if(iSegundosDeProximaEspera != -1)
			{
				oIntent.putExtra("iSegundosDeProximaEspera", iSegundosDeProximaEspera);
			}

			// Request code 192837 with this receiver must match CancelarAlarmaParaLocalizarse.
			// EstablecerAlarmaParaLocalizarseSeguridad reuses the code with another receiver
			// class, so its PendingIntent stays separate from this one.
			PendingIntent oPendingIntent = PendingIntent.getBroadcast(oContext, 192837, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager oAlarmManager = (AlarmManager)(oContext.getSystemService(Context.ALARM_SERVICE ));

			// Delete any previous alarm:
			oAlarmManager.cancel(oPendingIntent);

			// API 18 and below use set(), which is exact there; 19 to 22 need setExact; 23 and up
			// use setExactAndAllowWhileIdle, so the alarm can also fire while the device is in
			// Doze idle.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				oAlarmManager.set(AlarmManager.RTC_WAKEUP, lHoraEnMilis, oPendingIntent);
			}
			else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				oAlarmManager.setExact(AlarmManager.RTC_WAKEUP, lHoraEnMilis, oPendingIntent);
			}
			else
			{
				oAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lHoraEnMilis, oPendingIntent);
			}
		}
	}

	/**
	 * Builds the same PendingIntent as the broadcast path of EstablecerAlarmaParaLocalizarse, so
	 * cancel matches it; extras play no part in the match.
	 */
	public static void CancelarAlarmaParaLocalizarse(Context oContext)
	{
		Intent oIntent = new Intent(oContext, clsRecibidorWakefulDeAlarmaPosicionActual.class);
		PendingIntent oPendingIntent = PendingIntent.getBroadcast(oContext, 192837, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager oAlarmManager = (AlarmManager)(oContext.getSystemService(Context.ALARM_SERVICE ));
		oAlarmManager.cancel(oPendingIntent);
	}

	/**
	 * From API 21, sets a system alarm clock for lHoraEnMilis that opens ActSetAlarmClock. The
	 * same PendingIntent is both the show intent and the operation, so the alarm firing starts
	 * that activity. Below API 21 nothing happens. Each call logs the local date and time to
	 * SetAlarmClock.txt.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void EstablecerAlarmaParaLocalizarse_ModoAlarmClock(Context oContext, long lHoraEnMilis, int iSegundosDeProximaEspera)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Cancel any alarm set in the normal mode:
			CancelarAlarmaParaLocalizarse(oContext);

			AlarmManager oAlarmManager = (AlarmManager)oContext.getSystemService(Context.ALARM_SERVICE);
			Intent oIntent = new Intent(oContext, ActSetAlarmClock.class);
			if(iSegundosDeProximaEspera != -1)
			{
				oIntent.putExtra("iSegundosDeProximaEspera", iSegundosDeProximaEspera);
			}
			// Request code 0 with ActSetAlarmClock must match the PendingIntent in
			// CancelarAlarmaParaLocalizarse_ModoAlarmClock for cancel to work. FLAG_UPDATE_CURRENT
			// replaces any existing PendingIntent's extras with this wait (or none).
			PendingIntent oPendingIntent2 = PendingIntent.getActivity(oContext, 0, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager.AlarmClockInfo oAlarmClockInfo = new AlarmManager.AlarmClockInfo(lHoraEnMilis, oPendingIntent2);
			oAlarmManager.setAlarmClock(oAlarmClockInfo, oPendingIntent2);

			clsLog oLog = new clsLog(oContext, "SetAlarmClock.txt");
			oLog.Escribir("Alarm for " + clsGlobal.ObtenerDiaHora(lHoraEnMilis));
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void CancelarAlarmaParaLocalizarse_ModoAlarmClock(Context oContext)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			AlarmManager oAlarmManager = (AlarmManager)oContext.getSystemService(Context.ALARM_SERVICE);
			Intent oIntent = new Intent(oContext, ActSetAlarmClock.class);
			// Flags 0 still find the PendingIntent made with FLAG_UPDATE_CURRENT, because matching
			// compares the Intent and the request code. The cancel is logged even when no alarm
			// was pending.
			PendingIntent oPendingIntent2 = PendingIntent.getActivity(oContext, 0, oIntent, 0);
			oAlarmManager.cancel(oPendingIntent2);

			clsLog oLog = new clsLog(oContext, "SetAlarmClock.txt");
			oLog.Escribir("Alarm canceled");
		}
	}

	/**
	 * Uses the same version ladder as the broadcast alarm but targets its own receiver, leaving
	 * the normal and alarm-clock alarms untouched.
	 */
	public static void EstablecerAlarmaParaLocalizarseSeguridad(Context oContext, long lHoraEnMilis)
	{
		Intent oIntent = new Intent(oContext, clsRecibidorDeAlarmaPosicionActualSeguridad.class);
		PendingIntent oPendingIntent = PendingIntent.getBroadcast(oContext, 192837, oIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager oAlarmManager = (AlarmManager)(oContext.getSystemService(Context.ALARM_SERVICE ));
		oAlarmManager.cancel(oPendingIntent);

		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			oAlarmManager.set(AlarmManager.RTC_WAKEUP, lHoraEnMilis, oPendingIntent);
		}
		else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			oAlarmManager.setExact(AlarmManager.RTC_WAKEUP, lHoraEnMilis, oPendingIntent);
		}
		else
		{
			oAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lHoraEnMilis, oPendingIntent);
		}

	}

	/**
	 * Haversine great-circle distance in metres on a sphere of radius 6371 km, ignoring altitude.
	 * Two points one degree of latitude apart on the same meridian give dLat 0.017453 rad, c about
	 * 0.017453 and d about 111 195 m.
	 */
	static double DistanceBetween(Location l1, Location l2)
	{
		double lat1 = l1.getLatitude();
		double lon1 = l1.getLongitude();
		double lat2 = l2.getLatitude();
		double lon2 = l2.getLongitude();

		double R = 6371; // Radius of the earth in km
		double dLat = (lat2 - lat1) * Math.PI / 180.0;  // deg2rad below
		double dLon = (lon2 - lon1) * Math.PI / 180.0;
		double a =
			Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.sin(dLon / 2) * Math.sin(dLon / 2) *
					Math.cos(lat1 * Math.PI / 180.0) * Math.cos(lat2 * Math.PI / 180.0);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c * 1000; // Distance in m
		return d;
	}
	

	/**
	 * Reverse-geocodes the point to its first address and joins the address lines with newlines.
	 * Returns "" when no geocoder is available, nothing is found, or any call throws.
	 * getFromLocation can block on a network lookup, so the caller waits for it.
	 */
	static String ObtenerDireccionDePosicion(Context oContext, float dLatitud, float dLongitud)
	{
		String sDireccion;
		try
		{
			Geocoder oGeocoder = new Geocoder(oContext.getApplicationContext(), Locale.getDefault());
			if(!Geocoder.isPresent())
			{
				sDireccion = "";
			}
			else
			{
				// float coordinates carry about 7 significant digits; near 100 degrees one step is
				// about 0.0000076 degrees, under a metre on the ground.
				List<Address> cAddress = oGeocoder.getFromLocation(dLatitud, dLongitud, 1);
				if (cAddress.size() > 0)
				{
					Address oAddress = cAddress.get(0);
					sDireccion = "";
					// getMaxAddressLineIndex() devuelve el indice de la ultima linea (inclusive)
					for (int i = 0; i <= oAddress.getMaxAddressLineIndex(); i++)
					{
						sDireccion += oAddress.getAddressLine(i);
						if (i != oAddress.getMaxAddressLineIndex())
						{
							sDireccion += "\n";
						}
					}
				}
				else
				{
					sDireccion = "";
				}
			}
		}
		catch (Exception ex)
		{
			sDireccion = "";
		}

		return(sDireccion);
	}

	/**
	 * Moves now forward to the next quarter-hour mark: 10:07 becomes 10:15 and 10:52 becomes
	 * 11:00. A time at :15, :30 or :45 stays as it is, but :00 moves to :15. Seconds and
	 * milliseconds are kept, so 10:07:40 becomes 10:15:40.
	 */
	static long AhoraRedondeadoA15minutos()
	{
		Calendar oFecha = Calendar.getInstance();
		oFecha.setTimeInMillis(System.currentTimeMillis());

		int iMinutos = oFecha.get(Calendar.MINUTE);
		int iMinutosParaSumar;
		if(iMinutos <= 15) iMinutosParaSumar = (15-iMinutos);
		else if(iMinutos <= 30) iMinutosParaSumar = (30-iMinutos);
		else if(iMinutos <= 45) iMinutosParaSumar = (45-iMinutos);
		else if(iMinutos <= 59) iMinutosParaSumar = (60-iMinutos);
		else iMinutosParaSumar = 0;

		oFecha.add(Calendar.MINUTE, iMinutosParaSumar);

		return(oFecha.getTimeInMillis());
	}

	/**
	 * Scales only the alpha channel: alpha 255 with factor 0.5 gives round(127.5) = 128, and the
	 * colour channels are unchanged.
	 */
	static int AdjustAlpha(int color, float factor)
	{
		int alpha = Math.round(Color.alpha(color) * factor);
		int red   = Color.red(color);
		int green = Color.green(color);
		int blue  = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Slides the marker to finalPosition over lDuration milliseconds by linear interpolation of
	 * latitude and longitude; fraction 0.25 from (0, 0) to (4, 8) gives (1, 2). Marker updates
	 * belong on the main thread, so this should be called there.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static void AnimarMarcador(final Marker marker, final LatLng finalPosition, final int lDuration)
	{
		TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>()
		{
			@Override
			public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue)
			{
				double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
				double lng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;
				return new LatLng(lat, lng);
			}
		};
		// Property.of finds getPosition and setPosition on Marker from the name "position", and
		// the animator calls setPosition on every frame.
		Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
		ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
		animator.setDuration(lDuration);
		animator.start();
	}

	/**
	 * Finishes the current activity, then starts oClass in a new task with CLEAR_TOP so existing
	 * activities above it are removed. The finish happens even if the start fails, in which case
	 * the method returns false and sets sError.
	 */
	static boolean ReiniciarApp(Activity oActivity, Class<?> oClass)
	{
		boolean bResultado;

		oActivity.finish();
		try
		{
			// Reiniciamos la aplicacion
			Intent intent = new Intent(oActivity, oClass);

			// setFlags replaces any earlier flags, and addFlags then adds NEW_TASK, which a start
			// outside the current task needs.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			oActivity.startActivity(intent);

			bResultado = true;
		}
		catch(Exception Ex)
		{
			sError = Ex.toString();
			bResultado = false;
		}

		return(bResultado);
	}

	/**
	 * Same restart as the two-argument overload, passing sExtra under the key "sExtra".
	 */
	static boolean ReiniciarApp(Activity oActivity, Class<?> oClass, String sExtra)
	{
		boolean bResultado;

		oActivity.finish();
		try
		{
			// Reiniciamos la aplicacion
			Intent oIntent = new Intent(oActivity, oClass);
			oIntent.putExtra("sExtra", sExtra);
			oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			oActivity.startActivity(oIntent);
			bResultado = true;
		}
		catch(Exception Ex)
		{
			sError = Ex.toString();
			bResultado = false;
		}

		return(bResultado);
	}

	static int ObtenerLocationProviders(Context oContext)
	{
		int iProveedor;

		// Permission is checked first, so NO_PERMISSION is returned without asking LocationManager
		// about providers.
		if(!clsGlobalPermisos.TienePermisoDeLocalizacion(oContext))
		{
			iProveedor = iLocationProvider_NO_PERMISSION;
		}
		else
		{
			LocationManager locationManager = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);

			boolean bGps, bNet;
			bGps = bNet = false;
			// Each provider is checked in its own try block, so an exception from one only counts
			// that provider as off.
			try
			{
				bGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			catch (Exception ex)
			{
				bGps = false;
			}

			try
			{
				bNet = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch (Exception ex)
			{
				bNet = false;
			}

			if (!bGps && !bNet)
			{
				iProveedor = iLocationProvider_NONE;
			}
			else if (bGps && bNet)
			{
				iProveedor = iLocationProvider_GPS_NET;
			}
			else if (bGps && !bNet)
			{
				iProveedor = iLocationProvider_ONLY_GPS;
			}
			else
			{
				iProveedor = iLocationProvider_ONLY_NET;
			}
		}

		return(iProveedor);
	}

	/**
	 * Country code of the configuration locale, such as "ES", or "" when the locale has no region.
	 */
	static String ObtenerPais(Context oContext)
	{
		Locale locale = oContext.getResources().getConfiguration().locale;
		String sCountryCode = locale.getCountry();

		return sCountryCode;
	}




    /**
     * Returns "" when no default notification sound is set.
     */
    public static String ObtenerTonoDeNotificacion(Context contexto)
    {
        String sUriTonoDeNotificacion;
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(contexto, RingtoneManager.TYPE_NOTIFICATION);
        if (uri != null)
        {
            sUriTonoDeNotificacion = uri.toString();
        }
        else
        {
            sUriTonoDeNotificacion = "";
        }

        return sUriTonoDeNotificacion;
    }

    /**
     * Returns null when no default notification sound is set.
     */
    public static Uri ObtenerTonoDeNotificacionUri(Context contexto)
    {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(contexto, RingtoneManager.TYPE_NOTIFICATION);
        if (uri == null) { uri = null; }

        return uri;
    }

	/**
	 * Only '#' counts; s must not be null.
	 */
	public static boolean ContieneCaracteresExtraños(String s)
	{
		return s.contains("#");
	}


	/**
	 * Sets the window's soft-input state so the keyboard stays hidden when the window takes focus;
	 * any exception is ignored.
	 */
	public static void OcultarTeclado(Window oWindow)
	{
		try
		{
			oWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		catch(Exception Ex)
		{
		}
	}

	/**
	 * First install time in epoch milliseconds, or 0 if the package lookup fails.
	 */
	public static long MomentoDeInstalacion(Context oContext)
	{
		long lResultado = 0;

		try
		{
			PackageManager oPackageManager = oContext.getPackageManager();
			PackageInfo oPackageInfo = oPackageManager.getPackageInfo(oContext.getPackageName(), 0);
			lResultado = oPackageInfo.firstInstallTime;
		}
		catch (PackageManager.NameNotFoundException nameNotFoundException)
		{
		}

		return(lResultado);
	}

	/**
	 * Milliseconds since first install, so an app installed two days ago gives about 172 800 000;
	 * 0 if the lookup fails.
	 */
	public static long TiempoDeInstalacion(Context oContext)
	{
		long lResultado = 0;

		try
		{
			PackageManager oPackageManager = oContext.getPackageManager();
			PackageInfo oPackageInfo = oPackageManager.getPackageInfo(oContext.getPackageName(), 0);
			lResultado = System.currentTimeMillis()-oPackageInfo.firstInstallTime;
		}
		catch (PackageManager.NameNotFoundException nameNotFoundException)
		{
		}

		return(lResultado);
	}

	/**
	 * freeMemory counts only unused space inside the heap already allocated, not how far the heap
	 * can still grow, and the result is truncated to whole megabytes, so 1.9 MB reads as 1.
	 */
	public static long MemoriaLibreEnMegas()
	{
		long lResultado = (Runtime.getRuntime().freeMemory()/1024)/1024;
		return lResultado;
	}

	/**
	 * Deep copy by a Java serialization round trip. Every object in the graph must be
	 * Serializable, otherwise writeObject throws NotSerializableException, the stack trace is
	 * printed and null is returned. Transient fields come back with default values.
	 */
	public static Object CopiarObjeto(Object objSource)
	{
		Object objDest = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(objSource);
			oos.flush();
			oos.close();
			bos.close();
			byte[] byteData = bos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
			try
			{
				objDest = new ObjectInputStream(bais).readObject();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return (objDest);
	}

	/**
	 * Returns iModoAhorro_Activado, _Desactivado or _Desconocido. It first checks two
	 * brand-specific Settings.System keys, chosen by matching brand text in the upper-cased build
	 * fields, and for other devices uses PowerManager.isPowerSaveMode on API 21 and up.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) // 21 = 5.0
	public static int ObtenerModoAhorroEnergia_000(Context oContext)
	{
		int iEnergySaverMode = clsConstantes.iModoAhorro_Activado;  // 1 = ON, 0 = OFF, -1 = It is not supported
		String sDevice = Build.BRAND + " - " + Build.BOARD + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER;
		sDevice = sDevice.toUpperCase();


		try
		{
			if(sDevice.contains("SAMSUNG"))
			{
				// A missing key makes getString return null, equals then throws, and the catch
				// reports the mode as unknown.
				String sEnergySaver = android.provider.Settings.System.getString( oContext.getContentResolver(), "psm_switch");
				if(sEnergySaver.equals("1")) iEnergySaverMode = clsConstantes.iModoAhorro_Activado;
				else iEnergySaverMode = clsConstantes.iModoAhorro_Desactivado;
			}
			else if(sDevice.contains("HTC"))
			{
				String sEnergySaver = android.provider.Settings.System.getString( oContext.getContentResolver(), "user_powersaver_enable");
				if(sEnergySaver.equals("1")) iEnergySaverMode = clsConstantes.iModoAhorro_Activado;
				else iEnergySaverMode = clsConstantes.iModoAhorro_Desactivado;
			}
			else
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					PowerManager oPowerManager = (PowerManager) oContext.getSystemService(Context.POWER_SERVICE);
					if (oPowerManager.isPowerSaveMode()) iEnergySaverMode = clsConstantes.iModoAhorro_Activado;
					else iEnergySaverMode = clsConstantes.iModoAhorro_Desactivado;
				}
				else
				{
					// We don't know the power save mode in this device
					iEnergySaverMode = clsConstantes.iModoAhorro_Desconocido;
				}
			}
		}
		catch(Exception Ex)
		{
			iEnergySaverMode = clsConstantes.iModoAhorro_Desconocido;
		}

		return iEnergySaverMode;
	}


	/**
	 * From API 23, PowerManager answers for every device. Below 23, only the two brand-specific
	 * Settings.System keys are read; other devices report unknown, as does a key that is missing.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) // 21 = 5.0
	public static int ObtenerModoAhorroEnergia(Context oContext)
	{
		int iEnergySaverMode = clsConstantes.iModoAhorro_Activado;  // 1 = ON, 0 = OFF, -1 = It is not supported

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // 23 = Marshmallow 6.0
		{
			PowerManager oPowerManager = (PowerManager) oContext.getSystemService(Context.POWER_SERVICE);
			if (oPowerManager.isPowerSaveMode()) iEnergySaverMode = clsConstantes.iModoAhorro_Activado;
			else iEnergySaverMode = clsConstantes.iModoAhorro_Desactivado;
		}
		else
		{
			String sDevice = Build.BRAND + " - " + Build.BOARD + " - " + Build.MODEL + " - " + Build.PRODUCT + " - " + Build.MANUFACTURER;
			sDevice = sDevice.toUpperCase();


			try
			{
				if(sDevice.contains("SAMSUNG"))
				{
					String sEnergySaver = android.provider.Settings.System.getString( oContext.getContentResolver(), "psm_switch");
					if(sEnergySaver.equals("1")) iEnergySaverMode = clsConstantes.iModoAhorro_Activado;
					else iEnergySaverMode = clsConstantes.iModoAhorro_Desactivado;
				}
				else if(sDevice.contains("HTC"))
				{
					String sEnergySaver = android.provider.Settings.System.getString( oContext.getContentResolver(), "user_powersaver_enable");
					if(sEnergySaver.equals("1")) iEnergySaverMode = clsConstantes.iModoAhorro_Activado;
					else iEnergySaverMode = clsConstantes.iModoAhorro_Desactivado;
				}
				else
				{
					// We don't know the power save mode in this device
					iEnergySaverMode = clsConstantes.iModoAhorro_Desconocido;
				}
			}
			catch(Exception Ex)
			{
				iEnergySaverMode = clsConstantes.iModoAhorro_Desconocido;
			}
		}

		return iEnergySaverMode;
	}


	@TargetApi(Build.VERSION_CODES.M) // 23 = Marshmallow 6.0
	public static int IgnoraEstaAppLaOptimizacionDeBateria(Context oContext)
	{
		int iIgnoraLaOptimizacion = 1;  // 1 = la ignora, 0 = no la ignora, -1 = It is not supported

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // 23 = Marshmallow 6.0
		{
			iIgnoraLaOptimizacion = -1;
		}
		else
		{
			PowerManager oPowerManager = (PowerManager) oContext.getSystemService(Context.POWER_SERVICE);
			// Checks the fixed package name rather than Context.getPackageName(). Returns 1 or 0
			// here, and -1 below API 23.
			if ( oPowerManager.isIgnoringBatteryOptimizations("ixvalio.gps.tracker")) iIgnoraLaOptimizacion = 1;
			else iIgnoraLaOptimizacion = 0;
		}
		return iIgnoraLaOptimizacion;
	}


	/**
	 * Calls the non-public getMobileDataEnabled on the ConnectivityManager through reflection.
	 * Returns 1 only when that call succeeds and reports true, and 0 when data is off or the
	 * method cannot be found or invoked.
	 */
	public static int DatosActivados(Context oContext)
	{
		ConnectivityManager cm = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean mobileDataEnabled = false; // Assume disabled
		try {
			Class<?> cmClass = Class.forName(cm.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception e) {
			// Some problem accessing the private API
		}

		return(mobileDataEnabled?1:0);
	}


	/**
	 * Only checks that an active network exists, not that it is connected or reaches the internet.
	 */
	public static boolean IsNetworkConnected(Context oContext)
	{
		ConnectivityManager cm = (ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null;
	}


	/**
	 * From API 23, true only when the active network has the VALIDATED capability, meaning the
	 * system's own connectivity check passed. Below 23 it returns false without checking.
	 */
	public static boolean hasInternetConnection(Context context)
	{
		boolean bResultado = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network network = connectivityManager.getActiveNetwork();
			NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
			if(capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)  )
			{
				bResultado = true;
			}
		}

		return(bResultado);
	}

	/**
	 * Makes a blocking HTTP request. On the main thread, Android throws
	 * NetworkOnMainThreadException, a RuntimeException this catch does not cover. The base URL
	 * comes from the "ixvalio.servidor" system property, or a default.
	 */
	public static boolean hasInternetAccess(Context context)
	{
		if (isNetworkAvailable(context)) {
			try {
				HttpURLConnection urlc = (HttpURLConnection) (new URL(System.getProperty("ixvalio.servidor", "http://clients3.google.com") + "/generate_204").openConnection());
				urlc.setRequestProperty("User-Agent", "Android");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500);
				urlc.connect();
				// Only HTTP 204 with an empty body counts as access, so a login page or other
				// content served in its place gives false.
				return (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * An active network is enough; its connection state is not checked.
	 */
	private static boolean isNetworkAvailable(Context oContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager)oContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}



	/**
	 * Appends each build field not already contained as a substring. For example, BRAND "abc",
	 * BOARD "abc", MODEL "abc-2" and PRODUCT "abc-2" give "abc;abc-2", because BOARD is already in
	 * "abc" and PRODUCT is already in "abc;abc-2".
	 */
	public static String ObtenerMarcaModeloReducido()
	{
		String sAux = Build.BRAND;
		if(!sAux.contains(Build.BOARD)) sAux += ";" + Build.BOARD;
		if(!sAux.contains(Build.MODEL)) sAux += ";" + Build.MODEL;
		if(!sAux.contains(Build.PRODUCT)) sAux += ";" + Build.PRODUCT;
		if(!sAux.contains(Build.MANUFACTURER)) sAux += ";" + Build.MANUFACTURER;
		return sAux;
	}

	public static String ReemplazarUltimaOcurrencia(String sOrigen, String sCadenaABuscar, String sReemplazo)
	{
		// ("a.b.c", ".", "-") gives "a.b-c". An empty search string is found at the end, so the
		// replacement is appended.
		int index = sOrigen.lastIndexOf(sCadenaABuscar);
		if (index != -1)
			sOrigen = sOrigen.substring(0, index) + sReemplazo
					+ sOrigen.substring(index + sCadenaABuscar.length());

		return sOrigen;
	}


	/**
	 * Form-encodes in UTF-8, so "a b&c" becomes "a+b%26c", and null becomes "". UTF-8 is always
	 * supported, so the catch is never reached in practice.
	 */
	public static String EncodeText(String sTexto)
	{
		if(sTexto == null)
		{
            sTexto = "";
        }
		else
		{
			try
			{
				sTexto = URLEncoder.encode(sTexto, "UTF-8");
			}
			catch(UnsupportedEncodingException ex)
			{

			}
		}

		return(sTexto);
	}

	/**
	 * Reverses EncodeText: "+" becomes a space and %XX escapes become characters. A malformed
	 * escape such as "%zz" throws IllegalArgumentException, which is not caught here.
	 */
	public static String DecodeText(String sTexto)
	{
		if(sTexto == null)
		{
			sTexto = "";
		}
		else
		{
			try
			{
				sTexto = URLDecoder.decode(sTexto, "UTF-8");
			}
			catch(UnsupportedEncodingException ex)
			{

			}
		}

		return(sTexto);
	}
}
