/*
 * Runs a one-shot barcode scan. onCreate either builds the detector and camera at once or first
 * asks for the camera permission; onRequestPermissionsResult then builds them on a grant and
 * cancels otherwise. Detections are handed to the UI thread, where returnBarcode finishes with the
 * first barcode. The camera starts when the preview surface exists and stops when the surface goes
 * away. The caller chooses autofocus with the boolean extra "AutoFocus", which is false when
 * absent.
 */
package com.prisatia.rrlib2.barcodehelper;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.prisatia.rrlib2.R;

import java.io.IOException;

/**
 * Shows the camera and reads barcodes with Play services' detector. The first barcode read is
 * returned as the extra "Barcode" with CommonStatusCodes.SUCCESS.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {
    public static final String BarcodeObject = "Barcode";
    /**
     * Matched in onRequestPermissionsResult; a result carrying any other request code cancels the
     * scan.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    private CameraSource mCameraSource;
    private SurfaceView mPreview;
    /**
     * Detections keep arriving frame after frame until the activity is gone, and each one posts a
     * call, so this flag lets only the first call set the result.
     */
    private boolean mReturned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        mPreview = (SurfaceView) findViewById(R.id.barcode_preview);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(getIntent().getBooleanExtra("AutoFocus", false));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    private void createCameraSource(boolean autoFocus) {
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // receiveDetections runs off the UI thread, hence the hop back to it; frames with no
        // barcode are ignored.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0) {
                    // When a frame holds several barcodes, valueAt(0) takes whichever one the
                    // array holds first.
                    runOnUiThread(() -> returnBarcode(barcodes.valueAt(0)));
                }
            }
        });

        if (!barcodeDetector.isOperational()) {
            // The detector's native parts are not on this device (yet).
            Toast.makeText(this, "Barcode detector is not available on this device.", Toast.LENGTH_LONG).show();
            // The caller gets CommonStatusCodes.ERROR with no data intent.
            setResult(CommonStatusCodes.ERROR);
            finish();
            return;
        }

        // Uses the back camera with a requested 1600x1024 preview at 15 frames per second;
        // CameraSource picks the closest size the camera supports.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setAutoFocusEnabled(autoFocus)
                .build();

        // The camera can start only once the surface exists, so starting is tied to
        // surfaceCreated. A failed start, including a SecurityException from a missing permission,
        // ends the scan with ERROR.
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                try {
                    mCameraSource.start(holder);
                } catch (IOException | SecurityException e) {
                    setResult(CommonStatusCodes.ERROR);
                    finish();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // stop frees the camera while the surface is gone; release in onDestroy also frees
                // the detector.
                mCameraSource.stop();
            }
        });
    }

    private void returnBarcode(Barcode barcode) {
        if (mReturned) {
            return;
        }
        mReturned = true;
        Intent data = new Intent();
        data.putExtra(BarcodeObject, barcode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Proceeds only on a grant; a denial, or an empty result from an interrupted request,
        // returns RESULT_CANCELED.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(getIntent().getBooleanExtra("AutoFocus", false));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null when permission was refused or the detector was not operational, since the
        // camera is never built in those cases.
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }
}
