/*
 * Gates entry to WelcomeActivity on runtime permissions and the GPS provider. onCreate shows a
 * full-screen splash with the app version, picks a branding variant and registers a
 * PermissionHelper callback. onResume asks the helper to check permissions unless the permission
 * dialog is showing. On success, a disabled GPS provider brings up a dialog that offers location
 * settings or exit; otherwise gotoWelcome starts WelcomeActivity and finishes this activity. A
 * denied permission shows a reusable dialog that either closes the activity or opens an intent
 * supplied by the helper.
 */
package com.jieli.launcher;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetoothplayer.PermissionHelper;
import com.jieli.bluetoothplayer.WelcomeActivity;
import com.jieli.dialog.CommonDialog;
import com.jieli.resources.listener.FragmentViewListener;
import com.zhongxinagda.bluetoothplayer.R;

public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = LauncherActivity.class.getSimpleName();
    private ImageView logoView;

    private int permissionRequestCode = 7117;
    private int gpsRequestCode = 8118;
    private CommonDialog permissionDialog;
    /**
     * Passed to PermissionHelper in onCreate. showPermissionDialog has prompt text for each of
     * these six permissions and for a few others.
     */
    private String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    private boolean launched = false;
    private PermissionHelper permissionHelper;
    /**
     * A message whose what is 0x2222 triggers gotoWelcome, and other values are ignored. Returning
     * false lets the Handler's own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 0x2222:
                         gotoWelcome();
                        break;
                }
            }
            return false;
        }
    });

    /**
     * 显示权限提醒对话框
     */
    private void showPermissionDialog(String permission, Intent intent) {
        // Builds a Chinese prompt from a fixed opening, a phrase chosen by permission, and a
        // settings path that includes the app name. Paired permissions share a phrase, so
        // ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION produce the same text.
        StringBuilder sb = new StringBuilder();
        sb.append("为了能正常的使用软件，请");
        if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
            sb.append("允许使用麦克风");
        } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
            sb.append("允许读取手机信息");
        } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            sb.append("允许获取定位信息");
        } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            sb.append("允许获取定位信息");
        } else if (permission.equals(Manifest.permission.BLUETOOTH)) {
            sb.append("允许使用蓝牙");
        } else if (permission.equals(Manifest.permission.BLUETOOTH_ADMIN)) {
            sb.append("允许使用蓝牙");
        } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            sb.append("允许文件读写");
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            sb.append("允许文件读写");
        }else if(permission.equals(Manifest.permission.WRITE_SETTINGS)){
            sb.append("允许使用修改手机设置");
        }else {
            // A permission with no phrase returns before any dialog is built or shown.
            return;
        }
        sb.append("操作路径为：");
        sb.append("设置>应用管理>"+getString(R.string.app_name)+">权限");
        // The dialog is built once and then reused. Later calls replace only the builder's content
        // text, and the listeners keep whatever they captured when the dialog was built.
        if (permissionDialog == null) {
            permissionDialog = CommonDialog.newBuilder().setTitle(getString(R.string.dialog_notify))
                    .setContent(sb.toString())
                    .setLeftText(getString(R.string.dialog_notify_btn_no))
                    .setRightText(getString(R.string.action_settings))
                    .setLeftListener(new FragmentViewListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            // Declining closes the launcher without ever reaching WelcomeActivity.
                            finish();
                        }
                    })
                    .setRightListener(new FragmentViewListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            // Opens the helper's intent, then dismisses the dialog so that the
                            // next onResume is free to check permissions again.
                            startActivity(intent);
                            if (permissionDialog != null) {
                                permissionDialog.dismiss();
                            }
                        }
                    }).build();
        } else {
            Log.e(TAG, sb.toString());
            if (permissionDialog.getBuilder() != null)
                permissionDialog.getBuilder().setContent(sb.toString());
        }
        // The isShowing check keeps show() from running on a dialog fragment that is already on
        // screen when denials arrive back to back.
        if(!permissionDialog.isShowing())
        {
            Log.e(TAG, sb.toString());
            permissionDialog.show(getSupportFragmentManager(), "request_permission");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Request for without title  */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.welcome_layout);
        logoView = (ImageView) findViewById(R.id.btlogo);

        Log.e("onCreate", "onCreate 1");
        // The callbacks are registered here but nothing is checked yet. The first check happens in
        // onResume.
        permissionHelper = new PermissionHelper(requiredPermissions, this);
        permissionHelper.setCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "onSuccess ");
                LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // A null LocationManager skips the GPS check and goes straight to WelcomeActivity.
                if (null != locationManager && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //gps if not open
                    showGpsDialog();
                } else {
                    gotoWelcome();
                }
            }

            @Override
            public void onPermissionDenied(String permission, Intent intent) {
                showPermissionDialog(permission, intent);
            }
        });

        TextView versionView = (TextView) findViewById(R.id.app_version);
        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            // A versionName of 1.2 shows as - V1.2. showHotsatLayout hides this view again.
            versionView.setText("- V" + pi.versionName);
            // The variant is chosen by comparing the application's label resource id with
            // app_name_hotsat.
            if(pi.applicationInfo.labelRes == R.string.app_name_hotsat){
                showHotsatLayout();
            }else {
                showDefaultLayout();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version text and the variant are left as the XML
            // defines them.
            e.printStackTrace();
        }
    }

    private void showHotsatLayout(){
        ((ImageView)findViewById(R.id.btlogo)).setImageResource(R.drawable.ic_welcome_hotsat_black);
        findViewById(R.id.app_name).setVisibility(View.GONE);
        findViewById(R.id.app_tip).setVisibility(View.GONE);
        findViewById(R.id.app_version).setVisibility(View.GONE);
    }

    /**
     * The default variant keeps the welcome_layout views as inflated.
     */
    private void showDefaultLayout(){

    }


    @Override
    protected void onDestroy() {
        permissionDialog = null;
        super.onDestroy();
    }


    private void gotoWelcome() {
        Log.e("SpeechAiManager", "toMainActivity");
        final Intent intent = new Intent(LauncherActivity.this, WelcomeActivity.class);
        LauncherActivity.this.startActivity(intent);
        // Finishing removes the launcher from the back stack, so pressing back in WelcomeActivity
        // does not return here.
        LauncherActivity.this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The results are forwarded so that the helper, whose callback was set in onCreate, can
        // act on them.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipping the check while the permission dialog is up avoids stacking a new request on
        // top of it. After the dialog is dismissed, for example on return from settings, the check
        // runs again.
        if(permissionDialog == null || !permissionDialog.isShowing()) {
            permissionHelper.checkPermissions();
        }


    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.e("onStop", "onStop 1");
        // Dismissing on stop means the dialog is not showing when the activity comes back, so
        // onResume checks permissions again.
        if (permissionDialog!= null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    private CommonDialog gpsDialog;

    private void showGpsDialog() {
        // Built lazily. Because dismissGpsDialog clears the field, each showing after a dismissal
        // builds a new instance.
        if (null == gpsDialog) {
            gpsDialog = CommonDialog.newBuilder()
                    .setTitle(getString(R.string.dialog_notify))
                    .setContent(getString(R.string.open_gpg_tip))
                    .setLeftText(getString(R.string.dialog_notify_btn_no))
                    .setRightText(getString(R.string.action_settings))
                    .setLeftListener(new FragmentViewListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            dismissGpsDialog();
                            finish();
                            // After finish, System.exit(0) ends the whole process, not just this
                            // activity.
                            System.exit(0);
                        }
                    })
                    .setRightListener(new FragmentViewListener() {
                        @Override
                        public void onClick(View view, DialogFragment dialog) {
                            dismissGpsDialog();
                            // Opens the system location settings with gpsRequestCode. On return,
                            // onResume asks the helper to check permissions again.
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), gpsRequestCode);
                        }
                    })
                    .build();
        }
        if (!gpsDialog.isShowing()) {
            gpsDialog.show(getSupportFragmentManager(), "notify_gps_dialog");
        }

    }

    private void dismissGpsDialog() {
        if (null != gpsDialog) {
            // dismiss() is called only while the dialog is showing and the activity is not destroyed.
            // The reference is cleared either way.
            if (gpsDialog.isShowing() && !isDestroyed()) {
                gpsDialog.dismiss();
            }
            gpsDialog = null;
        }
    }


}
