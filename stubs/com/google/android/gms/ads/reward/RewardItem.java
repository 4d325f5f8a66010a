// Stand-in: replaces com.google.android.gms.ads.reward.RewardItem of Google mobile ads (an ad
// service, not reachable here). The reward handed to onRewarded: getType() and getAmount().
package com.google.android.gms.ads.reward;

public final class RewardItem
{
    private final String sTipo ;
    private final int    iCantidad ;

    public RewardItem( String sTipo, int iCantidad )
    {
        this.sTipo     = sTipo ;
        this.iCantidad = iCantidad ;
    }

    public String getType()
    {
        return sTipo ;
    }

    public int getAmount()
    {
        return iCantidad ;
    }
}
