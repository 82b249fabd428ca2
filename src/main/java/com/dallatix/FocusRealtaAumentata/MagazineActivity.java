/*
 * Runs the augmented-reality camera view for one magazine issue. It loads the issue's JSON and
 * tracker configuration from local storage, shows a cover splash, and then lets the planar tracker
 * report when a page is found or lost. The found and lost callbacks pass the page name to
 * ExperienceManager and ARMediaCacheManager. Actions coming back through ARMediaActionsManager
 * drive scene changes, audio through SoundUtil, links and analytics. Page content is downloaded
 * one trigger at a time by SynchService jobs, and each completion broadcast advances a shared
 * queue that favours the page in view, while a floating menu, a help alert and a
 * screenshot-and-share flow sit over the camera view.
 */
package com.dallatix.FocusRealtaAumentata;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.bean.Magazine;
import com.dallatix.FocusRealtaAumentata.bean.MagazineMetadata;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;
import com.dallatix.FocusRealtaAumentata.manager.AnalyticsManager;
import com.dallatix.FocusRealtaAumentata.manager.ConfigurationManager;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.manager.ExperienceManager;
import com.dallatix.FocusRealtaAumentata.media.video.VideoViewPlayerActivity;
import com.dallatix.FocusRealtaAumentata.services.JobService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;
import com.dallatix.FocusRealtaAumentata.util.SoundUtilListner;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.math.Vector4f;
import com.cydarix.armediametasdk.rendering.core.ARButton;
import com.cydarix.armediametasdk.rendering.core.ARImage;
import com.cydarix.armediametasdk.rendering.core.ARMediaAction;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.ARModel;
import com.cydarix.armediametasdk.rendering.core.ARMovie;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.ARText;
import com.cydarix.armediametasdk.rendering.core.IARMediaActionExecuterListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaEventSourceListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.rendering.vuforia.VuforiaPlanarTrackerActivity;
import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaPlanarListener;
import com.cydarix.armediametasdk.tracking.ARMediaTrackerUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineActivity extends VuforiaPlanarTrackerActivity implements IVuforiaPlanarListener,
        IARMediaRenderingListener,
        IARMediaEventSourceListener, IARMediaActionExecuterListener {

    /**
     * Built from the issue's JSON in onCreate. It stays null when that JSON is missing, and
     * several later steps check for that.
     */
    private Magazine selected_magazine;
    /**
     * Comes from the launching intent's "magazine_id" extra. It is also stored as
     * "current_magazine" in the "Magazines" preferences and used to find the cover and tracker
     * files.
     */
    String selected_magazine_ID;
    private DirectoryManager directoryManager;
    /**
     * True when launched with the "FROM_QR" extra. In that case the cover splash is skipped, the
     * instruction text is shorter and the QR shortcut is shown.
     */
    private boolean from_qr;
    boolean is_offline;

    /**
     * Set by TriggerReceiver once the queue holds one entry or fewer. From then on, completion
     * broadcasts are ignored.
     */
    private boolean download_end;
    /**
     * Set by openPanoramaView so that the keyframe loss caused by leaving for the panorama keeps
     * audio playing. lostKeyframeWithNameAndData resets it.
     */
    private boolean launchingPanorama;
    /**
     * Trigger IDs still to download, taken from ExperienceManager. TriggerReceiver removes each
     * finished ID and chooses the next one from this list.
     */
    private LinkedList<String> experience_list;

    /**
     * Number of pages found since creation, reported to Crashlytics as a custom key.
     */
    private int trigger_counter;

    /**
     * Last saved screenshot waiting to be shared. It is set to null once the share chooser has
     * been opened.
     */
    private File screenshot_to_share;

    /**
     * The launching intent, sent again one second after this activity finishes when the issue JSON
     * is missing.
     */
    private Intent reloadIntent;

    //Manager e receiver
    private ARMediaActionsManager actionManager;
    private ExperienceManager experience_manager;
    /**
     * Singleton that is told which page the camera is on, and asked for cached asset paths when
     * audio is played.
     */
    ARMediaCacheManager arMediaCacheManager;
    ConfigurationManager configurationManager;
    /**
     * Settings read from the raw config resource. The five server and client keys are copied into
     * every SynchService job intent.
     */
    Hashtable<String, String> localConfiguration;
    IntentFilter filter;
    IntentFilter filter_trigger;
    /**
     * Registered for both completion actions. On each broadcast it records the issue as downloaded
     * and reveals the AR view.
     */
    BroadcastReceiver mReceiver;
    /**
     * Registered only for trigger completion; it advances the download queue.
     */
    BroadcastReceiver mReceiverTrigger;
    /**
     * Most recent SynchService job intent. MagazineReceiver passes it to stopService.
     */
    Intent syncService_intent;

    //Elementi UI menu principale
    private FloatingActionButton menu_button_closed, menu_button_opened;
    private FloatingActionButton help_button;
    private FloatingActionButton fast_qr_button;
    private ExtendedFloatingActionButton share_button;
    private ExtendedFloatingActionButton feedback_button, info_button, backissues_button, nearme_button;
    private TextView instruction_alert;
    /**
     * Entry n of the menu appears or hides n times this many milliseconds after the tap.
     */
    private long openMenuEntryDelay = 50; //ms - Se zero, mostra tutto insieme

    //Elementi della screenshot share
    private RelativeLayout screenshot_layout;
    private RelativeLayout share_layout;
    private ImageView screenshot_preview_img;

    //Elementi della copertina
    private LinearLayout cover_layout;
    private TextView cover_name;
    private TextView cover_date;

    //Elementi della call to action
    private RelativeLayout c2a_layout;
    private ImageView image_c2a;

    //Elementi UI base
    private RelativeLayout custom_ui_frame;
    private FrameLayout content_frame;

    /**
     * Name of the page currently in view, or null. Download ordering gives this page priority.
     */
    private String experience_trigger;

    /**
     * Page name and tracker data from the last found callback. They are kept so that onStop and
     * the menu handlers can replay a loss before leaving the screen.
     */
    private String active_keyframe;
    private Object active_object;

    private AnalyticsManager analytics_manager;

    //Scritte caricamento trigger
    private ARText progress_download_text;

    /**
     * Setup runs in a fixed order: window settings, listeners and keys before super.onCreate, then
     * the receiver, storage root, issue JSON, views, metadata, cover, tracker file, managers,
     * config, first download, menu, touch handling, splash timer, fonts and progress text. The
     * config must be loaded before startMagazine, which copies its values into the job intent.
     * setContentView must come before any findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GeneralUtil.setWindowSettings(this);
        mustShowActivityIndicatorWhenBusy(false);
        setPlanarListener(this);
        setRenderingListener(this);

        setApplicationKey("YOUR_APPLICATION_KEY");
        setThirdPartyApplicationKey("YOUR_VUFORIA_LICENSE_KEY");

        super.onCreate(savedInstanceState);

        // Both actions go to MagazineReceiver, so it fires on every trigger completion as well as
        // on issue completion. RECEIVER_NOT_EXPORTED stops other apps from delivering these
        // broadcasts to it.
        filter = new IntentFilter();
        filter.addAction("COMPLETED_DOWNLOAD_magazine_id");
        filter.addAction("COMPLETED_DOWNLOAD_trigger_id");
        mReceiver = new MagazineReceiver();
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The "open_application" flag picks the storage root. When true, it is a package-named
        // folder on external storage; otherwise it is the app's private files directory.
        // DirectoryManager is then obtained for that root.
        SharedPreferences shared = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        boolean open_application = shared.getBoolean("open_application", false);

        String magazinesPath;

        if (open_application) {
            magazinesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getApplicationContext().getPackageName();
        } else {
            magazinesPath = getFilesDir().getPath();
        }
        directoryManager = DirectoryManager.getInstance(magazinesPath);

        Intent starter = getIntent();
        selected_magazine_ID = starter.getStringExtra("magazine_id");
        // apply() makes the value visible to in-process readers at once and writes it to disk
        // asynchronously.
        SharedPreferences settings_prefs = getSharedPreferences("Magazines", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings_prefs.edit();
        editor.putString("current_magazine", selected_magazine_ID);
        editor.apply();

        from_qr = starter.getBooleanExtra("FROM_QR", false);

        // Analytics is switched by from_qr right after creation; startAnalytics itself runs later,
        // in onStart.
        analytics_manager = new AnalyticsManager(this, selected_magazine_ID);
        analytics_manager.toggleAnalytics(from_qr);

        // Without the issue JSON, the activity sends the user to ServerConnectionActivity in a
        // fresh task, finishes, and sends its own launching intent again after 1000 ms. onCreate
        // keeps running after finish(), so the rest of setup proceeds with selected_magazine null.
        // The null checks on it below keep that path from using it.
        if (this.selected_magazine == null) {
            JSONObject magazineJson = directoryManager.readMagazineJson(selected_magazine_ID);
            if (magazineJson != null) {
                this.selected_magazine = new Magazine(magazineJson);
            } else {
                Intent intent = new Intent(getApplicationContext(), ServerConnectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                //Riavvia questa activity dopo un secondo
                reloadIntent = getIntent();
                overridePendingTransition(0, 0);
                reloadIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();

                overridePendingTransition(0, 0);

                // The no-argument Handler binds to the calling thread's looper, which is the main
                // one in onCreate, so the restart runs there 1000 ms later.
                final Handler handler2 = new Handler();
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(reloadIntent);
                    }
                };
                handler2.postDelayed(r, 1000);
            }
        }

        is_offline = getIntent().getBooleanExtra("isoffline", false);

        setContentView(R.layout.activity_main);

        custom_ui_frame = findViewById(R.id.custom_ui_frame);
        content_frame = findViewById(R.id.content_frame);
        // The camera rendering is attached to content_frame. The same view receives the touch
        // events handled below.
        setARView(content_frame);

        cover_layout = findViewById(R.id.cover_layout);
        cover_name = findViewById(R.id.cover_name);
        cover_date = findViewById(R.id.cover_date);

        screenshot_layout = findViewById(R.id.screenshot_layout);
        share_layout = findViewById(R.id.share_layout);

        // These are local lookups of the cover views. cover_title and cover_date refer to the same
        // views as the cover_name and cover_date fields.
        ImageView cover_img = (ImageView) findViewById(R.id.cover_image);
        TextView cover_title = (TextView) findViewById(R.id.cover_name);
        TextView cover_date = (TextView) findViewById(R.id.cover_date);

        c2a_layout = findViewById(R.id.c2a_layout);
        image_c2a = findViewById(R.id.image_c2a);

        // Reads the metadata list covering all issues, to find this issue's display title and
        // publish date.
        JSONObject jsonObject = directoryManager.readListMagazinesMetadataJson();
        JSONArray metadata_array = new JSONArray();
        try {
            // With no list file, or no "data" or "magazines_metadata", metadata_array stays empty,
            // so the title and date stay empty strings.
            if (jsonObject != null) metadata_array = jsonObject.getJSONObject("data").getJSONArray("magazines_metadata");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String compliant_title = "";
        String publish_date = "";

        // Takes the first entry whose issue value equals this magazine's. The title is the display
        // name, a space and the issue: a display name "Monthly" with issue "12" gives "Monthly
        // 12". If an entry fails to parse, metadata_part stays null and is still passed to
        // MagazineMetadata.
        for (int i = 0; i < Objects.requireNonNull(metadata_array).length(); i++) {
            JSONObject metadata_part = null;
            try {
                metadata_part = metadata_array.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MagazineMetadata metadata = new MagazineMetadata(metadata_part);

            if (this.selected_magazine != null && this.selected_magazine.getMetadata().getProduct_issue().equals(metadata.getProduct_issue())) {
                compliant_title = metadata.getProduct_displayName() + " " + metadata.getProduct_issue();
                publish_date = metadata.getProduct_publishData();
                break;
            }
        }

        // Everything starts hidden. The cover is shown just below unless the launch came from a QR
        // code. The AR frames appear either after the splash timer or on a completion broadcast.
        cover_layout.setVisibility(View.GONE);
        custom_ui_frame.setVisibility(View.GONE);
        content_frame.setVisibility(View.GONE);

        c2a_layout.setVisibility(View.GONE);

        screenshot_layout.setVisibility(View.GONE);
        share_layout.setVisibility(View.GONE);

        // The cover is the first file in the metadata directory whose absolute path contains the
        // issue ID and does not contain "_th". With ID "42", "42.jpg" is picked and "42_th.jpg" is
        // skipped. When nothing matches, the image, title and date are blanked, but the layout is
        // still shown.
        if (!from_qr) {
            //Find magazine cover
            String covers = directoryManager.getMagazinesMetadataDirectory();
            String magazineCoverPath = null;
            File dir = new File(covers);
            if (dir.isDirectory()) {
                File[] listfiles = dir.listFiles();
                if (listfiles != null) {
                    for (File listfile : listfiles) {
                        String thisPath = listfile.getAbsolutePath();
                        if (thisPath.contains(selected_magazine_ID) && !thisPath.contains("_th")) {
                            magazineCoverPath = thisPath;
                            break;
                        }
                    }
                }
            }

            if (magazineCoverPath != null) {
                cover_img.setImageDrawable(Drawable.createFromPath(magazineCoverPath));
                cover_title.setText(compliant_title);
                cover_date.setText(GeneralUtil.formatDate(publish_date));
            } else {
                cover_img.setImageDrawable(null);
                cover_title.setText("");
                cover_date.setText("");
            }

            cover_layout.setVisibility(View.VISIBLE);
        }

        //Find out the tracker file
        String tracker_path = directoryManager.getTrackerFolderWithMagazineID(selected_magazine_ID);
        File trackers = new File(tracker_path);
        String my_tracker_file = null;
        if (trackers.exists()) {
            for (String trackerName : Objects.requireNonNull(trackers.list())) {
                String ext = trackerName.substring((trackerName.length() - 4));
                if (ext.equalsIgnoreCase(".xml")) {
                    my_tracker_file = tracker_path + File.separator + trackerName;
                    break;
                }
            }
        }

        //Inizializzazione Experience Manager
        actionManager = ARMediaActionsManager.getInstance();

        experience_manager = ExperienceManager.getInstance(this);
        if (selected_magazine != null) {
            experience_manager.setupWithMagazine(selected_magazine);
        }
        // The trigger receiver keeps its own reference to the experience manager, so that
        // reference stays set after onDestroy nulls the field.
        filter_trigger = new IntentFilter();
        filter_trigger.addAction("COMPLETED_DOWNLOAD_trigger_id");
        mReceiverTrigger = new TriggerReceiver(experience_manager);
        ContextCompat.registerReceiver(this, mReceiverTrigger, filter_trigger, ContextCompat.RECEIVER_NOT_EXPORTED);

        //Leggo configuration file per URL richiesta asset
        configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(this, R.raw.config);
        localConfiguration = configurationManager.getLocalConfiguration();

        // The empty list created first is replaced by whatever getExperienceList returns.
        experience_list = new LinkedList<>();
        experience_list = experience_manager.getExperienceList();
        download_end = false;
        //Inizio scaricare il primo trigger.
        startMagazine(selected_magazine_ID);

        if (my_tracker_file != null) {
            setConfigurationFile(my_tracker_file);
        }

        instruction_alert = findViewById(R.id.instruction_alert);
        // Tapping the alert dismisses it early. The 4000 ms runnable from showInstructionsAlert
        // still fires later and repeats the same visibility changes, which then have no further
        // effect.
        instruction_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instruction_alert.setVisibility(View.GONE);
                showMenuInterface();
            }
        });
        //Events on menu button (open/close menu)
        mainMenuHandling();

        //App info description popup - reset
        showInstructionsAlert(false);

        // Every event is passed to setTouchEvent; only ACTION_UP picks the
        // object under the finger. The object's selection is flipped, and buttons and models are
        // also toggled. Buttons, models, movies and images each send an "on_touch" event carrying
        // the object's name to the actions manager.
        findViewById(R.id.content_frame).setOnTouchListener(new View.OnTouchListener() {
            // Returning true for every event, ACTION_DOWN included, keeps the frame receiving the
            // rest of the gesture.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    pickObjectFromScreenLocation(new Point((int) event.getX(), (int) event.getY()));

                    if (getPickedObject() != null) {
                        ARObject object = getPickedObject();

                        // Selection is flipped for every picked object type, including movies and
                        // images, which get no toggle call.
                        if (object.isSelected()) {
                            object.setSelected(false);
                        } else {
                            object.setSelected(true);
                        }

                        // Inside each instanceof branch the picked object is non-null, so "source"
                        // is always the object's name.
                        if (getPickedObject() instanceof ARButton) {
                            ((ARButton) getPickedObject()).toggle();

                            JSONObject jsonData = new JSONObject();
                            try {
                                jsonData.put("name", "on_touch");
                                jsonData.put("source", getPickedObject() == null ? "_anonymous_" : getPickedObject().getName());
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            ARMediaEvent event1 = new ARMediaEvent(jsonData);
                            if (actionManager != null) {
                                actionManager.handle(event1);
                            }
                        }

                        if (getPickedObject() instanceof ARModel) {
                            ((ARModel) getPickedObject()).toggle();

                            JSONObject jsonData = new JSONObject();
                            try {
                                jsonData.put("name", "on_touch");
                                jsonData.put("source", getPickedObject() == null ? "_anonymous_" : getPickedObject().getName());
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            ARMediaEvent event1 = new ARMediaEvent(jsonData);
                            if (actionManager != null) {
                                actionManager.handle(event1);
                            }
                        }

                        // Movies and images only send the "on_touch" event; nothing is toggled on
                        // them.
                        if (getPickedObject() instanceof ARMovie) {
                            JSONObject jsonData = new JSONObject();
                            try {
                                jsonData.put("name", "on_touch");
                                jsonData.put("source", getPickedObject() == null ? "_anonymous_" : getPickedObject().getName());
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            ARMediaEvent event1 = new ARMediaEvent(jsonData);
                            if (actionManager != null) {
                                actionManager.handle(event1);
                            }
                        }

                        if (getPickedObject() instanceof ARImage) {
                            JSONObject jsonData = new JSONObject();
                            try {
                                jsonData.put("name", "on_touch");
                                jsonData.put("source", getPickedObject() == null ? "_anonymous_" : getPickedObject().getName());
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            }
                            ARMediaEvent event1 = new ARMediaEvent(jsonData);
                            if (actionManager != null) {
                                actionManager.handle(event1);
                            }
                        }
                    }

                }
                return true;
            }

        });

        //Dopo lo splash nascondo la copertina e mostro l'interfaccia AR
        Timer mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MagazineActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cover_layout.setVisibility(View.GONE);
                        custom_ui_frame.setVisibility(View.VISIBLE);
                        content_frame.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, 2500);

        //Screenshot da condividere
        screenshot_to_share = null;

        //ARMediaCacheManager
        arMediaCacheManager = ARMediaCacheManager.getInstance();
        arMediaCacheManager.setApplicationContext(this);

        String font_path = getFilesDir().getAbsolutePath() + File.separator + "fonts";
        File fontfolder = new File(font_path);
        if (!fontfolder.exists()) {
            new File(font_path).mkdirs();
        }
        ARMediaTrackerUtilities.extractAssetsFolder(font_path, "fonts", getAssets());

        //Inizializzazione ARText per la visualizzazione diretta a display
        progress_download_text = new ARText("", font_path + File.separator + "Verdana.ttf", 1.0f, ARText.ARAlignmentType.AlignmentMiddleCenter);
        progress_download_text.setColor(new Vector4f(1.0f, 1.0f, 1.0f, 1.0f));
        progress_download_text.setBillboard(true);
        progress_download_text.setTranslation(new Vector3f(0.0f, 0.0f, 1.0f));

        //Variabile di active keyframe
        active_keyframe = null;
        active_object = null;
        launchingPanorama = false;
    }


    /**
     * Sets the alert text for the launch mode, then shows it according to noTimer and from_qr.
     * With noTimer false and a normal launch, the alert shows and is hidden 4000 ms later, when
     * the menu appears. From a QR code, no alert is shown and the menu and QR shortcut appear at
     * once. With noTimer true, as from help, the alert always shows for 4000 ms, then the menu
     * returns, plus the QR shortcut for QR launches.
     */
    private void showInstructionsAlert(boolean noTimer) {
        String instructions_content = "";
        if (!from_qr) {
            instructions_content = "Inquadra le pagine di Focus " + (this.selected_magazine != null ? this.selected_magazine.getMetadata().getProduct_issue() : "") + " che hanno l\u2019icona della realt\u00E0 aumentata.\n\nPer i numeri arretrati visita il menu \u201Carretrati\u201D";
        } else {
            instructions_content = "Inquadra la pagina relativa al QR scansionato.";
        }
        instruction_alert.setText(instructions_content);

        if (!noTimer) {
            if (!from_qr) {
                instruction_alert.setVisibility(View.VISIBLE);
                final Handler handler = new Handler();
                final Runnable r1 = new Runnable() {
                    public void run() {
                        instruction_alert.setVisibility(View.GONE);
                        showMenuInterface();
                    }
                };
                handler.postDelayed(r1, 4000);
            } else {
                //Don't show anything as the page will be chosen anyway
                showMenuInterface();
                showQRShortcut();
            }
        } else {
            instruction_alert.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            final Runnable r1 = new Runnable() {
                public void run() {
                    instruction_alert.setVisibility(View.GONE);
                    showMenuInterface();
                    if (from_qr) {
                        showQRShortcut();
                    }
                }
            };
            handler.postDelayed(r1, 4000);
        }
    }

    /**
     * Looks up every menu and screenshot view and wires their clicks. It must run after
     * setContentView and before showInstructionsAlert, because the show and hide helpers use the
     * fields set here.
     */
    private void mainMenuHandling() {
        menu_button_closed = findViewById(R.id.toggleMenu);
        menu_button_opened = findViewById(R.id.closeMenu);
        help_button = findViewById(R.id.help_button);

        share_button = findViewById(R.id.share_button);
        fast_qr_button = findViewById(R.id.fast_qr_button);
        feedback_button = findViewById(R.id.feedback_button);
        info_button = findViewById(R.id.info_button);
        backissues_button = findViewById(R.id.backissues_button);
        nearme_button = findViewById(R.id.nearme_button);
        ExtendedFloatingActionButton take_screenshot_btn = findViewById(R.id.take_screenshot_button);
        FloatingActionButton close_screenshot_btn = findViewById(R.id.close_screenshot_button);
        TextView close_screenshot_preview_btn = findViewById(R.id.screenshot_preview_close);
        screenshot_preview_img = findViewById(R.id.screenshot_preview_img);
        TextView send_screenshot_btn = findViewById(R.id.screenshot_preview_share);

        menu_button_closed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMenu();
            }
        });

        menu_button_opened.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
            }
        });

        // Help closes the menu and replays the instructions in the mode that always shows the
        // alert.
        help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                showInstructionsAlert(true);
            }
        });

        // Sharing starts by hiding the menu and showing the capture controls; the capture itself
        // is started by the take-screenshot button.
        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                hideMenuInterface();
                screenshot_layout.setVisibility(View.VISIBLE);
            }
        });


        // Each handler that opens another screen first replays the loss of any page in view. This
        // stops audio, clears the cache trigger and makes the experience release the page before
        // the activity goes to the background.
        fast_qr_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (active_keyframe != null) {
                    lostKeyframeWithNameAndData(active_keyframe, active_object);
                }
                // The QR shortcut is hidden once it has been used.
                Intent intent = new Intent(MagazineActivity.this, QRActivity.class);
                startActivity(intent);
                hideQRShortcut();

            }
        });

        feedback_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (active_keyframe != null) {
                    lostKeyframeWithNameAndData(active_keyframe, active_object);
                }
                Intent intent = new Intent(MagazineActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (active_keyframe != null) {
                    lostKeyframeWithNameAndData(active_keyframe, active_object);
                }
                Intent intent = new Intent(MagazineActivity.this, InfoActivity.class);
                startActivity(intent);
            }
        });

        // Request code 1 is matched in onActivityResult, where RESULT_OK restarts the flow from
        // ServerConnectionActivity.
        backissues_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (active_keyframe != null) {
                    lostKeyframeWithNameAndData(active_keyframe, active_object);
                }
                Intent intent = new Intent(MagazineActivity.this, MagazinesActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        // Stores the "nearme" start type in the same "Magazines" preferences that startMagazine
        // reads, then opens Splash and finishes. openMenu reveals this button only in test mode.
        nearme_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMenu();
                if (active_keyframe != null) {
                    lostKeyframeWithNameAndData(active_keyframe, active_object);
                }
                SharedPreferences settings_prefs = getSharedPreferences("Magazines", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings_prefs.edit();
                editor.putString("start_type", "nearme");
                editor.apply();
                Intent intent = new Intent(MagazineActivity.this, Splash.class);
                startActivity(intent);
                finish();
            }
        });

        // The result arrives later through screenshotReady, which saves the image and shows the
        // preview.
        take_screenshot_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                screenshot_layout.setVisibility(View.GONE);
                takeScreenshot();
            }
        });

        close_screenshot_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                screenshot_layout.setVisibility(View.GONE);
                showMenuInterface();
            }
        });

        // Closing the preview keeps the saved file and leaves screenshot_to_share set until the
        // next capture replaces it.
        close_screenshot_preview_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share_layout.setVisibility(View.GONE);
                showMenuInterface();
            }
        });

        // The reference is cleared after sharing, so a second tap without a new capture does
        // nothing.
        send_screenshot_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share_layout.setVisibility(View.GONE);
                showMenuInterface();
                if (screenshot_to_share != null) {
                    shareScreenshot(screenshot_to_share);
                    screenshot_to_share = null;
                }
            }
        });
    }

    /**
     * Covers only the toggle and help buttons; openMenu and closeMenu handle the expanded entries.
     */
    private void showMenuInterface() {
        menu_button_closed.setVisibility(View.VISIBLE);
        help_button.setVisibility(View.VISIBLE);
    }

    private void hideMenuInterface() {
        menu_button_closed.setVisibility(View.GONE);
        help_button.setVisibility(View.GONE);
    }

    private void showHelpButton() {
        help_button.setVisibility(View.VISIBLE);
    }

    private void hideHelpButton() {
        help_button.setVisibility(View.GONE);
    }

    /**
     * Shown only for QR launches, and hidden again once the shortcut has been used.
     */
    private void showQRShortcut() {
        fast_qr_button.setVisibility(View.VISIBLE);
    }

    private void hideQRShortcut() {
        fast_qr_button.setVisibility(View.GONE);
    }

    /**
     * Reveals the entries one after another, each delayed by one more openMenuEntryDelay: share at
     * 50 ms, feedback at 100, info at 150 and back issues at 200. Near-me follows at 250 only when
     * the "test_mode" preference is true. The two toggle buttons swap immediately, before any
     * entry appears.
     */
    private void openMenu() { //da 0 a ...
        SharedPreferences shared = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        boolean test_mode = shared.getBoolean("test_mode", false);

        final Handler handler1 = new Handler();
        final Runnable r1 = new Runnable() {
            public void run() {
                share_button.setVisibility(View.VISIBLE);
                share_button.setClickable(true);
            }
        };
        handler1.postDelayed(r1, openMenuEntryDelay * 1);

        final Handler handler2 = new Handler();
        final Runnable r2 = new Runnable() {
            public void run() {
                feedback_button.setVisibility(View.VISIBLE);
                feedback_button.setClickable(true);
            }
        };
        handler2.postDelayed(r2, openMenuEntryDelay * 2);


        final Handler handler3 = new Handler();
        final Runnable r3 = new Runnable() {
            public void run() {
                info_button.setVisibility(View.VISIBLE);
                info_button.setClickable(true);
            }
        };
        handler3.postDelayed(r3, openMenuEntryDelay * 3);

        final Handler handler4 = new Handler();
        final Runnable r4 = new Runnable() {
            public void run() {
                backissues_button.setVisibility(View.VISIBLE);
                backissues_button.setClickable(true);
            }
        };
        handler4.postDelayed(r4, openMenuEntryDelay * 4);

        if (test_mode) {
            final Handler handler5 = new Handler();
            final Runnable r5 = new Runnable() {
                public void run() {
                    nearme_button.setVisibility(View.VISIBLE);
                    nearme_button.setClickable(true);
                }
            };
            handler5.postDelayed(r5, openMenuEntryDelay * 5);
        }

        menu_button_closed.setVisibility(View.GONE);
        menu_button_opened.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the entries in the reverse of openMenu's order. offset starts at 1, or at 2 when test
     * mode first hides near-me at 50 ms. With test mode the steps are 50, 100, 150, 200 and 250
     * ms; without it, back issues, info, feedback and share go at 50, 100, 150 and 200 ms. Each
     * entry is also made non-clickable when it hides.
     */
    private void closeMenu() { //da ... a 0

        int offset = 1;
        SharedPreferences shared = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        boolean test_mode = shared.getBoolean("test_mode", false);

        if (test_mode) {
            final Handler handler0 = new Handler();
            final Runnable r0 = new Runnable() {
                public void run() {
                    nearme_button.setVisibility(View.GONE);
                    nearme_button.setClickable(false);
                }
            };
            handler0.postDelayed(r0, openMenuEntryDelay * 1);
            offset = 2;
        }

        final Handler handler1 = new Handler();
        final Runnable r1 = new Runnable() {
            public void run() {
                backissues_button.setVisibility(View.GONE);
                backissues_button.setClickable(false);
            }
        };
        handler1.postDelayed(r1, openMenuEntryDelay * offset);
        offset++;


        final Handler handler2 = new Handler();
        final Runnable r2 = new Runnable() {
            public void run() {
                info_button.setVisibility(View.GONE);
                info_button.setClickable(false);
            }
        };
        handler2.postDelayed(r2, openMenuEntryDelay * offset);
        offset++;

        final Handler handler3 = new Handler();
        final Runnable r3 = new Runnable() {
            public void run() {
                feedback_button.setVisibility(View.GONE);
                feedback_button.setClickable(false);
            }
        };
        handler3.postDelayed(r3, openMenuEntryDelay * offset);
        offset++;


        final Handler handler4 = new Handler();
        final Runnable r4 = new Runnable() {
            public void run() {
                share_button.setVisibility(View.GONE);
                share_button.setClickable(false);
            }
        };
        handler4.postDelayed(r4, openMenuEntryDelay * offset);


        menu_button_opened.setVisibility(View.GONE);
        menu_button_closed.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the object to the base class's gesture handling through setARObjectForGestures.
     */
    public void setupGesturesFor(ARObject object) {
        setARObjectForGestures(object);
    }

    /**
     * Called by the planar tracker when a page is recognised. It records the page as active for
     * later forced losses and hides help on the UI thread. It then registers this activity as both
     * event source and action executer, and tells the cache and experience managers which page is
     * in view. Setting experience_trigger makes TriggerReceiver download this page next if it is
     * still queued.
     */
    @Override
    public void foundKeyframeWithNameAndData(String keyframeName, Object keyframeData) {
        trigger_counter++;
        FirebaseCrashlytics.getInstance().setCustomKey("trigger_counter", trigger_counter);
        FirebaseCrashlytics.getInstance().setCustomKey("last_trigger_found_name", keyframeName);

        this.active_object = keyframeData;
        this.active_keyframe = keyframeName;

        MagazineActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideHelpButton();
            }
        });

        actionManager.addEventSource(this);
        actionManager.addActionExecuter(this);

        experience_trigger = keyframeName;

        arMediaCacheManager.setCameraTrigger(keyframeName);

        experience_manager.selectSFMFromTarget(keyframeName);
    }

    /**
     * Undoes the found callback: help returns, the cache trigger is cleared, the progress text
     * leaves the page and the experience releases it. Audio stops unless a panorama launch is
     * pending; that flag is then consumed, so the next loss stops audio again. The active fields
     * are cleared last, so onStop and the menu handlers do not replay the same loss.
     */
    @Override
    public void lostKeyframeWithNameAndData(String keyframeName, Object keyframeData) {
        FirebaseCrashlytics.getInstance().setCustomKey("last_trigger_lost_name", keyframeName);

        MagazineActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showHelpButton();
            }
        });

        //Reimposto il trigger della cache manager su null
        arMediaCacheManager.setCameraTrigger(null);
        hideDownloadProgressText(keyframeName);


        experience_trigger = null;

        //stop audio unless a panorama is being launched
        if (!launchingPanorama) {
            stopAllAudio();
        } else {
            launchingPanorama = false;
        }
        experience_manager.releaseSFMFromTarget(keyframeName);

        active_keyframe = null;
        active_object = null;
    }

    /**
     * Dispatches actions by name; null and unknown names are ignored. play_scene takes the scene
     * from the "name" parameter, while go_to_scene takes it from "id" and first stops audio and
     * clears the init status. play uses the action's target as the asset ID. go_to_link stops
     * audio, opens the URL in QuizActivity as external, and records it with the current scene and
     * experience IDs.
     */
    @Override
    public void execute(ARMediaAction action) {

        if (action == null) {
            return;
        }
        switch (action.getName()) {

            case "play_scene":
                experience_manager.changeStatus(action.getParameters().get("name"));

                //Log start experience - AnalitycsManager
                analytics_manager.countExperience(experience_manager.getExperienceID());
                break;
            case "go_to_scene":
                stopAllAudio();
                experience_manager.setInitStatus(false);
                experience_manager.changeStatus(action.getParameters().get("id"));
                break;
            case "play":
                playAudioWithID(action.getTarget());
                break;
            case "pause":
                pauseAudio();
                break;
            case "go_to_link":
                stopAllAudio();
                String url = action.getParameters().get("url");
                openHTMLView(url);
                analytics_manager.countGo2Link(action.getParameters().get("url"), experience_manager.getSceneID(), experience_manager.getExperienceID());
                break;
        }
    }

    //Analytics Manager call
    @Override
    protected void onStart() {
        super.onStart();
        // Analytics runs between onStart and onStop.
        analytics_manager.startAnalytics();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Analytics stops first. Then any page in view is released as a loss, so audio does not keep
     * playing in the background. super.onStop comes last.
     */
    @Override
    public void onStop() {
        analytics_manager.stopAnalytics();

        if (active_keyframe != null) {
            lostKeyframeWithNameAndData(active_keyframe, active_object);
        }

        super.onStop();


    }

    /**
     * Stops audio, frees the experience manager and then drops the manager references.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which the catch absorbs. If the first call throws, the second is skipped because both share
     * one try.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAllAudio();
        experience_manager.dealloc();
        experience_manager = null;
        actionManager = null;
        analytics_manager = null;
        try {
            if (mReceiver != null) {
                this.unregisterReceiver(mReceiver);
            }
            if (mReceiverTrigger != null) {
                this.unregisterReceiver(mReceiverTrigger);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, the experience manager is fetched again if onDestroy had cleared it, its loaders
     * are set up, and the camera near and far planes are set to 0.105 and 1500.5. On failure, only
     * a log line is written.
     */
    @Override
    public void trackingInitializedWithStatusAndData(boolean status, Object data) {
        if (status) {
            if (experience_manager == null) {
                experience_manager = ExperienceManager.getInstance(this);
            }
            experience_manager.setupLoaders();
            setCameraNearAndFar(0.105f, 1500.5f);
        } else {
            Log.i("WARNING", "Initialization failed: Could not init the tracker");
        }
    }

    /**
     * The remaining tracker and rendering hooks do nothing in this activity.
     */
    @Override
    public void preTrackingCallbackWithData(Object data) {

    }

    @Override
    public void postTrackingCallbackWithData(Object data) {

    }

    @Override
    public void preRenderingCallback() {

    }

    @Override
    public void postRenderingCallback() {

    }

    /**
     * Saves the capture as a PNG under Screenshots/FocusAR on external storage, keeps the file for
     * sharing and shows a preview. The file name embeds the date as yyyy-MM-dd_hh:mm:ss.
     */
    @Override
    public void screenshotReady() {
        // Capture, file write and preview all run on the UI thread. store reports nothing, so the
        // file reference is set whether or not the write succeeded.
        runOnUiThread(new Runnable() {
            public void run() {
                Bitmap bm = getScreenshot();
                String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots/FocusAR";
                Date date = new Date();
                CharSequence formattedDate = DateFormat.format("yyyy-MM-dd_hh:mm:ss", date);
                String nomeFile = "focusar " + formattedDate + ".png";
                MagazineActivity.this.store(bm, root, nomeFile);
                screenshot_to_share = new File(root + "/" + nomeFile);
                MagazineActivity.this.screenshot_preview_img.setImageBitmap(bm);
                MagazineActivity.this.share_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Creates the folder tree if needed and writes the bitmap as PNG. The quality value 100 is
     * ignored because PNG is lossless. Errors are printed, not returned.
     */
    private void store(Bitmap bm, String root, String nomeFile) {
        File dir = new File(root);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, nomeFile);
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes the file through the FileProvider whose authority is the package name plus
     * ".fileprovider". It then opens a chooser for ACTION_SEND with type image/png. When no app
     * can handle the intent, a short toast is shown.
     */
    private void shareScreenshot(File screenshot_file) {
        try {

            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", screenshot_file);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.setType("image/png");
            startActivity(Intent.createChooser(intent, "Share Screenshot"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No App Available", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    //Con la copertina visibile, nasconde nome e data in orizzontale
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Other orientations, and any change after the cover is hidden, leave the views as they
        // are.
        if (cover_layout.getVisibility() == View.VISIBLE) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                cover_name.setVisibility(View.GONE);
                cover_date.setVisibility(View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                cover_name.setVisibility(View.VISIBLE);
                cover_date.setVisibility(View.VISIBLE);
            }
        }
    }

    //download trigger one-by-one
    private void startMagazine(String selected_magazine_id) {
        // With start type "test", it sends a single job with op "download_experience" that uses
        // the issue ID as the experience ID, then returns. Otherwise, when no page is in view and
        // the queue is not empty, the first queued trigger is requested. An empty queue starts no
        // download, and download_end stays false.
        String starter = getSharedPreferences("Magazines", MODE_PRIVATE).getString("start_type", "");

        if (starter.equals("test")) {

            syncService_intent = new Intent(this, SynchService.class);
            //passo l'operazione e l'id
            syncService_intent.putExtra("op", "download_experience");
            syncService_intent.putExtra("experience_id", selected_magazine_id);
            //leggo lo hashtable e passo i dati
            syncService_intent.putExtra("CLIENT_ID", localConfiguration.get("CLIENT_ID"));
            syncService_intent.putExtra("REMOTE_SERVER", localConfiguration.get("REMOTE_SERVER"));
            syncService_intent.putExtra("REMOTE_URL_PATH", localConfiguration.get("REMOTE_URL_PATH"));
            syncService_intent.putExtra("REMOTE_URL_PATH_UPLOAD", localConfiguration.get("REMOTE_URL_PATH_UPLOAD"));
            syncService_intent.putExtra("REMOTE_URL_PATH_DOWNLOAD", localConfiguration.get("REMOTE_URL_PATH_DOWNLOAD"));
            //AVVIO IL SERVICE PASSANDO L'EXPERIENCE ID DA SCARICARE
            JobService.enqueueWork(getApplicationContext(), syncService_intent);
            return;

        } else if (experience_trigger == null && !experience_list.isEmpty()) { //AVVIO IL DOWNLOAD DEL PRIMO TRIGGER DEL SERVICE

            download_experience(selected_magazine_id, experience_list.getFirst(), localConfiguration);
        }

    }

    //enqueues a SynchService job to download the experience of the magazine
    private void download_experience(String selected_magazine_id, String trigger_id, Hashtable<String, String> configuration) {
        // Each call builds a new intent and replaces syncService_intent, so MagazineReceiver
        // always stops the latest job. Any config key missing from the table becomes a null extra.
        syncService_intent = new Intent(this, SynchService.class);
        syncService_intent.putExtra("op", "download_magazine");
        syncService_intent.putExtra("magazine_id", selected_magazine_id);
        syncService_intent.putExtra("experience_id", trigger_id);

        syncService_intent.putExtra("CLIENT_ID", configuration.get("CLIENT_ID"));
        syncService_intent.putExtra("REMOTE_SERVER", configuration.get("REMOTE_SERVER"));
        syncService_intent.putExtra("REMOTE_URL_PATH", configuration.get("REMOTE_URL_PATH"));
        syncService_intent.putExtra("REMOTE_URL_PATH_UPLOAD", configuration.get("REMOTE_URL_PATH_UPLOAD"));
        syncService_intent.putExtra("REMOTE_URL_PATH_DOWNLOAD", configuration.get("REMOTE_URL_PATH_DOWNLOAD"));

        JobService.enqueueWork(getApplicationContext(), syncService_intent);
    }


    //Custom Activity Method
    public void openHTMLView(Asset asset) {
        // Both overloads open QuizActivity: this one passes an Asset with "external" false, the
        // other a URL with "external" true.
        Intent intent = new Intent(this, QuizActivity.class);
        intent.putExtra("asset", asset);
        intent.putExtra("external", false);
        startActivity(intent);
    }

    public void openHTMLView(String url) {
        Intent intent = new Intent(this, QuizActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("external", true);
        startActivity(intent);
    }

    public void openPanoramaView(com.dallatix.FocusRealtaAumentata.bean.Status selected_status, HashMap<String, Asset> assets, ArrayList<String> behavioursArray) {
        // launchingPanorama must be set before startActivity. Leaving for the panorama can reach
        // lostKeyframeWithNameAndData through onStop, which checks the flag.
        launchingPanorama = true;
        Intent intent = new Intent(this, PanoramaActivity.class);
        intent.putExtra("status", selected_status);
        intent.putExtra("assets", assets);
        intent.putExtra("behavioursArray", behavioursArray);
        // CLEAR_TOP together with SINGLE_TOP clears everything above an existing PanoramaActivity
        // in the task and hands it the new intent, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void openVideoView(String asset_id, double time) { //Video via custom activity
        // The asset is looked up by ID and is null when the ID is unknown. The playback position
        // is passed as "current_time".
        Asset selected_asset = experience_manager.getAssetsMap().get(asset_id);

        Intent intent = new Intent(this, VideoViewPlayerActivity.class);
        intent.putExtra("asset", selected_asset);
        intent.putExtra("current_time", time);
        startActivity(intent);
    }

    /**
     * Resolves the file through the asset's "data_package_ref" value, which keys a cache entry.
     * The path joins the assets folder, the entry's package ID and its package data: /a, p1 and
     * s.mp3 give /a/p1/s.mp3. An unknown asset or missing key throws an uncaught
     * NullPointerException. A JSONException leaves the path null, and that null still goes to
     * playSound.
     */
    public void playAudioWithID(String asset_id) {
        String valid_path = null;
        Asset selected_asset = experience_manager.getAssetsMap().get(asset_id);
        try {

            String selected_package_ref = Objects.requireNonNull(Objects.requireNonNull(selected_asset).getData().get("data_package_ref")).getString("data_value");
            //Legge nella cache il cacheentry corrispondente ad una risorsa al cui interno è contenuto il path audio corretto
            AssetCacheEntry entry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(selected_package_ref);

            String path_of_package = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath();
            String audio_path = entry.getPackage_id() + File.separator + entry.getPackage_data();
            valid_path = path_of_package + File.separator + audio_path;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoundUtil.getInstance(this).playSound(valid_path);

        //Log audio play - AnalitycsManager
        try {
            // The play is recorded using the asset's "data" value together with the current scene
            // and experience IDs.
            analytics_manager.countAudioPlay(Objects.requireNonNull(Objects.requireNonNull(selected_asset).getData().get("data")).getString("data_value"), experience_manager.getSceneID(), experience_manager.getExperienceID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void pauseAudio() {
        SoundUtil.getInstance(this).pauseSound();
    }

    /**
     * Restarts the sound from the beginning by stopping it before playing it again.
     */
    public void rewindAudio(String asset_id) {
        SoundUtil.getInstance(this).stopSound();
        playAudioWithID(asset_id);
    }

    /**
     * stopAudio and stopAllAudio both just stop the single SoundUtil player.
     */
    public void stopAudio() {
        SoundUtil.getInstance(this).stopSound();
    }

    /**
     * Resolves the path the same way as playAudioWithID, but toggles playback and records no
     * analytics.
     */
    public void toggleAudio(String asset_id) {
        String valid_path = null;
        Asset selected_asset = experience_manager.getAssetsMap().get(asset_id);
        try {
            String selected_package_ref = Objects.requireNonNull(Objects.requireNonNull(selected_asset).getData().get("data_package_ref")).getString("data_value");

            AssetCacheEntry entry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(selected_package_ref);

            String path_of_package = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath();
            String audio_path = entry.getPackage_id() + File.separator + entry.getPackage_data();
            valid_path = path_of_package + File.separator + audio_path;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoundUtil.getInstance(this).toggleSound(valid_path);
    }

    public void stopAllAudio() {
        SoundUtil.getInstance(this).stopSound();
    }

    public boolean isPlaying() {
        return SoundUtil.getInstance(this).isPlaying();
    }


    public void setAudioListner(SoundUtilListner listner) {
        SoundUtil.getInstance(this).setSoundUtilListner(listner);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, from the back-issues screen, is handled. RESULT_OK restarts the
        // flow at ServerConnectionActivity and finishes this screen; any other result leaves it
        // running.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent startServer = new Intent(this, ServerConnectionActivity.class);
                startServer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startServer);
                finish();
            }
        }
    }

    /**
     * Loads the call-to-action image from a file path on the UI thread, so callers may be on any
     * thread. A file that cannot be decoded gives a null drawable, which leaves the view empty.
     */
    public void setC2a(final String c2a_image_path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                image_c2a.setImageDrawable(Drawable.createFromPath(c2a_image_path));
            }
        });
    }

    /**
     * Posts to the UI thread and then waits there for delay ms before showing or hiding the
     * call-to-action layout. The Handler is created inside the UI-thread runnable, so it binds to
     * the main looper.
     */
    public void showC2a(final boolean show, final long delay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            c2a_layout.setVisibility(View.VISIBLE);
                        } else {
                            c2a_layout.setVisibility(View.GONE);
                        }

                    }
                }, delay);
            }
        });
    }

    /**
     * Runs for both completion actions. It stops the latest SynchService job and appends this
     * issue to the "downloaded_list" array in the completed-downloads file, building that
     * structure when the file is absent. It then reveals the AR view. Nothing checks for an
     * existing entry, so each broadcast adds another copy of the ID.
     */
    public class MagazineReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            MagazineActivity.this.stopService(syncService_intent);
            try {
                //Ottengo dalla cartella locale di IAR il file json, se esiste
                //"downloaded_list"[{"product_id":"jhnhjh"},{....]
                JSONObject downloadedMagazines = directoryManager.readCompletedDownloadMagazines();
                if (downloadedMagazines == null) {
                    downloadedMagazines = new JSONObject();
                    JSONArray downloaded_list = new JSONArray();
                    JSONObject product_id = new JSONObject();
                    product_id.put("product_id", selected_magazine_ID);
                    downloaded_list.put(product_id);
                    downloadedMagazines.put("downloaded_list", downloaded_list);
                } else {
                    JSONArray downloaded_list = downloadedMagazines.getJSONArray("downloaded_list");
                    JSONObject product_id = new JSONObject();
                    product_id.put("product_id", selected_magazine_ID);
                    downloaded_list.put(product_id);
                    downloadedMagazines.remove("downloaded_list");
                    downloadedMagazines.put("downloaded_list", downloaded_list);
                }
                // The write result is only printed. Any failure inside the try is also only
                // printed, and the view is revealed anyway.
                boolean resultWriteDownloaded = directoryManager.writeCompletedDownloadMagazines(downloadedMagazines);
                System.out.println("DEBUG - resultWriteDownloaded: " + resultWriteDownloaded);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cover_layout.setVisibility(View.GONE);
            custom_ui_frame.setVisibility(View.VISIBLE);
            content_frame.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Advances the download queue after each trigger completion. With more than one ID left, it
     * removes the finished one and requests the page in view if still queued, otherwise the head.
     * For example, with queue [A, B, C], when A finishes while C is in view, C is requested; with
     * nothing in view, B is. With one or no IDs left, the queue is cleared and download_end is
     * set, so later broadcasts are ignored.
     */
    public class TriggerReceiver extends BroadcastReceiver {

        private ExperienceManager experienceManager;

        public TriggerReceiver(ExperienceManager experienceManager) {
            this.experienceManager = experienceManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (download_end == true) {
                return;
            }

            String trigger_id = intent.getStringExtra("trigger_id");
            System.out.println("DEBUG - download downloadedAllAssetsForTriggerForGUI: " + trigger_id);
            clearDownloadProgressText();

            // The experience manager is told about the completed trigger before the queue changes,
            // whichever branch follows.
            experienceManager.setDownloadCompleteForTarget(trigger_id);
            experienceManager.update(trigger_id);

            if (experience_list.size() > 1) { //sottraggo 1 elemento alla lista
                experience_list.remove(trigger_id);
                if (experience_trigger == null) {
                    String next_exp = experience_list.getFirst();
                    download_experience(selected_magazine_ID, next_exp, localConfiguration);
                } else {
                    if (experience_list.contains(experience_trigger)) {
                        download_experience(selected_magazine_ID, experience_trigger, localConfiguration);
                    } else {
                        String next_exp = experience_list.getFirst();
                        download_experience(selected_magazine_ID, next_exp, localConfiguration);
                    }
                }
            } else {
                download_end = true;
                experience_list.clear();
            }
        }

    }

    /**
     * analytics_manager is null after onDestroy, so callers get null from then on.
     */
    public AnalyticsManager getAnalyticsManager() {
        return analytics_manager;
    }

    public String getSelectedMagazineID() {
        return selected_magazine_ID;
    }

    /**
     * The manager passed in is ignored; this activity keeps the singleton it obtained in onCreate.
     */
    @Override
    public void setActionsManager(ARMediaActionsManager actionsManager) {

    }

    /**
     * Identifies this activity as an event source and action executer; the name is the same for
     * every instance.
     */
    @Override
    public String getName() {
        return "_application_";
    }

    /**
     * The shared progress text is added at most once per keyframe. A keyframe with no objects yet
     * (getObjectsForKeyframe gives null) gets it too.
     */
    public void showDownloadProgressText(String keyframeName) {
        if (getObjectsForKeyframe(keyframeName) != null && getObjectsForKeyframe(keyframeName).contains(progress_download_text)) {
            return;
        }
        addObjectToKeyframe(progress_download_text, keyframeName);
    }

    /**
     * Removes the shared text only when this page holds it; a page with no object list is left
     * alone.
     */
    public void hideDownloadProgressText(String keyframeName) {
        if (getObjectsForKeyframe(keyframeName) != null)
            if (getObjectsForKeyframe(keyframeName).contains(progress_download_text)) {
                removeObjectFromKeyframe(progress_download_text, keyframeName);
            }
    }


    /**
     * Appends a percent sign, so "42" shows as "42%". The text object is shared, so the change
     * appears on whichever page currently holds it.
     */
    public void updateDownloadProgressText(String txt) {
        progress_download_text.setText(txt + "%");
    }

    /**
     * Empties the text without detaching it. TriggerReceiver calls this on every completion it
     * handles.
     */
    public void clearDownloadProgressText() {
        progress_download_text.setText("");
    }
}
