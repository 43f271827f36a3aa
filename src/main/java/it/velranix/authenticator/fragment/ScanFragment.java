/*
 * Shows a back-camera preview through Fotoapparat with a ScanFrameProcessor attached, and waits
 * for a broadcast carrying a scan result. Camera and storage permissions are checked on every
 * resume; the camera starts only when all are granted and stops on pause. ScanBroadcastReceiver is
 * registered non-exported in onCreate. When it receives ACTION, it unregisters itself and passes
 * the "scanResult" extra to the host's OnScanEventListener. The host must also implement
 * OnBackClickListener, which the toolbar's navigation button calls.
 */
package it.velranix.authenticator.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.view.CameraView;

import it.velranix.authenticator.R;
import it.velranix.authenticator.utils.ScanFrameProcessor;

import java.util.HashMap;
import java.util.Map;

public class ScanFragment extends Fragment {

    public interface OnScanEventListener {
        void onPermissionRequiredListener();

        void onScanResultSuccess(String scanResult);
    }

    private static final String LOG_TAG = "ScanFragment";
    public static final String TAG = "ScanFragment";

    private OnScanEventListener scanEventListener;
    /**
     * Each instance registers its own in onCreate and unregisters it in onDestroy.
     */
    private ScanBroadcastReceiver receiver;
    private OnBackClickListener onBackClickListener;
    private Fotoapparat fotoapparat;
    private CameraView cameraView = null;
    private Activity activity;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private final static int PERMISSION_ALL = 1;
    private final static String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Maps each requested permission to the message shown when it is denied.
     */
    private static final Map<String, Integer> fromRequestPermissionToMessage;

    static {
        fromRequestPermissionToMessage = new HashMap<>();
        fromRequestPermissionToMessage.put(PERMISSIONS[0], R.string.camera_permissione_required);
        fromRequestPermissionToMessage.put(PERMISSIONS[1], R.string.storage_permissione_required);
    }


    public ScanFragment() {
    }

    public static ScanFragment newInstance() {
        return new ScanFragment();
    }


    /**
     * Unregisters first so later broadcasts are not forwarded a second time. The exception is
     * swallowed, and receiver stays set, so onDestroy's second unregister also fails silently.
     */
    private void addTokenAndFinish(String token) {
        try {
            if (getContext() != null && receiver != null)
                getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        if (scanEventListener != null)
            scanEventListener.onScanResultSuccess(token);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_scan, container, false);

        cameraView = v.findViewById(R.id.camera_view);
        // Uses the first focus mode the camera supports: continuous picture, then auto, then
        // fixed.
        fotoapparat = Fotoapparat
                .with(getContext())
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusPicture(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .frameProcessor(new ScanFrameProcessor(getContext()))
                .build();
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        // activity is set in onCreate, which runs before onCreateView.
        if (activity != null) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        }
        toolbar.setNavigationOnClickListener(view -> {
            if (onBackClickListener != null) {
                onBackClickListener.onBackClick();
            }
        });
        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        try {
            scanEventListener = (OnScanEventListener) activity;
        } catch (Exception ex) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnScanEventListener");
        }
        try {
            onBackClickListener = (OnBackClickListener) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBackClickListener");
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new ScanBroadcastReceiver();
        ContextCompat.registerReceiver(getContext(), receiver,
                new IntentFilter(ScanBroadcastReceiver.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        activity = getActivity();
    }

    /**
     * Returns true only when Play services are available. For a user-resolvable error it shows the
     * library's error dialog with request code 2404, and it returns false either way.
     */
    private boolean checkGooglePlayAvailability() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int code = apiAvailability.isGooglePlayServicesAvailable(getContext());
        if (code == ConnectionResult.SUCCESS) {
            return true;
        }

        if (apiAvailability.isUserResolvableError(code)) {
            Dialog errorDialog = apiAvailability.getErrorDialog(activity, code, 2404);
            errorDialog.show();
        }
        return false;
    }

    private void requestPermissionThenOpenCamera() {
        // If any permission is missing, all of them are requested again. The camera is not started
        // from the result callback, only by this method once every permission is granted.
        if (!hasPermissions(getContext(), PERMISSIONS))
            requestPermissions(PERMISSIONS, PERMISSION_ALL);
        else
            fotoapparat.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int i = 0;
        for (String permission : permissions) {
            if (grantResults[i++] < 0) {
                if (scanEventListener != null) {
                    Toast.makeText(getContext(), fromRequestPermissionToMessage.get(permission), Toast.LENGTH_LONG)
                            .show();
                    scanEventListener.onPermissionRequiredListener();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        requestPermissionThenOpenCamera();
    }

    public class ScanBroadcastReceiver extends BroadcastReceiver {

        /**
         * Must match the action the scan broadcast is sent with, since the receiver filter uses
         * this value.
         */
        public static final String ACTION = "it.velranix.authenticator.ACTION_CODE_SCANNED";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null if the extra is missing, and forwarded as it is.
            String value = intent.getStringExtra("scanResult");
            addTokenAndFinish(value);

        }

    }

    /**
     * Returns false at the first permission not granted; a null context or null array returns
     * true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the fotoapparat.start() reached from onResume.
        fotoapparat.stop();
    }
}
