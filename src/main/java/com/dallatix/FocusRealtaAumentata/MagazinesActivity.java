/*
 * Reads the cached magazines list JSON from the app's files directory through DirectoryManager and
 * turns each entry of data.magazines_metadata into a MagazineMetadata. The rows are shown with
 * CustomEventiListAdapter over that same list, and the click listener captures it too, so a row's
 * position indexes its issue directly.
 */
package com.dallatix.FocusRealtaAumentata;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dallatix.FocusRealtaAumentata.adapters.CustomEventiListAdapter;
import com.dallatix.FocusRealtaAumentata.bean.MagazineMetadata;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back issues: lists the magazines of the cached list. A pick stores the issue as
 * "magazine_backissue_ID" with start_type "old" and returns RESULT_OK; MagazineActivity then
 * restarts ServerConnectionActivity, whose "old" branch opens that issue.
 */
public class MagazinesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GeneralUtil.setWindowSettings(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazines);

        final ArrayList<MagazineMetadata> magazines_metadata = new ArrayList<>();
        JSONObject listMagazines = DirectoryManager.getInstance(getFilesDir().getPath()).readListMagazinesMetadataJson();
        try {
            // A JSONException on any entry ends the loop: entries parsed before it stay, the rest
            // are dropped, e.g. a bad third entry leaves two rows.
            JSONArray metadata_array = listMagazines.getJSONObject("data").getJSONArray("magazines_metadata");
            for (int i = 0; i < metadata_array.length(); i++) {
                magazines_metadata.add(new MagazineMetadata(metadata_array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ListView magazines_list = findViewById(R.id.magazines_list);
        magazines_list.setAdapter(new CustomEventiListAdapter(this, magazines_metadata));
        magazines_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a reader in the same process sees both values right away.
                SharedPreferences.Editor editor = getSharedPreferences("Magazines", MODE_PRIVATE).edit();
                editor.putString("magazine_backissue_ID", magazines_metadata.get(position).getProduct_id());
                editor.putString("start_type", "old");
                editor.apply();

                // Leaving with back instead of a pick keeps the default RESULT_CANCELED, letting
                // the caller tell the two apart.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
