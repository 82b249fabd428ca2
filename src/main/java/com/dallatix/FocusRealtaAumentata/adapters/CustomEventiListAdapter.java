/*
 * Lists magazines in a list view, one row per metadata entry, each showing a cover image, a title
 * made of display name and issue, and a formatted publish date. getView inflates a row only when
 * none is offered for reuse, and keeps its three views in a ViewHolder stored as the row's tag, so
 * recycled rows skip the view lookups. Covers are read from the metadata directory that
 * DirectoryManager gives for the app's files directory.
 */
package com.dallatix.FocusRealtaAumentata.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.bean.MagazineMetadata;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Objects;

public class CustomEventiListAdapter extends ArrayAdapter<MagazineMetadata> {
    private DirectoryManager directoryManager;

    private final Activity context;
    private final ArrayList<MagazineMetadata> magazines_metadata;

    public CustomEventiListAdapter(Activity context, ArrayList<MagazineMetadata> magazines_metadata) {
        super(context, R.layout.magazines_element, magazines_metadata);

        directoryManager = DirectoryManager.getInstance(context.getFilesDir().getPath());

        this.context = context;
        this.magazines_metadata = magazines_metadata;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;

        if (convertView == null) {
            holder = new CustomEventiListAdapter.ViewHolder();
            // requireNonNull makes a missing inflater service fail at once with a
            // NullPointerException.
            LayoutInflater inflater = (LayoutInflater)Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            rowView = inflater.inflate(R.layout.magazines_element, parent, false);

            holder.cover = rowView.findViewById(R.id.card_cover);
            holder.txt_display_name = rowView.findViewById(R.id.card_title);
            holder.txt_date = rowView.findViewById(R.id.card_date);

            rowView.setTag(holder);
        } else {
            //RIUTILIZZO LE VIEW DEGLI ELEMENTI CHE SONO USCITI DALLO SCHERMO
            holder = (CustomEventiListAdapter.ViewHolder)convertView.getTag();
            rowView = convertView;
        }
        // Title and date are written only for a non-empty product id; otherwise they are cleared,
        // so a recycled row shows no text of its earlier item.
        if (!magazines_metadata.get(position).getProduct_id().equals("")) {
            String displayName = magazines_metadata.get(position).getProduct_displayName() + " " + magazines_metadata.get(position).getProduct_issue();
            String dataPubblicazione = magazines_metadata.get(position).getProduct_publishData();

            holder.txt_display_name.setText(displayName);
            holder.txt_date.setText(GeneralUtil.formatDate(dataPubblicazione));
        } else {
            holder.txt_display_name.setText("");
            holder.txt_date.setText("");
        }

        holder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);

        String path = directoryManager.getMagazinesMetadataDirectory();
        // The cover file is named after the product id: id 12 gives <metadata dir>/12.jpg.
        // createFromPath yields null when the file is absent or cannot be decoded, which clears
        // any cover left on a recycled row.
        holder.cover.setImageDrawable(Drawable.createFromPath(path + "/" + magazines_metadata.get(position).getProduct_id() + ".jpg"));

        return rowView;
    }

    /**
     * Holds a row's views so that findViewById runs once per inflated row, not on every bind.
     */
    private static class ViewHolder {
        private ImageView cover;
        private TextView txt_display_name;
        private TextView txt_date;
    }
}
