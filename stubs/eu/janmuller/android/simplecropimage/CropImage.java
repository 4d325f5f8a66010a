// Stand-in: replaces eu.janmuller.android.simplecropimage.CropImage (the simple crop image library,
// not served anywhere). Only the extras its callers put (ActMostrarImagenAmpliada,
// ActMostrarImagenDeCirculo): IMAGE_PATH, SCALE, ASPECT_X/ASPECT_Y, OUTPUT_X/OUTPUT_Y.
// On create it reads the image at IMAGE_PATH and crops the centred largest region of the ratio
// aspectX:aspectY (the whole image when no ratio is given); when scale is true (the default) and
// outputX/outputY are given it scales the crop to outputX x outputY. The crop is shown with
// "Cancel" and "Save" buttons, built in code (no resources). Save writes it over the same file
// (PNG if the name ends in .png, else JPEG) and answers RESULT_OK with the extra IMAGE_PATH.
// Cancel, Back or a failed write answer RESULT_CANCELED; an unreadable image closes the screen
// at once (RESULT_CANCELED).
// For tests: the buttons have the ids ID_SAVE and ID_CANCEL.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity
{
    public static final String IMAGE_PATH = "image-path" ;
    public static final String SCALE      = "scale" ;
    public static final String ASPECT_X   = "aspectX" ;
    public static final String ASPECT_Y   = "aspectY" ;
    public static final String OUTPUT_X   = "outputX" ;
    public static final String OUTPUT_Y   = "outputY" ;

    public static final int ID_SAVE   = 1 ;
    public static final int ID_CANCEL = 2 ;

    // Larger images are decoded subsampled, so that a big photo does not exhaust the memory.
    private static final int iLADO_MAXIMO_AL_DECODIFICAR = 2048 ;

    private String sPath ;
    private Bitmap bmpRecorte ;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState ) ;
        setResult( RESULT_CANCELED ) ;

        Intent intent = getIntent() ;
        sPath = intent.getStringExtra( IMAGE_PATH ) ;
        Bitmap bmpOriginal = ( sPath == null || !new File( sPath ).isFile() ) ? null : Decodificar( sPath ) ;
        if ( bmpOriginal == null )
        {
            finish() ;
            return ;
        }

        // The crop region is fixed at the centre of the image. The library's screen lets the user
        // move and resize it before saving.
        bmpRecorte = Recortar( bmpOriginal,
                               intent.getIntExtra( ASPECT_X, 0 ), intent.getIntExtra( ASPECT_Y, 0 ),
                               intent.getBooleanExtra( SCALE, true ),
                               intent.getIntExtra( OUTPUT_X, 0 ), intent.getIntExtra( OUTPUT_Y, 0 ) ) ;

        setContentView( CrearVista() ) ;
    }

    private static Bitmap Decodificar( String sPath )
    {
        BitmapFactory.Options oOpciones = new BitmapFactory.Options() ;
        oOpciones.inJustDecodeBounds = true ;
        BitmapFactory.decodeFile( sPath, oOpciones ) ;
        if ( oOpciones.outWidth <= 0 || oOpciones.outHeight <= 0 )
            return null ;

        int iMuestreo = 1 ;
        while ( Math.max( oOpciones.outWidth, oOpciones.outHeight ) / iMuestreo > iLADO_MAXIMO_AL_DECODIFICAR )
            iMuestreo *= 2 ;

        oOpciones = new BitmapFactory.Options() ;
        oOpciones.inSampleSize = iMuestreo ;
        return BitmapFactory.decodeFile( sPath, oOpciones ) ;
    }

    // The centred largest region of ratio iAspectoX:iAspectoY, scaled to iSalidaX x iSalidaY when asked.
    static Bitmap Recortar( Bitmap bmp, int iAspectoX, int iAspectoY, boolean bEscalar, int iSalidaX, int iSalidaY )
    {
        int iAncho = bmp.getWidth() ;
        int iAlto  = bmp.getHeight() ;
        int iAnchoRecorte = iAncho ;
        int iAltoRecorte  = iAlto ;

        if ( iAspectoX > 0 && iAspectoY > 0 )
        {
            if ( (long) iAncho * iAspectoY > (long) iAlto * iAspectoX )
                iAnchoRecorte = Math.max( 1, (int) ( (long) iAlto * iAspectoX / iAspectoY ) ) ;
            else
                iAltoRecorte  = Math.max( 1, (int) ( (long) iAncho * iAspectoY / iAspectoX ) ) ;
        }

        Bitmap bmpRecorte = Bitmap.createBitmap( bmp, ( iAncho - iAnchoRecorte ) / 2, ( iAlto - iAltoRecorte ) / 2,
                                                 iAnchoRecorte, iAltoRecorte ) ;

        if ( bEscalar && iSalidaX > 0 && iSalidaY > 0
             && ( iSalidaX != iAnchoRecorte || iSalidaY != iAltoRecorte ) )
            bmpRecorte = Bitmap.createScaledBitmap( bmpRecorte, iSalidaX, iSalidaY, true ) ;

        return bmpRecorte ;
    }

    private View CrearVista()
    {
        LinearLayout llPrincipal = new LinearLayout( this ) ;
        llPrincipal.setOrientation( LinearLayout.VERTICAL ) ;

        ImageView imgRecorte = new ImageView( this ) ;
        imgRecorte.setScaleType( ImageView.ScaleType.FIT_CENTER ) ;
        imgRecorte.setImageBitmap( bmpRecorte ) ;
        llPrincipal.addView( imgRecorte, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f ) ) ;

        LinearLayout llBotones = new LinearLayout( this ) ;
        llBotones.setOrientation( LinearLayout.HORIZONTAL ) ;

        Button butCancelar = new Button( this ) ;
        // These ids are set in code here. The library's screen takes its buttons from layout
        // resources instead.
        butCancelar.setId( ID_CANCEL ) ;
        butCancelar.setText( "Cancel" ) ;
        butCancelar.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                setResult( RESULT_CANCELED ) ;
                finish() ;
            }
        } ) ;
        llBotones.addView( butCancelar, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f ) ) ;

        Button butGuardar = new Button( this ) ;
        butGuardar.setId( ID_SAVE ) ;
        butGuardar.setText( "Save" ) ;
        butGuardar.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Guardar() ;
            }
        } ) ;
        llBotones.addView( butGuardar, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f ) ) ;

        llPrincipal.addView( llBotones, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) ) ;
        return llPrincipal ;
    }

    private void Guardar()
    {
        boolean bPng = sPath.toLowerCase().endsWith( ".png" ) ;
        boolean bGuardado = false ;
        OutputStream oSalida = null ;
        try
        {
            oSalida = new FileOutputStream( sPath ) ;
            bGuardado = bmpRecorte.compress( bPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, bPng ? 100 : 90, oSalida ) ;
        }
        catch ( IOException e )
        {
            bGuardado = false ;
        }
        finally
        {
            if ( oSalida != null )
                try { oSalida.close() ; } catch ( IOException e ) { bGuardado = false ; }
        }

        if ( bGuardado )
            setResult( RESULT_OK, new Intent().putExtra( IMAGE_PATH, sPath ) ) ;
        else
            setResult( RESULT_CANCELED ) ;
        finish() ;
    }
}
