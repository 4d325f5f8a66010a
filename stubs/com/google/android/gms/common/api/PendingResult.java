// Stand-in: replaces com.google.android.gms.common.api.PendingResult of Play services (not
// available here). Holds a result that is handed to the callback later on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R>
{
    private final R oResultado ;

    public PendingResult( R oResultado )
    {
        this.oResultado = oResultado ;
    }

    public void setResultCallback( final ResultCallback<? super R> oCallback )
    {
        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                oCallback.onResult( oResultado ) ;
            }
        } ) ;
    }
}
