package res;

import com.lanviza.audiosdk.R;

/** The views that the screen looks up, as aapt numbers them in R. */
public final class Ids {
    public static final int barcodeView = R.id.barcodeView;
    public static final int closeButton = R.id.closeButton;
    public static final int galleryButton = R.id.galleryButton;
}
