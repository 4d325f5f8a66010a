// Stand-in: replaces com.google.android.gms.ads.reward.RewardedVideoAd of Google mobile ads (an ad
// service, not reachable here). Only what ActRewardedVideo calls: setRewardedVideoAdListener,
// loadAd, isLoaded, show, pause, resume, destroy.
// loadAd answers later on the main looper: onRewardedVideoAdLoaded, or
// onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST) for an ad unit id that is not of the
// form ca-app-pub-<16 digits>/<10 digits> (a placeholder id cannot load). show() of a loaded ad
// plays it through on the main looper: opened, started, completed, onRewarded(REWARD_TYPE,
// REWARD_AMOUNT), closed; pause() holds the rest of the playback until resume(). destroy() drops
// the listener and everything still pending.
// For tests only: failNextLoad(errorCode) makes the next loadAd of any instance answer
// onRewardedVideoAdFailedToLoad(errorCode).
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RewardedVideoAd
{
    public static final int    ERROR_CODE_INVALID_REQUEST = 1 ;
    public static final String REWARD_TYPE   = "reward" ;
    public static final int    REWARD_AMOUNT = 1 ;

    private static final Pattern oFormatoDeAdUnit = Pattern.compile( "ca-app-pub-\\d{16}/\\d{10}" ) ;

    private static Integer iErrorDeLaProximaCarga ;

    private final Handler        oHandler = new Handler( Looper.getMainLooper() ) ;
    private final List<Runnable> cReproduccionPendiente = new ArrayList<Runnable>() ;
    private RewardedVideoAdListener oListener ;
    private boolean bCargando ;
    private boolean bCargado ;
    private boolean bPausado ;

    public RewardedVideoAd( Context oContext )
    {
    }

    /** For tests: the next loadAd fails with that error code. */
    public static synchronized void failNextLoad( int iCodigoDeError )
    {
        iErrorDeLaProximaCarga = iCodigoDeError ;
    }

    private static synchronized Integer TomarErrorDeLaProximaCarga()
    {
        Integer iError = iErrorDeLaProximaCarga ;
        iErrorDeLaProximaCarga = null ;
        return iError ;
    }

    public void setRewardedVideoAdListener( RewardedVideoAdListener oListener )
    {
        this.oListener = oListener ;
    }

    // A load already under way is not started again.
    public void loadAd( String sAdUnitId, AdRequest oAdRequest )
    {
        if ( bCargando )
            return ;
        bCargando = true ;

        Integer iError = TomarErrorDeLaProximaCarga() ;
        if ( iError == null && ( sAdUnitId == null || !oFormatoDeAdUnit.matcher( sAdUnitId ).matches() ) )
            iError = ERROR_CODE_INVALID_REQUEST ;
        final Integer iErrorFinal = iError ;

        oHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                bCargando = false ;
                bCargado  = ( iErrorFinal == null ) ;
                if ( oListener == null )
                    return ;
                if ( iErrorFinal == null )
                    oListener.onRewardedVideoAdLoaded() ;
                else
                    oListener.onRewardedVideoAdFailedToLoad( iErrorFinal ) ;
            }
        } ) ;
    }

    public boolean isLoaded()
    {
        return bCargado ;
    }

    // A loaded ad is shown once; nothing happens when none is loaded.
    public void show()
    {
        if ( !bCargado )
            return ;
        bCargado = false ;

        // onRewardedVideoAdLeftApplication is never called here, while the real ad calls it when
        // the user leaves the app from the ad.
        Reproducir( new Runnable() { @Override public void run() { oListener.onRewardedVideoAdOpened() ; } } ) ;
        Reproducir( new Runnable() { @Override public void run() { oListener.onRewardedVideoStarted() ; } } ) ;
        Reproducir( new Runnable() { @Override public void run() { oListener.onRewardedVideoCompleted() ; } } ) ;
        Reproducir( new Runnable() { @Override public void run() { oListener.onRewarded( new RewardItem( REWARD_TYPE, REWARD_AMOUNT ) ) ; } } ) ;
        Reproducir( new Runnable() { @Override public void run() { oListener.onRewardedVideoAdClosed() ; } } ) ;
    }

    // Each playback step runs on the main looper in order, and waits while paused.
    private void Reproducir( Runnable oPaso )
    {
        cReproduccionPendiente.add( oPaso ) ;
        if ( cReproduccionPendiente.size() == 1 && !bPausado )
            SiguientePaso() ;
    }

    private void SiguientePaso()
    {
        oHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if ( bPausado || cReproduccionPendiente.isEmpty() )
                    return ;
                Runnable oPaso = cReproduccionPendiente.remove( 0 ) ;
                if ( oListener != null )
                    oPaso.run() ;
                if ( !cReproduccionPendiente.isEmpty() )
                    SiguientePaso() ;
            }
        } ) ;
    }

    public void pause( Context oContext )
    {
        bPausado = true ;
    }

    public void resume( Context oContext )
    {
        if ( !bPausado )
            return ;
        bPausado = false ;
        if ( !cReproduccionPendiente.isEmpty() )
            SiguientePaso() ;
    }

    public void destroy( Context oContext )
    {
        oListener = null ;
        oHandler.removeCallbacksAndMessages( null ) ;
        cReproduccionPendiente.clear() ;
        bCargando = false ;
        bCargado  = false ;
    }
}
