/*
 * Shows a portrait camera scanner and offers a gallery button to decode a barcode from a chosen
 * image instead. Either success path sends the decoded text to the script side through JsbBridge
 * under "QRCODEResult", as a JSON object with a "code" field. It then returns the raw text to the
 * caller in the SCAN_RESULT extra with RESULT_OK and finishes. The close button, back navigation
 * and setup failures all return RESULT_CANCELED with an empty SCAN_RESULT. The barcodeView and
 * captureManager fields are assigned in onCreate; the lifecycle methods null-check them because
 * setup can finish the activity before they are set.
 */
package com.lanviza.audiosdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cocos.lib.JsbBridge;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class PaipaiCaptureActivity extends AppCompatActivity {

    private static final String TAG = "CaptureActivity";
    /**
     * Request code passed to startActivityForResult in pickImage and matched in onActivityResult,
     * so only the gallery pick's result is decoded.
     */
    private static final int REQUEST_CODE_SCAN_IMAGE = 101;
    private DecoratedBarcodeView barcodeView;
    private CaptureManager captureManager;

    private void cancelScan() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("SCAN_RESULT", "");
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Loads the whole image at full size and copies every pixel into an int array of width *
     * height entries. For example, a 4000 x 3000 photo needs 12,000,000 ints, about 48 MB, on top
     * of the bitmap itself. When nothing is decoded, the activity stays open so the user can
     * retry.
     */
    private void decodeImage(Uri imageUri) {
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
                return;
            }
            
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            // A stride equal to width packs the rows back to back, which is the layout
            // RGBLuminanceSource expects.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            
            // With no hints, MultiFormatReader tries its default set of formats, so this path is
            // not limited to the four formats given to the camera decoder. A decode that finds
            // nothing throws, and the exception lands in the catch below.
            MultiFormatReader reader = new MultiFormatReader();
            Result result = reader.decode(binaryBitmap);
            
            Log.d(TAG, "decodeQRCodeFromImage: result=" + result);
            if (result != null) {
                Toast.makeText(this, "图片中二维码结果：" + result.getText(), Toast.LENGTH_LONG).show();
                // Double quotes in the text become single quotes before JSONObject.quote escapes
                // the rest. For example, the text a"b is sent as {"code":"a'b"}, while the
                // SCAN_RESULT extra keeps the unaltered text.
                JsbBridge.sendToScript("QRCODEResult", "{\"code\":" + JSONObject.quote(result.getText().replaceAll("\"", "'")) + "}");
                // Return result to the caller
                Intent returnIntent = new Intent();
                returnIntent.putExtra("SCAN_RESULT", result.getText());
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                Toast.makeText(this, "未能在图片中识别到二维码", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "decodeQRCodeFromImage: " + e.getMessage());
            Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Camera counterpart of decodeImage: same script message, same result intent. decodeContinuous
     * keeps delivering results, so the first one that reaches here ends the scan by finishing the
     * activity.
     */
    private void handleScanResult(BarcodeResult scanResult) {
        Log.d(TAG, "handleDirectScanResult: " + scanResult.getText());
        Toast.makeText(this, "扫描结果：" + scanResult.getText(), Toast.LENGTH_SHORT).show();
        JsbBridge.sendToScript("QRCODEResult", "{\"code\":" + JSONObject.quote(scanResult.getText().replaceAll("\"", "'")) + "}");
        // Return result to the caller
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SCAN_RESULT", scanResult.getText());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void onGalleryClicked(View v) {
        pickImage();
    }

    private void onCloseClicked(View v) {
        cancelScan();
    }

    private void onScanResult(BarcodeResult result) {
        handleScanResult(result);
    }

    /**
     * ACTION_GET_CONTENT with an image MIME type lets any installed content provider supply the
     * picture. The chosen Uri comes back through onActivityResult.
     */
    private void pickImage() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, REQUEST_CODE_SCAN_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled picker, a foreign request code or a missing Uri is ignored, which leaves the
        // camera scanner running.
        if (requestCode == REQUEST_CODE_SCAN_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                decodeImage(imageUri);
            }
        }
    }

    /**
     * The result must be set before super.onBackPressed, because that call finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // Return empty result to the caller
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SCAN_RESULT", "");
        setResult(RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "========== onCreate START ==========");
        try {
            // super.onCreate and setContentView sit inside the try, so a layout inflation failure
            // returns a cancelled result instead of crashing.
            super.onCreate(savedInstanceState);
            Log.d(TAG, "super.onCreate completed");
            
            // Portrait is requested here and again in onResume.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.d(TAG, "Screen orientation set to portrait");
            
            setContentView(R.layout.capture_activity);
            Log.d(TAG, "setContentView completed");
        } catch (Exception e) {
            Log.e(TAG, "Error in onCreate: " + e.getMessage(), e);
            // Return cancelled result on error
            Intent returnIntent = new Intent();
            returnIntent.putExtra("SCAN_RESULT", "");
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            return;
        }

        // Setup button click listeners
        try {
            Button galleryButton = findViewById(R.id.galleryButton);
            if (galleryButton != null) {
                // Method references route clicks to the private handlers. A missing button is only
                // logged, so the scanner still starts without it.
                galleryButton.setOnClickListener(this::onGalleryClicked);
                Log.d(TAG, "Gallery button listener set");
            } else {
                Log.e(TAG, "Gallery button not found");
            }

            Button closeButton = findViewById(R.id.closeButton);
            if (closeButton != null) {
                closeButton.setOnClickListener(this::onCloseClicked);
                Log.d(TAG, "Close button listener set");
            } else {
                Log.e(TAG, "Close button not found");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting button listeners: " + e.getMessage(), e);
        }

        // Initialize barcode scanner
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128);
        
        // The formats list above restricts camera decoding to QR codes plus three 1D symbologies:
        // Code 39, Code 93 and Code 128.
        try {
            barcodeView = findViewById(R.id.barcodeView);
            Log.d(TAG, "BarcodeView found: " + (barcodeView != null));
            
            // The scanner view is required. Without it, the activity cancels and returns before
            // any camera setup or CaptureManager creation.
            if (barcodeView == null) {
                Log.e(TAG, "BarcodeView is null, cannot continue");
                Intent returnIntent = new Intent();
                returnIntent.putExtra("SCAN_RESULT", "");
                setResult(RESULT_CANCELED, returnIntent);
                finish();
                return;
            }
            
            Log.d(TAG, "Setting decoder factory...");
            barcodeView.setDecoderFactory(new DefaultDecoderFactory(formats));
            
            Log.d(TAG, "Initializing from intent...");
            // Applies scan settings carried by the launching intent to the decorated view.
            barcodeView.initializeFromIntent(getIntent());
            
            Log.d(TAG, "Setting decode continuous...");
            // Registers onScanResult to receive each barcode decoded from the live preview, not
            // just the first one.
            barcodeView.getBarcodeView().decodeContinuous(this::onScanResult);

            Log.d(TAG, "Creating capture manager...");
            // CaptureManager receives the activity's lifecycle calls below. It also reads the
            // intent and any saved state, so it is created only after the view is fully
            // configured.
            captureManager = new CaptureManager(this, barcodeView);
            captureManager.initializeFromIntent(getIntent(), savedInstanceState);
            
            Log.d(TAG, "Resuming barcode view...");
            // Starts the camera preview immediately rather than waiting for onResume.
            barcodeView.resume();
            Log.d(TAG, "========== onCreate COMPLETED ==========");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing barcode scanner: " + e.getMessage(), e);
            // Return empty result on error
            Intent returnIntent = new Intent();
            returnIntent.putExtra("SCAN_RESULT", "");
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // captureManager stays null when onCreate aborted early, so the call is guarded.
        if (captureManager != null) {
            captureManager.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the manager and then the view directly, so the camera is released while the
        // activity is in the background.
        super.onPause();
        if (captureManager != null) {
            captureManager.onPause();
        }
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-requests portrait on every resume, in case the orientation changed while the activity
        // was paused.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (captureManager != null) {
            captureManager.onResume();
        }
    }
}
