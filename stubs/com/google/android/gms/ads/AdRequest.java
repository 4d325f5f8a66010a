// Stand-in: replaces com.google.android.gms.ads.AdRequest of Google mobile ads (an ad service, not
// reachable here). Only what ActRewardedVideo calls: new AdRequest.Builder().build().
package com.google.android.gms.ads;

public final class AdRequest
{
    private AdRequest()
    {
    }

    public static final class Builder
    {
        public AdRequest build()
        {
            return new AdRequest() ;
        }
    }
}
