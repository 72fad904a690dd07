// Stand-in for the Zendesk support SDK 1.x's AttachmentContainerHost view (not served by a
// registry): a row per attachment showing the file's name, dimmed until it is uploaded; while
// attachments are deletable, tapping a row removes it and tells the listener.
package com.zendesk.sdk.feedback.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.attachment.ImageUploadHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentContainerHost extends LinearLayout {
    private final Map<File, TextView> rows = new LinkedHashMap<File, TextView>();
    private AttachmentContainerListener listener;
    private boolean deletable = true;

    public interface AttachmentContainerListener {
        void attachmentRemoved(File file);
    }

    public AttachmentContainerHost(Context context) {
        this(context, null);
    }

    public AttachmentContainerHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Nothing to restore here: AttachmentHelper.processAndUploadSelectedFiles puts the helper's files back. */
    public void setState(ImageUploadHelper imageUploadHelper) {
    }

    public void setAttachmentContainerListener(AttachmentContainerListener listener) {
        this.listener = listener;
    }

    public void setAttachmentsDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public void addAttachment(final File file) {
        if (rows.containsKey(file)) {
            return;
        }
        TextView row = new TextView(getContext());
        row.setText(file.getName());
        row.setAlpha(0.5f);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deletable) {
                    removeAttachment(file);
                    if (listener != null) {
                        listener.attachmentRemoved(file);
                    }
                }
            }
        });
        rows.put(file, row);
        addView(row);
    }

    public void setAttachmentUploaded(File file) {
        TextView row = rows.get(file);
        if (row != null) {
            row.setAlpha(1f);
        }
    }

    public void removeAttachment(File file) {
        TextView row = rows.remove(file);
        if (row != null) {
            removeView(row);
        }
    }
}
