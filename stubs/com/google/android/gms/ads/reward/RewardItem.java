// Stand-in for the ad service's reward (play-services-ads): no ad network can be reached here.
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
