package com.dallatix.FocusRealtaAumentata.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class GeneralUtil {

    /**
     * Schermo intero e nessun titolo. Must be called before super.onCreate, while the window has
     * no content yet.
     */
    public static void setWindowSettings(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * @return vero se la rete attiva è connessa
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The server sends product_publish_data as "yyyy-MM-dd"; it is shown as "dd/MM/yyyy", e.g.
     * "2026-11-01" gives "01/11/2026". Text in any other form is returned as it is.
     */
    public static String formatDate(String date) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * @param timestamp secondi dall'epoch, come i timestamp inviati dal server
     * @return vero se il timestamp non è più vecchio di days giorni
     */
    public static boolean isNewerThanDays(Long timestamp, int days) {
        return System.currentTimeMillis() / 1000 - timestamp <= days * 24L * 60 * 60;
    }
}
