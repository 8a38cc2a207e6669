/*
 * Checks and requests Android runtime permissions for native code, with each kind chosen by a type
 * code from 1 to 7, and reports every outcome to nativeEvent on the render thread. init gives each
 * type its own request code, and it must run before any request, or else all types share code 0.
 * request calls getStatus and either answers at once or calls doRequest, which records the caller
 * id against the request code in params and asks the system on the UI thread. The activity's
 * permission result must be routed into onRequestPermissionsResult, which takes the pending caller
 * id back out by request code and decides the grant for that type. requestReason puts a two-button
 * dialog in front of doRequest.
 */
package com.lanveria.engine.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class PermissionsImpl {
    private final static int TYPE_START = 1;
    /**
     * Type codes that the native side passes to getStatus, request and requestReason; each one
     * selects the permission strings and the request code to use.
     */
    private final static int TYPE_CAMERA = 1;
    private final static int TYPE_PHOTO_LIBRARY = 2;
    private final static int TYPE_CONTACTS = 3;
    private final static int TYPE_PHONE_STATE = 4;
    private final static int TYPE_AUDIO_RECORD = 5;
    private final static int TYPE_GEO_LOCATION = 6;
    private final static int TYPE_EXTERNAL_STORAGE = 7;
    private final static int TYPE_END = 6;

    final private static int PERMISSION_ID_START = 0;
    /**
     * Request codes for each type; all of them are 0 until init spreads them out, and results can
     * only be told apart once they differ.
     */
    private static int REQ_ID_CAMERA = PERMISSION_ID_START;
    private static int REQ_ID_PHOTO_LIBRARY = PERMISSION_ID_START;
    private static int REQ_ID_CONTACTS = PERMISSION_ID_START;
    private static int REQ_ID_PHONE_STATE = PERMISSION_ID_START;
    private static int REQ_ID_AUDIO_RECORD = PERMISSION_ID_START;
    private static int REQ_ID_GEO_LOCATION = PERMISSION_ID_START;
    private static int REQ_ID_EXTERNAL_STORAGE = PERMISSION_ID_START;

    private static final int STATUS_NOT_DETERMINED = 0;
    private static final int STATUS_GRANTED = 1;
    private static final int STATUS_DENIED = 2;
    private static final int STATUS_RESTRICTED = 3;

    public interface Listener{
        void onGranted(boolean bGranted);
    }

    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Integer> params = new HashMap<Integer, Integer>();
    private static Object syncParams = new Object();

    private static void doRequest(final int type, final int id){
        final String[] permissions = getPermissionString(type);
        final int reqId = getRequestId(type);
        // The mapping is stored before the prompt is posted, so it already exists when the result
        // arrives.
        storeParam(id, reqId);
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(Device.getActivity(), permissions, reqId);
            }
        });
    }

    /**
     * Searches by value and returns the first caller id waiting on requestCode, removing it so
     * that each result answers one caller; returns -1 when none waits. If two ids wait on the same
     * type, HashMap iteration order decides which one is answered.
     */
    private static int extractParam(int requestId){
        int ret = -1;
        synchronized (syncParams) {
            for (Entry<Integer, Integer> entry : params.entrySet()) {
                if (requestId == entry.getValue()) {
                    ret = entry.getKey();
                    break;
                }
            }
            // Caller ids must be non-negative, because -1 means not found.
            if (ret >= 0)
                params.remove(ret);
        }
        return ret;
    }

    @SuppressLint("InlinedApi")
    private static String[] getPermissionString(int type){
        String[] permissions = null;
        switch (type){
            case TYPE_CAMERA:
                permissions = new String[1];
                permissions[0] = Manifest.permission.CAMERA;
                break;
            case TYPE_PHOTO_LIBRARY:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){  //API 16
                    permissions = new String[1];
                    permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                break;
            case TYPE_CONTACTS:
                permissions = new String[1];
                permissions[0] = Manifest.permission.READ_CONTACTS;
                break;
            case TYPE_PHONE_STATE:
                permissions = new String[1];
                permissions[0] = Manifest.permission.READ_PHONE_STATE;
                break;
            case TYPE_AUDIO_RECORD:
                permissions = new String[1];
                permissions[0] = Manifest.permission.RECORD_AUDIO;
                break;
            case TYPE_GEO_LOCATION:
                permissions = new String[2];
                permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
                permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;
            case TYPE_EXTERNAL_STORAGE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){  //API 16
                    permissions = new String[2];
                    permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                    permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
                break;
        }
        return permissions;
    }

    private static int getRequestId(int type){
        // Unknown types fall back to PERMISSION_ID_START.
        int reqId = PERMISSION_ID_START;
        switch (type){
            case TYPE_CAMERA:
                reqId = REQ_ID_CAMERA;
                break;
            case TYPE_PHOTO_LIBRARY:
                reqId = REQ_ID_PHOTO_LIBRARY;
                break;
            case TYPE_CONTACTS:
                reqId = REQ_ID_CONTACTS;
                break;
            case TYPE_PHONE_STATE:
                reqId = REQ_ID_PHONE_STATE;
                break;
            case TYPE_AUDIO_RECORD:
                reqId = REQ_ID_AUDIO_RECORD;
                break;
            case TYPE_GEO_LOCATION:
                reqId = REQ_ID_GEO_LOCATION;
                break;
            case TYPE_EXTERNAL_STORAGE:
                reqId = REQ_ID_EXTERNAL_STORAGE;
                break;
        }
        return reqId;
    }

    /**
     * Granted only when every listed permission is granted. Otherwise it returns DENIED if a
     * rationale should be shown for any of them, and NOT_DETERMINED if not.
     * shouldShowRequestPermissionRationale is false both before the first prompt and after "don't
     * ask again", so both of those cases come back as NOT_DETERMINED. For example, location with
     * fine granted but coarse not falls through to the rationale check.
     */
    static public int getStatus(int type){
        int state = STATUS_GRANTED;
        final String[] permissions = getPermissionString(type);
        if (permissions != null){
            if (2 == permissions.length){
                int permission0Status = ActivityCompat.checkSelfPermission(Device.getActivity(), permissions[0]);
                int permission1Status = ActivityCompat.checkSelfPermission(Device.getActivity(), permissions[1]);
                if (permission0Status != PackageManager.PERMISSION_GRANTED ||
                    permission1Status != PackageManager.PERMISSION_GRANTED){
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Device.getActivity(), permissions[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Device.getActivity(), permissions[1]))
                        state = STATUS_DENIED;
                    else
                        state = STATUS_NOT_DETERMINED;
                }
            }else{
                if (ActivityCompat.checkSelfPermission(Device.getActivity(), permissions[0])
                        != PackageManager.PERMISSION_GRANTED){
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Device.getActivity(), permissions[0]))
                        state = STATUS_DENIED;
                    else
                        state = STATUS_NOT_DETERMINED;
                }
            }
        }
        return state;
    }

    /**
     * Codes run in a row from startId: init(100) gives camera 100, photo library 101, contacts
     * 102, phone 103, audio 104, location 105 and storage 106. The range must not collide with
     * other request codes the activity uses.
     */
    static public void init(int startId){
        int index = startId;
        REQ_ID_CAMERA = index++;
        REQ_ID_PHOTO_LIBRARY = index++;
        REQ_ID_CONTACTS = index++;
        REQ_ID_PHONE_STATE = index++;
        REQ_ID_AUDIO_RECORD = index++;
        REQ_ID_GEO_LOCATION = index++;
        REQ_ID_EXTERNAL_STORAGE = index++;
    }

    static native void nativeEvent(int id, boolean granted);

    /**
     * Returns false when no pending caller waits on requestCode, so the result is not handled
     * here.
     */
    static public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean ret = true;
        int perId = extractParam(requestCode);
        if (perId >= 0){
            boolean granted = true;
            // For location, either the fine or the coarse grant is enough.
            if (requestCode == REQ_ID_GEO_LOCATION) {
                // results are empty when the request was interrupted
                granted = grantResults.length >= 2
                        && ((grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults[1] == PackageManager.PERMISSION_GRANTED));
            } else if (requestCode == REQ_ID_EXTERNAL_STORAGE) {
                // Both read and write must be granted, as getStatus asks.
                granted = grantResults.length >= 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            }else{
                // An empty result array, from an interrupted request, counts as denied.
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }
            onResult(perId, granted);
        }else
            ret = false;
        return ret;
    }

    /**
     * Posts to the render thread so that nativeEvent is always called there.
     */
    private static void onResult(final int id, final boolean granted){
        Device.getInstance().runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                nativeEvent(id, granted);
            }
        });
    }

    /**
     * Only NOT_DETERMINED opens the system prompt; GRANTED reports true and DENIED reports false
     * at once without prompting.
     */
    static public void request(final int type, final int id){
        // A type with no permission strings reports GRANTED here, so it answers true at once
        // without any prompt.
        int status = getStatus(type);
        if (status == STATUS_NOT_DETERMINED){
            doRequest(type, id);
        }else
            onResult(id, status == STATUS_GRANTED);
    }

    /**
     * Always shows the dialog, whatever the current status is. The confirm button goes to
     * doRequest, and the cancel button reports false for id without any system prompt.
     */
    static public void requestReason(final int type, final int id,
                                     String desc, String sure, String cancel){
        showDialog(desc,
                sure,
                cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doRequest(type, id);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResult(id, false);
                    }
                }
        );
    }

    private static void showDialog(final String message, final String ok, final String cancel,
                                   final android.content.DialogInterface.OnClickListener okListener,
                                   final android.content.DialogInterface.OnClickListener cancelListener){
        // Dialogs must be built on the UI thread. Only a button closes it, so the native side
        // always gets an answer.
        Device.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Device.getActivity()).setMessage(message)
                        .setPositiveButton(ok, okListener)
                        .setNegativeButton(cancel, cancelListener)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    /**
     * A second request with the same id replaces the earlier request code, so only one answer
     * comes back for that id.
     */
    private static void storeParam(int id, int reqId){
        synchronized (syncParams) {
            params.put(id, reqId);
        }
    }

}
