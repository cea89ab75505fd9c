/*
 * Drives PaipaiCaptureActivity under Robolectric through each way it can end: a code read from a
 * camera frame, a code read from a picked gallery image, gallery failures that leave the screen
 * open, and cancelling by the close button or back. A successful scan is checked three ways: the
 * latest toast, the message logged by the JsbBridge stub, and the result intent's SCAN_RESULT
 * extra. Codes are encoded with ZXing from TEXT, so each decode can be compared with it.
 */
package com.lanviza.audiosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PaipaiCaptureActivityTest {
    private static final String TEXT = "say \"hi\"";
    /**
     * The expected script message carries TEXT with its double quotes turned into single quotes
     * inside a JSON code field, so the test also checks that substitution.
     */
    private static final String SCRIPT_MESSAGE = "QRCODEResult {\"code\":\"say 'hi'\"}";

    /**
     * Camera info added by one test would otherwise stay registered for later tests.
     */
    @After
    public void clearCameras() {
        ShadowCamera.clearCameraInfo();
    }

    private static Activity start() {
        return Robolectric.buildActivity(PaipaiCaptureActivity.class).setup().get();
    }

    private static void assertResult(Activity activity, int code, String text) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    private static void assertScanned(Activity activity, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(SCRIPT_MESSAGE, ShadowLog.getLogsForTag("JsbBridge").get(0).msg);
        assertResult(activity, Activity.RESULT_OK, TEXT);
    }

    private static BitMatrix code(int size) throws Exception {
        return new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, size, size);
    }

    /**
     * Paints set bits black and the rest white, giving a PNG that the activity can load from the
     * picker result.
     */
    private static byte[] png(BitMatrix matrix) throws Exception {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Clicks the gallery button and answers the picker with the given bytes, or cancels it. */
    private static void pick(Activity activity, byte[] data) {
        activity.findViewById(R.id.galleryButton).performClick();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        if (data == null) {
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        // The URI is keyed by the data length, and the registered supplier gives the content
        // resolver a fresh stream of those bytes each time it is opened.
        Uri uri = Uri.parse("content://images/" + data.length);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Each round runs pending main-looper work and then sleeps 10 ms, for up to 500 rounds (about
     * five seconds). On timeout it returns silently and leaves the following assertions to fail.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void cameraFrameWithCodeReturnsItsText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity activity = start();
        BarcodeView barcodeView = ((DecoratedBarcodeView) activity.findViewById(R.id.barcodeView)).getBarcodeView();
        TextureView textureView = (TextureView) barcodeView.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(false);
        textureView.setSurfaceTexture(texture);
        // Calling the listener by hand acts as if the surface had appeared, which starts the
        // preview.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
        idleUntil(barcodeView::isPreviewActive);
        // getCameraManager is not accessible from here, so reflection is used to reach the
        // shadowed Camera behind the view.
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        Camera camera = ((CameraManager) manager.invoke(barcodeView.getCameraInstance())).getCamera();

        // An NV21 frame of the preview's size: white Y plane with the code in its middle, grey UV.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code's side is half the smaller preview dimension; for a 640×480 preview it is 240,
        // and the frame holds 640·480·3/2 = 460800 bytes.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix matrix = code(side);
        // NV21 needs width·height luma bytes followed by half as many chroma bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // With 640×480 and side 240 the code covers columns 200 to 439 and rows 120 to
                // 359; rows are centered because side/2 equals (height − side)/2 when height is
                // the smaller side.
                frame[(y + side / 2) * size.width + x + (size.width - side) / 2] = matrix.get(x, y) ? 0 : (byte) 0xff;
            }
        }
        // Frames go on until the decoder has asked for one; the first result finishes the screen.
        idleUntil(() -> {
            // The loop stops once the stub has logged a script message, which is the sign of a
            // decoded result.
            shadowOf(camera).invokePreviewCallback(frame);
            return !ShadowLog.getLogsForTag("JsbBridge").isEmpty();
        });
        assertScanned(activity, "扫描结果：" + TEXT);
    }

    @Test
    public void galleryImageWithCodeReturnsItsText() throws Exception {
        Activity activity = start();
        pick(activity, png(code(300)));
        assertScanned(activity, "图片中二维码结果：" + TEXT);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryFailuresKeepTheScreenOpen() throws Exception {
        Activity activity = start();
        pick(activity, null);
        assertFalse(activity.isFinishing());
        // A new BitMatrix has no bits set, so this PNG is plain white and holds no code to find.
        pick(activity, png(new BitMatrix(300)));
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Bytes that are not an image fail before any decoding, and the test tells this case apart
        // by its own toast.
        pick(activity, "no image".getBytes());
        assertEquals("无法加载图片", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // None of the failures may send anything to the script.
        assertTrue(ShadowLog.getLogsForTag("JsbBridge").isEmpty());
    }

    @Test
    public void closeButtonCancels() {
        Activity activity = start();
        activity.findViewById(R.id.closeButton).performClick();
        assertResult(activity, Activity.RESULT_CANCELED, "");
    }

    @Test
    public void backCancels() {
        Activity activity = start();
        activity.onBackPressed();
        assertResult(activity, Activity.RESULT_CANCELED, "");
    }
}
