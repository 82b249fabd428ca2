/*
 * Scans a QR code through a full-screen camera view, stores what it reads in the "Magazines"
 * preferences and then opens ServerConnectionActivity with the FROM_QR extra. When the device is
 * online, the code's text is parsed as JSON, and its "id" and optional "scene_id" are saved with
 * start_type "test". onCreate first sets start_type to "last", so only a scan carrying an "id"
 * replaces it. Text that is not JSON shows a dialog and resumes scanning, while being offline
 * shows a dialog whose button still moves on to the server screen.
 */
package com.dallatix.FocusRealtaAumentata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class QRActivity extends Activity implements ZXingScannerView.ResultHandler
{
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        GeneralUtil.setWindowSettings(this);
        super.onCreate(savedInstanceState);

        // Default start type for a session opened here; it stays "last" unless a scanned code
        // contains an "id".
        SharedPreferences preferences = getSharedPreferences("Magazines", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("start_type", "last");
        editor.apply();

        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The handler is registered again on each resume, because onPause and onStop stop the
        // camera and startCamera reopens it.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult)
    {
        // When offline the scanned text is never parsed or stored; only the dialog below is shown.
        if(GeneralUtil.isOnline(this))
        {
            try
            {
                // The code must hold a JSON object, for example {"id":"12","scene_id":"3"}, which
                // stores magazine_qr_ID "12", scene_qr_ID "3" and start_type "test"; plain text
                // such as "hello" throws JSONException.
                JSONObject root = new JSONObject(rawResult.getText());
                String idValue = "";
                String sceneIDValue = "";

                // A valid object without "id" writes nothing, so start_type keeps "last", but the
                // flow still reaches downloadQRData below.
                if (root.has("id"))
                {
                    idValue = root.getString("id");

                    SharedPreferences preferences = getSharedPreferences("Magazines", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("magazine_qr_ID", idValue);

                    // scene_qr_ID is written only when present; a value saved by an earlier scan
                    // is not removed.
                    if (root.has("scene_id"))
                    {
                        sceneIDValue = root.getString("scene_id");
                        editor.putString("scene_qr_ID", sceneIDValue);
                    }
                    editor.putString("start_type", "test");
                    editor.apply();
                }
            } catch (JSONException e)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Codice non riconosciuto");
                dialog.setMessage("Controlla e riprova!");
                dialog.setNeutralButton("ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Re-registers the handler and resumes the preview of the camera, which is
                        // still open, so another code can be scanned.
                        mScannerView.setResultHandler(QRActivity.this);
                        mScannerView.resumeCameraPreview(QRActivity.this);
                    }
                });
                dialog.create().show();
                // Stay on the scanner so the user can try again
                return;
            }

            // Only reached after a successful parse, because the catch block returns.
            mScannerView.stopCamera();
            downloadQRData();
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(QRActivity.this);
                    dialog.setTitle("Nessuna connessione");
                    dialog.setMessage("Controlla e riprova!");
                    dialog.setNeutralButton("ok", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Pressing ok opens the server screen even though nothing from this
                            // scan was saved.
                            downloadQRData();
                        }
                    });
                    dialog.create().show();
                }
            });
        }
    }

    /**
     * Stops the scanner and starts the server connection activity
     */
    private void downloadQRData()
    {
        mScannerView.stopCamera();

        Intent serverActivity = new Intent(getApplicationContext(), ServerConnectionActivity.class);

        // NEW_TASK with CLEAR_TASK empties the current task, so ServerConnectionActivity becomes
        // its only activity.
        int flag = android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP | android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
        serverActivity.setFlags(flag);
        serverActivity.putExtra("FROM_QR", true);

        startActivity(serverActivity);

        finish();
    }

    @Override
    public void onBackPressed()
    {
        Intent splash = new Intent(this, Splash.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing Splash in the stack, removes the activities
        // above it and delivers this intent to it instead of creating a new one.
        splash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(splash);
        finish();
        super.onBackPressed();
    }
}
