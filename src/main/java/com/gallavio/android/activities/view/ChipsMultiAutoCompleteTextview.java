/*
 * Edits recipients as comma separated text, with completion for each token, and can fill the field
 * from a list of recipients.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.gallavio.client.services.ContactShareViaService;

import java.util.List;

/** The recipients field: a comma separated list of contacts with address completion. */
public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView {

    public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new CommaTokenizer());
    }

    public void setChips(List<?> recipients) {
        StringBuilder text = new StringBuilder();
        // A null list clears the field.
        if (recipients != null) {
            for (Object r : recipients) {
                if (text.length() > 0) {
                    text.append(',');
                }
                // A contact shows as its name and anything else as String.valueOf, so a null entry
                // becomes the text null; for example, contacts named A and B give A,B.
                text.append(r instanceof ContactShareViaService ? ((ContactShareViaService) r).getName() : String.valueOf(r));
            }
        }
        setText(text.toString());
    }
}
