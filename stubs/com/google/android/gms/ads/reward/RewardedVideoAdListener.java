// Stand-in: replaces com.google.android.gms.ads.reward.RewardedVideoAdListener of Google mobile ads
// (an ad service, not reachable here). The callbacks ActRewardedVideo implements.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener
{
    void onRewardedVideoAdLoaded() ;
    void onRewardedVideoAdOpened() ;
    void onRewardedVideoStarted() ;
    void onRewardedVideoCompleted() ;
    void onRewarded( RewardItem reward ) ;
    void onRewardedVideoAdClosed() ;
    void onRewardedVideoAdLeftApplication() ;
    void onRewardedVideoAdFailedToLoad( int errorCode ) ;
}
