/*
 * Builds the feedback form and reads the server settings from the raw config through
 * ConfigurationManager. A send tap hands the trimmed text to SendFeedbackTask, which builds the
 * JSON body and POSTs it off the UI thread, reducing the outcome to a boolean. onPostExecute then
 * shows a toast on the UI thread. localConfiguration is filled in onCreate and only read by the
 * task, so the task depends on onCreate having run.
 */
package com.dallatix.FocusRealtaAumentata;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dallatix.FocusRealtaAumentata.manager.ConfigurationManager;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Sends the user's text with the app's CLIENT_ID to the server's upload path. An empty text is
 * refused; after a successful send the screen closes.
 */
public class FeedbackActivity extends Activity {

    private EditText feedback_text;
    private Hashtable<String, String> localConfiguration;

    //connection settings
    private int connectionTimeout = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GeneralUtil.setWindowSettings(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // A missing key reads as null: with no REMOTE_SERVER the URL becomes "null/..." (no
        // protocol), so opening it throws and the task reports failure.
        ConfigurationManager configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(this, R.raw.config);
        localConfiguration = configurationManager.getLocalConfiguration();

        feedback_text = findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only input count as empty, e.g. "   " becomes "" and
                // only shows the toast.
                String text = feedback_text.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(FeedbackActivity.this, "Scrivi il tuo messaggio prima di inviarlo", Toast.LENGTH_SHORT).show();
                } else {
                    // Each tap starts its own task on the shared pool, so it runs alongside, not
                    // queued behind, other AsyncTasks.
                    new SendFeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
                }
            }
        });
    }

    /**
     * Posts {"type": "feedback", "client_id", "feedback"} as JSON, beside the analytics sessions
     * sent to the same path. An HTTP status below 400 counts as sent.
     */
    class SendFeedbackTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... texts) {
            try {
                JSONObject feedback = new JSONObject();
                feedback.put("type", "feedback");
                feedback.put("client_id", localConfiguration.get("CLIENT_ID"));
                // texts[0] is the single trimmed string passed by onClick.
                feedback.put("feedback", texts[0]);

                HttpURLConnection connection = (HttpURLConnection) new URL(localConfiguration.get("REMOTE_SERVER") + localConfiguration.get("REMOTE_URL_PATH_UPLOAD")).openConnection();
                // 30000 ms applies to both connecting and reading; a timeout throws and ends in
                // the catch below as a failure.
                connection.setReadTimeout(connectionTimeout);
                connection.setConnectTimeout(connectionTimeout);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // Without doOutput the connection would not accept a request body.
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                // UTF-8 bytes keep accented Italian text intact in the body.
                os.write(feedback.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                // Error statuses come back as a code rather than an exception: 200 or 201 gives
                // true, 404 or 500 gives false.
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                return responseCode < 400;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Runs on the UI thread; the screen closes only on success, so after an error the
            // typed text stays for another try.
            if (sent) {
                Toast.makeText(getApplicationContext(), "Grazie per il tuo feedback!", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
