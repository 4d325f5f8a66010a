package ixvalio.gps.tracker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers: recolouring of marker images, lighter colours, resizing, and the text form in
 * which images travel to the server.
 */
public class clsGlobalBitmap
{
	static String sUltimoError = "";

	/**
	 * Returns a copy of the drawable with every pixel of iColorOrigen changed to iColorDestino.
	 */
	public static Drawable ReemplazarColor(Drawable oDrawable, int iColorOrigen, int iColorDestino)
	{
		// A mutable ARGB_8888 copy lets setPixels work and leaves the source drawable untouched.
		Bitmap bmp = clsGlobal.ConvertirDrawableToBitmap(oDrawable).copy(Bitmap.Config.ARGB_8888, true);
		int[] aiPixeles = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(aiPixeles, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		for (int i = 0; i < aiPixeles.length; i++)
			if (aiPixeles[i] == iColorOrigen) aiPixeles[i] = iColorDestino;
		bmp.setPixels(aiPixeles, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return new BitmapDrawable(Resources.getSystem(), bmp);
	}

	/**
	 * Moves each channel fFactor of the way towards white; alpha is kept.
	 */
	public static int AclararColor(int iColor, float fFactor)
	{
		// Keep fFactor within 0..1. For red 100 and fFactor 0.5: 100 + 155 × 0.5 = 177.5,
		// truncated to 177. 0 keeps the colour and 1 gives white.
		return Color.argb(Color.alpha(iColor),
				(int) (Color.red(iColor) + (255 - Color.red(iColor)) * fFactor),
				(int) (Color.green(iColor) + (255 - Color.green(iColor)) * fFactor),
				(int) (Color.blue(iColor) + (255 - Color.blue(iColor)) * fFactor));
	}

	public static Bitmap getResizedBitmap(Bitmap bmp, int iAncho, int iAlto)
	{
		// The aspect ratio is not kept. Filtering smooths the scaled result.
		return Bitmap.createScaledBitmap(bmp, iAncho, iAlto, true);
	}

	/**
	 * JPEG of the given quality, as Base64 text. Null on failure, with the reason in sUltimoError.
	 */
	public static String DeBitmapAString(Bitmap bmp, int iCalidad)
	{
		try
		{
			ByteArrayOutputStream oStream = new ByteArrayOutputStream();
			// JPEG has no alpha channel, so transparency is lost.
			bmp.compress(Bitmap.CompressFormat.JPEG, iCalidad, oStream);
			return Base64.encodeToString(oStream.toByteArray(), Base64.DEFAULT);
		}
		catch (Exception ex)
		{
			sUltimoError = ex.toString();
			return null;
		}
	}
}
