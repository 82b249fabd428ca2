/*
 * Shows a quiz in a WebView, either an index.html page from a cached asset package or an external
 * URL passed in the intent. The "external" boolean extra chooses the path: initInternal resolves
 * quiz_path from the cache and initGUIInternal loads it, or initExternal reads url and
 * initGUIExternal loads it when online. Each loader posts two delayed tasks on the main thread:
 * after 100 ms it configures and loads the page, and after 2000 ms it hides the loading text and
 * shows the view. Any playing sound is stopped on open, and the page is reloaded on back and on
 * stop.
 */
package com.dallatix.FocusRealtaAumentata;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;

public class QuizActivity extends Activity
{
    private WebView wv;
    private String url;

    private ProgressBar progressBar;
    private TextView loading_text, connection_need;
    private String quiz_path;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        GeneralUtil.setWindowSettings(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quiz);

        findViewById(R.id.quiz_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The close button runs the same logic as the back key.
                onBackPressed();
            }
        });

        // Stops any sound the shared SoundUtil instance is playing before the quiz opens.
        SoundUtil.getInstance(this).stopSound();

        wv = findViewById(R.id.mybrowser);
        // Replaces the whole user agent string with "Android".
        wv.getSettings().setUserAgentString( "Android" );
        progressBar = findViewById(R.id.progressBar);
        loading_text = findViewById(R.id.loading_text);
        connection_need = findViewById(R.id.connection_need);

        // A missing "external" extra counts as false and takes the cached internal path.
        if (getIntent().getBooleanExtra("external", false))
        {
            initExternal();
            initGUIExternal();
        } else
        {
            initInternal();
            initGUIInternal();
        }
    }

    private void initInternal()
    {
        AssetCacheEntry assetCacheEntry = null;
        // requireNonNull throws NullPointerException when the "asset" extra or its
        // "data_package_ref" entry is missing; that entry's "data_value" string is the cache key.
        Asset asset_on_tap = (Asset) getIntent().getSerializableExtra("asset");

        try
        {
            assetCacheEntry = ARMediaCacheManager.getInstance()
                    .readCacheForEntryWithKey(Objects.requireNonNull(Objects.requireNonNull(asset_on_tap).getData().get("data_package_ref")).getString("data_value"));
        } catch (JSONException e)
        {
            // On JSONException the entry stays null and quiz_path is left unset.
            e.printStackTrace();
        }

        if (assetCacheEntry != null)
        {
            String assetsPath = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator;
            String packageID = assetCacheEntry.getPackage_id();

            // Example: assets path "/a/m/", package id "p1" and package data "/./quiz/q.js" give
            // "/a/m/p1/./quiz/q.js", which the replace turns into "/a/m/p1/quiz/q.js".
            String correctAssetPath = assetsPath + packageID + assetCacheEntry.getPackage_data();
            correctAssetPath = correctAssetPath.replace("/./", "/");

            quiz_path = "";

            // Keeps the folder of the package data file and swaps the file name, so the example
            // gives "/a/m/p1/quiz/index.html"; a path with no slash leaves quiz_path as "".
            int lastSlash = correctAssetPath.lastIndexOf("/");
            if (lastSlash != -1)
            {
                quiz_path = correctAssetPath.substring(0, lastSlash) + "/index.html";
            }
        }
    }

    private void initGUIInternal()
    {
        wv.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loading_text.setVisibility(View.GONE);
        connection_need.setVisibility(View.GONE);

        // Only the loading text is visible during the wait; the progress bar stays hidden.
        loading_text.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                WebSettings settings = wv.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setAllowContentAccess(true);
                settings.setAllowFileAccess(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                // Local files can be loaded, but scripts on a file page may not read other file
                // URLs or other origins.
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
                wv.loadUrl("file://" + quiz_path);
                wv.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // http and https links open inside this same view; every other scheme,
                        // such as mailto:, is dropped, because true is returned for all URLs.
                        if (url.startsWith("http://") || url.startsWith("https://"))
                        {
                            view.loadUrl(url);
                        }
                        // Return true to indicate that the link is handled by the application
                        return true;
                    }
                });
            }
        }, 100);

        // Fixed delay: the view is shown after 2000 ms whether or not the page has finished
        // loading.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                progressBar.setVisibility(View.GONE);
                loading_text.setVisibility(View.GONE);
                wv.setVisibility(View.VISIBLE);
            }
        }, 2000);
    }

    private void initExternal()
    {
        // The extra is cast to String, so an extra of another type throws ClassCastException.
        url = (String) getIntent().getSerializableExtra("url");
    }

    private void initGUIExternal()
    {
        wv.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loading_text.setVisibility(View.GONE);
        connection_need.setVisibility(View.GONE);

        // When offline only the connection notice shows, and no page or delayed task is posted.
        if(!GeneralUtil.isOnline(this))
        {
            connection_need.setVisibility(View.VISIBLE);
        }
        else
        {
            loading_text.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    // The external page gets JavaScript and DOM storage, but none of the file
                    // access settings used for the internal quiz.
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setDomStorageEnabled(true);
                    wv.loadUrl(url);
                    wv.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            if (url.startsWith("http://") || url.startsWith("https://"))
                            {
                                view.loadUrl(url);
                            }
                            // Return true to indicate that the link is handled by the application
                            return true;
                        }
                    });
                }
            }, 100);
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    progressBar.setVisibility(View.GONE);
                    loading_text.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Reloads the page and closes the activity without calling super.onBackPressed.
        wv.reload();
        finish();
    }

    @Override
    protected void onStop()
    {
        // The reload runs on every stop, so a page left in the background starts over.
        wv.reload();
        super.onStop();
    }
}
