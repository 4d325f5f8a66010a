// Stand-in: replaces com.google.android.gms.ads.MobileAds of Google mobile ads (an ad service, not
// reachable here). Only what ActRewardedVideo calls: getRewardedVideoAdInstance(Context).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds
{
    public static RewardedVideoAd getRewardedVideoAdInstance( Context oContext )
    {
        return new RewardedVideoAd( oContext ) ;
    }
}
