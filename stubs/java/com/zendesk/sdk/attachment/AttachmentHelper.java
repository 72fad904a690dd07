// Stand-in for the Zendesk support SDK 1.x's AttachmentHelper (not served by a registry): shows
// each picked file in the attachment container and uploads those not uploaded yet.
package com.zendesk.sdk.attachment;

import android.app.Activity;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.settings.SafeMobileSettings;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

public class AttachmentHelper {
    public static void processAndUploadSelectedFiles(List<BelvedereResult> files, ImageUploadHelper imageUploadHelper,
                                                     Activity activity, AttachmentContainerHost host,
                                                     SafeMobileSettings settings) {
        for (BelvedereResult result : files) {
            File file = result.getFile();
            host.addAttachment(file);
            if (!imageUploadHelper.isImageAdded(file)) {
                String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                imageUploadHelper.uploadImage(result, mimeType != null ? mimeType : "application/octet-stream");
            } else if (imageUploadHelper.isImageUploaded(file)) {
                host.setAttachmentUploaded(file);
            }
        }
    }
}
