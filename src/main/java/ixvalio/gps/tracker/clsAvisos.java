package ixvalio.gps.tracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/*
    - Clase de avisos pendientes, guardados en la tabla tbAvisos
*/

public class clsAvisos {

    //region "EliminarAvisos()"
    public static void EliminarAvisos(final Context oContext) {
        //Crear el objeto BBDD
        clsBaseDeDatos db = new clsBaseDeDatos(oContext);

        //Preparar la setencia SQL
        String sSQL = "DELETE FROM tbAvisos";

        //Ejecutar
        if(!db.EjecutarSQL(sSQL)) {
            //Mostrar el error
            MostrarToast(oContext, db.sUltimoError);
        }

        //Cerrar
        db.Cerrar();
    }
    //endregion

    //region "HayAvisos()"
    public static boolean HayAvisos(final Context oContext) {
        // Returns false when the query fails, when it returns no row, or when the count is zero.
        boolean bResultado = false;

        //Crear el objeto BBDD
        clsBaseDeDatos db = new clsBaseDeDatos(oContext);

        //Preparar la sentencia SQL
        String sSQL = "SELECT Count(*) FROM tbAvisos";

        //Ejecutar la consulta
        Cursor oCursor = db.ObtenerQuery(sSQL);

        //Si el cursor es nulo, indicar el error
        if (oCursor == null) {
            // Here the error comes from ObtenerError(), while the other methods read sUltimoError.
            MostrarToast(oContext, db.ObtenerError());

            //Cerrar
            db.Cerrar();
        } else {
            //Si hay algún registro devolver true
            if (oCursor.getCount() == 0) {
                //Cerrar
                oCursor.close();
                db.Cerrar();
            } else {
                //Leer
                oCursor.moveToFirst();

                // COUNT(*) always returns exactly one row, so the check for zero rows above guards
                // only against an unexpected empty cursor.
                int iContador = oCursor.getInt(0);

                //Cerrar
                oCursor.close();
                db.Cerrar();

                if(iContador > 0) {
                    bResultado = true;
                }
            }
        }

        return bResultado;
    }
    //endregion

    //region "AñadirAviso()"
    public static void AñadirAviso(final Context oContext, final String sTexto, final String sAccion, final String sExtra) {
        //Crear el objeto BBDD
        clsBaseDeDatos db = new clsBaseDeDatos(oContext);

        //Preparar la setencia SQL
        String sSQL = "INSERT INTO tbAvisos (sTexto, sAccion, sExtra) " +
                "VALUES ('" + sTexto.replace("'", "''") + "', " + (sAccion == null ? "NULL" : "'" + sAccion.replace("'", "''") + "'") + ", '" + sExtra.replace("'", "''") + "')";

        //Ejecutar
        if(!db.EjecutarSQL(sSQL)) {
            //Mostrar el error
            MostrarToast(oContext, db.sUltimoError);
        }

        //Cerrar
        db.Cerrar();
    }
    //endregion

    //region "MostrarToast()"
    public static void MostrarToast(final Context oContexto, final String sMensajeNuevo) {
        //Mostrar el Toast en el hilo principal
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The context is checked only when the Toast is shown on the main thread, since a
                // null context makes the post a no-op rather than a crash.
                if(oContexto != null) {
                    Toast oToast = Toast.makeText(oContexto, sMensajeNuevo, Toast.LENGTH_LONG);
                    oToast.setGravity(Gravity.CENTER, 0, 0);
                    oToast.show();
                }
            }
        });
    }
    //endregion
}
