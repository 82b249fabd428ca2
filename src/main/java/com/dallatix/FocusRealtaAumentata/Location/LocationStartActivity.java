/*
 * Entry screen for the location feature: it shows an instruction image, asks for fine and coarse
 * location permissions, and checks that GPS or network location is enabled. When all of that
 * succeeds it moves on to ServerConnectionActivity after a delay. Denial that can no longer be
 * asked again, or Cancel on the services dialog, goes through exitFromLocation back to Splash.
 */
package com.dallatix.FocusRealtaAumentata.Location;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.ServerConnectionActivity;
import com.dallatix.FocusRealtaAumentata.Splash;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;

public class LocationStartActivity extends AppCompatActivity {

    /**
     * Identifies this screen's permission request when the result comes back in
     * onRequestPermissionsResult.
     */
    private final int RequestPermissionCode = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        GeneralUtil.setWindowSettings(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_start);

        ImageView splashscreen_img = (ImageView) findViewById(R.id.splashscreen_img);
        splashscreen_img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.istruzioni_nearme));

        // Asked on every onCreate; the flow continues in onRequestPermissionsResult.
        requestLocationPermission();

    }

    private void requestLocationPermission(){
        ActivityCompat.requestPermissions(LocationStartActivity.this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty result, which Android delivers when the request is interrupted, is ignored, and
        // the screen then waits.
        if (requestCode == RequestPermissionCode && grantResults.length > 0) {

            // The indexes follow the order of the request array: 0 is fine location and 1 is
            // coarse location.
            boolean FineLocation = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean CoarseLocation = grantResults[1] == PackageManager.PERMISSION_GRANTED;

            // Both must be granted. A denial asks again while the system can still show the
            // request; once the user has refused for good, the screen returns to Splash.
            if (FineLocation && CoarseLocation) {
                Toast.makeText(LocationStartActivity.this, "Permission Granted", Toast.LENGTH_LONG).show();
                checkLocationService();
            } else {
                Toast.makeText(LocationStartActivity.this, "Permission Denied", Toast.LENGTH_LONG).show();
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestLocationPermission();
                } else {
                    exitFromLocation();
                }
            }
        }

    }


    private void checkLocationService() {

        // If no LocationManager is returned, the screen does nothing further.
        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (lm != null){

            boolean gps_enabled = false;
            boolean network_enabled = false;
    
            // Each provider is checked on its own, so an exception leaves only that provider
            // counted as disabled.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
    
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            // One enabled provider is enough; with none, Retry runs this check again and Cancel
            // exits.
            if(!gps_enabled && !network_enabled){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Attenzione");
                builder.setMessage("I Servizi di posizione non sono abilitati. Abilita il gps per utilizzare questa funzionalità.");
                builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkLocationService();
                    }
                });

                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitFromLocation();
                    }
                });
                builder.show();
            }
            else{
                goToServerConnectionActivity();
            }
        }
    }

    private void goToServerConnectionActivity(){
        // After 3000 ms, ServerConnectionActivity opens with no transition animation and this
        // screen finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(LocationStartActivity.this, ServerConnectionActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                LocationStartActivity.this.overridePendingTransition(0, 0);
                startActivity(myIntent);
                finish();
            }
        }, 3000);
    }

    /**
     * Stores the same start_type "last" as LocationActivity's back handling before returning to
     * Splash.
     */
    private void exitFromLocation(){

        SharedPreferences preferences = getSharedPreferences("Magazines", MODE_PRIVATE);
        SharedPreferences.Editor savingEditor = preferences.edit();
        savingEditor.putString("start_type", "last");
        savingEditor.apply();

        startActivity(new Intent(this, Splash.class));
        finish();

    }

}
