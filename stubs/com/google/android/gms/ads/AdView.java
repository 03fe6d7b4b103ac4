// Stand-in for the ad service's banner view (play-services-ads): no ad network can be reached here,
// so the banner stays an empty box of the size the layout gives it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /**
     * The layout attributes, such as the ad size, are not read here, unlike the real AdView.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
