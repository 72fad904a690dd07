// Stand-in for the Zendesk support SDK 1.x's ImageUploadHelper (not served by a registry): uploads
// the images it is given through the upload provider, keeps each one's token, and tells the
// listener how each upload went and when all are done.
package com.zendesk.sdk.attachment;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.impl.ProviderStore;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each file passed to uploadImage to its upload response, which is null while the upload is
 * pending, so getUploadTokens skips pending files. If a file was removed before its upload
 * succeeds, that upload is deleted at once, and an error drops the file; allImagesUploaded fires
 * after a success leaves no entry pending.
 */
public class ImageUploadHelper {
    private final ProviderStore.UploadProvider uploadProvider;
    private final Map<File, UploadResponse> images = new LinkedHashMap<File, UploadResponse>();
    private ImageUploadProgressListener listener;

    public interface ImageUploadProgressListener {
        void allImagesUploaded(Map<File, UploadResponse> uploads);

        void imageUploaded(UploadResponse response, BelvedereResult file);

        void imageUploadError(ErrorResponse error, BelvedereResult file);
    }

    public ImageUploadHelper(ImageUploadProgressListener listener, ProviderStore.UploadProvider uploadProvider) {
        this.listener = listener;
        this.uploadProvider = uploadProvider;
    }

    public void setImageUploadProgressListener(ImageUploadProgressListener listener) {
        this.listener = listener;
    }

    boolean isImageAdded(File file) {
        return images.containsKey(file);
    }

    boolean isImageUploaded(File file) {
        return images.get(file) != null;
    }

    void uploadImage(final BelvedereResult result, String mimeType) {
        final File file = result.getFile();
        images.put(file, null);
        uploadProvider.uploadAttachment(file.getName(), file, mimeType, new ZendeskCallback<UploadResponse>() {
            @Override
            public void onSuccess(UploadResponse response) {
                if (!images.containsKey(file)) {
                    uploadProvider.deleteAttachment(response.getToken());
                    return;
                }
                images.put(file, response);
                listener.imageUploaded(response, result);
                if (!images.containsValue(null)) {
                    listener.allImagesUploaded(new LinkedHashMap<File, UploadResponse>(images));
                }
            }

            @Override
            public void onError(ErrorResponse error) {
                images.remove(file);
                listener.imageUploadError(error, result);
            }
        });
    }

    public void removeImage(File file) {
        UploadResponse response = images.remove(file);
        if (response != null) {
            uploadProvider.deleteAttachment(response.getToken());
        }
    }

    public List<String> getUploadTokens() {
        List<String> tokens = new ArrayList<String>();
        for (UploadResponse response : images.values()) {
            if (response != null) {
                tokens.add(response.getToken());
            }
        }
        return tokens;
    }
}
