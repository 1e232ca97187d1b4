/*
 * Stand-in for AdWhirl's banner layout (com.adwhirl), an ad service that is not rebuilt here:
 * it keeps the interface it is handed and shows no ad.
 */
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {
    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    private AdWhirlInterface adWhirlInterface;

    public AdWhirlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
        this.adWhirlInterface = adWhirlInterface;
    }
}
