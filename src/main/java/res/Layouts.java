package res;

import com.lanviza.audiosdk.R;

/** The screen's layouts, as aapt numbers them in R. */
public final class Layouts {
    public static final int captureActivity = R.layout.capture_activity;
}
