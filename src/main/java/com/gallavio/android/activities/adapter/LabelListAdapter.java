/*
 * Adapts a cursor of label rows to list items. newView inflates the row layout once and caches its
 * text view and two buttons in a ViewHolder tag. bindView runs for each new or recycled row: it
 * parses the Label at the cursor's current position, shows its display name and wires both buttons
 * to the LabelsViewController. When sharing is available, a label that has been shared shows the
 * more-options button, and one that has not shows the share button.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gallavio.client.controller.LabelsViewController;
import com.gallavio.client.source.Label;
import com.gallavio.platform.util.AndroidDataUtils;
import com.telus.cloudapp.R;

public class LabelListAdapter extends CursorAdapter {

    private LabelsViewController labelsViewController;
    private boolean isLabelSharingAvailable;


    public LabelListAdapter(Context c, Cursor cursor, LabelsViewController labelsViewController,
            boolean isLabelSharingAvailable) {
        // The false flag turns off automatic requery when the cursor's content changes.
        super(c, cursor, false);
        this.labelsViewController = labelsViewController;
        this.isLabelSharingAvailable = isLabelSharingAvailable;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View view = li.inflate(R.layout.rowlabel, null);
        ViewHolder holder = new ViewHolder();
        holder.descriptionView = (TextView)view.findViewById(R.id.rowlabel_lbldescription);
        holder.rowlabel_lblshare = (ImageButton)view.findViewById(R.id.rowlabel_lblshare);
        holder.rowlabel_lblmoreover = (ImageButton)view.findViewById(R.id.rowlabel_lblmoreover);
        // The tag lets bindView reach the child views of a recycled row without calling
        // findViewById again.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final Label label = AndroidDataUtils.parseLabel(cursor);

        ViewHolder holder = (ViewHolder)view.getTag();

        holder.descriptionView.setText(label.getDisplayName());

        // Listeners are set again on every bind because rows are recycled. Each one captures this
        // bind's label, so a click acts on the label the row currently shows.
        holder.rowlabel_lblshare.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                labelsViewController.shareLabel(label);
            }
        });

        holder.rowlabel_lblmoreover.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                labelsViewController.displayMoreoverMenu(label);
            }
        });

        // When sharing is unavailable, this adapter never changes either button's visibility.
        if (isLabelSharingAvailable) {
            if (label.haveBeenShared()) {
                holder.rowlabel_lblshare.setVisibility(View.GONE);
                holder.rowlabel_lblmoreover.setVisibility(View.VISIBLE);
            } else {
                holder.rowlabel_lblshare.setVisibility(View.VISIBLE);
                holder.rowlabel_lblmoreover.setVisibility(View.GONE);
            }
        }
    }

    static class ViewHolder {
        TextView descriptionView;
        ImageButton rowlabel_lblshare;
        ImageButton rowlabel_lblmoreover;
    }
}
