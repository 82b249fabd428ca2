/*
 * Shows the launch screen, settles the start mode and routes to the next screen after timed
 * delays. onCreate resets start_type to last unless it is nearme, subscribes to a messaging topic
 * and requests the instance token. It then either goes to LocationStartActivity or runs the splash
 * sequence. The splash sequence shows one image, switches to an instructions image after 2000 ms
 * and, from API 23 on, checks or requests internet and storage permissions;
 * ServerConnectionActivity starts another 2000 ms after all of them are granted. A denial leaves
 * the instructions image on screen.
 */
package com.dallatix.FocusRealtaAumentata;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dallatix.FocusRealtaAumentata.Location.LocationStartActivity;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;

public class Splash extends Activity {
    ImageView splashscreen_img;
    private final int RequestPermissionCode = 1003;
    /**
     * Delay in ms for each Handler step; the normal path waits it twice, about 4000 ms in all,
     * before ServerConnectionActivity opens.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        GeneralUtil.setWindowSettings(this);
        super.onCreate(icicle);

        SharedPreferences sharedPreferences = this.getSharedPreferences("Magazines", MODE_PRIVATE);

        String start_type = sharedPreferences.getString("start_type", "last");

        // Any value except nearme, including old or test, is turned back into last, so nearme is
        // the only mode that survives to the next launch from here.
        if(!start_type.equals("nearme")){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("start_type", "last");
            editor.apply();
        }

        setContentView(R.layout.splash);

        splashscreen_img = (ImageView) findViewById(R.id.splashscreen_img);

        FirebaseMessaging.getInstance().subscribeToTopic("focus-android");

        // The token is only read when the task succeeds; a failed task returns early.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        Objects.requireNonNull(task.getResult()).getToken();
                    }
                });

        // Uses the value read before the reset above, so nearme keeps its own path.
        if(start_type.equals("nearme"))
            goToLocation();
        else
            showSplash();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void showSplash() {
        splashscreen_img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.splash));

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                // The instructions image replaces the splash image before permissions are handled.
                splashscreen_img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.istruzioni));


                            /*
                             * See If already permissions are granted
                             * Else request for permissions
                             * */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // checkPermissions starts the next screen by itself when all three are
                    // granted; the returned value only chooses between the toast and the request.
                    if (checkPermissions()) {
                        Toast.makeText(Splash.this, "All Permissions Granted Successfully", Toast.LENGTH_LONG).show();

                    } else {
                        RequestMultiplePermission();
                    }
                } else {
                    // Below API 23 permissions are granted at install, so the app moves on without
                    // asking.
                    goToServerConnectionActivity();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    private void goToLocation() {
        splashscreen_img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nearme));

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this, LocationStartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);
                startActivity(intent);
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Waits another SPLASH_DISPLAY_LENGTH, then opens ServerConnectionActivity without animation
     * and finishes the splash.
     */
    public void goToServerConnectionActivity() {

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this, ServerConnectionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);
                startActivity(intent);
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * The order of the array fixes the grantResults indexes read in onRequestPermissionsResult: 0
     * internet, 1 read, 2 write.
     */
    private void RequestMultiplePermission() {

        // Creating String Array with Permissions.
        ActivityCompat.requestPermissions(Splash.this, new String[]
                {
                        Manifest.permission.INTERNET,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, RequestPermissionCode);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:
                // All three must be granted to continue; after a denial nothing is requested again
                // and the screen stays as it is.
                if (grantResults.length > 0) {
                    boolean InternetPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadExternalStoragePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean WriteExternalStoragePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    if (InternetPermission && ReadExternalStoragePermission && WriteExternalStoragePermission) {
                        Toast.makeText(Splash.this, "Permission Granted", Toast.LENGTH_LONG).show();

                        goToServerConnectionActivity();
                    } else {
                        Toast.makeText(Splash.this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Besides returning whether all three permissions are granted, it schedules
     * ServerConnectionActivity when they are.
     */
    public boolean checkPermissions() {
        int InternetPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET);
        int ExternalStoragePermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int ReadExternalStoragePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (InternetPermissionResult == PackageManager.PERMISSION_GRANTED && ExternalStoragePermissionResult == PackageManager.PERMISSION_GRANTED && ReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            goToServerConnectionActivity();
        }

        return InternetPermissionResult == PackageManager.PERMISSION_GRANTED && ExternalStoragePermissionResult == PackageManager.PERMISSION_GRANTED && ReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED;
    }
}
