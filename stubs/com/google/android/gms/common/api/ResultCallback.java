// Stand-in: replaces com.google.android.gms.common.api.ResultCallback of Play services (not
// available here). Receives the result of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
    void onResult( R result ) ;
}
