/*
 * Holds one circle: its name, owner account, id, image and member devices, which are split into
 * enabled and disabled lists. The string methods join device aliases into readable lists, and the
 * static checks limit the lengths of circle names and passwords.
 */
package ixvalio.gps.tracker;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class clsCirculo {

	String	sCirculo;
    String	sCuentaPropietario;
    String sKeywordDeImagen = "";
	int		iId;
	ArrayList<clsDispositivo> cDispositivosHabilitados = new ArrayList<clsDispositivo>();
	ArrayList<clsDispositivo> cDispositivosDeshabilitados = new ArrayList<clsDispositivo>();
	clsDispositivo oDispositivoPropietario;
	Bitmap bmpImagen;

	/**
	 * Lists enabled devices first, then disabled ones. Aliases A, B and C give "A, B & C", a
	 * single alias gives just "A", and no devices give an empty string.
	 */
	String ObtenerCadenaConDispositivos() {

		String rc = "";

		ArrayList<clsDispositivo> cDispositivos = new ArrayList<clsDispositivo>();

		cDispositivos.addAll(cDispositivosHabilitados);
		cDispositivos.addAll(cDispositivosDeshabilitados);

		if (cDispositivos.size() == 0) {
			return  rc;
		}

		rc = "";

		int iContador = 1;

		int iTotalDispositivos = cDispositivos.size();

		for (clsDispositivo oDispositivo : cDispositivos) {

			rc += oDispositivo.sAlias;

			// Every alias before the second-to-last is followed by ", ", the second-to-last by " &
			// ", and the last by nothing. With two devices the counter starts at 1, equal to n-1,
			// so the result is "A & B".
			if (iContador < iTotalDispositivos-1) {
				rc += ", ";
			} else if (iContador < iTotalDispositivos) {
				rc += " & ";
			}

			iContador++;
		}

		return rc;
	}

	String ObtenerCadenaConDispositivosHabilitados() {

		String rc = "";

		// Applies the same joining rules as ObtenerCadenaConDispositivos, but only to the enabled
		// list. It returns an empty string for a null list as well as an empty one.
		if (cDispositivosHabilitados == null) {
			return  "";
		} else if (cDispositivosHabilitados.size() == 0) {
			return  rc;
		}

		rc = "";

		int iContador = 1;

		int iTotalDispositivos = cDispositivosHabilitados.size();

		for (clsDispositivo oDispositivo : cDispositivosHabilitados) {

			rc += oDispositivo.sAlias;

			if (iContador < iTotalDispositivos-1) {
				rc += ", ";
			} else if (iContador < iTotalDispositivos) {
				rc += " & ";
			}

			iContador++;
		}

		return rc;
	}

	String ObtenerCadenaConDispositivosDeshabilitados() {

		String rc = "";

		// Applies the same joining rules to the disabled list alone.
		if (cDispositivosDeshabilitados == null) {
			return  "";
		} else if (cDispositivosDeshabilitados.size() == 0) {
			return  rc;
		}

		rc = "";

		int iContador = 1;

		int iTotalDispositivos = cDispositivosDeshabilitados.size();

		for (clsDispositivo oDispositivo : cDispositivosDeshabilitados) {

			rc += oDispositivo.sAlias;

			if (iContador < iTotalDispositivos-1) {
				rc += ", ";
			} else if (iContador < iTotalDispositivos) {
				rc += " & ";
			}

			iContador++;
		}

		return rc;
	}

	/**
	 * Accepts lengths from 1 to 30 inclusive, so a 31-character name is rejected. Content is not
	 * checked.
	 */
	public static boolean EsNombreValido(String _sCirculo) {
		if (_sCirculo.length() == 0)
			return false;

		if (_sCirculo.length() > 30)
			return false;

		return true;
	}

	/**
	 * Uses the same 1 to 30 length range as circle names.
	 */
	public static boolean EsPasswordValida(String _sPassword) {
		if (_sPassword.length() == 0)
			return false;

		if (_sPassword.length() > 30)
			return false;

		return true;
	}
}
