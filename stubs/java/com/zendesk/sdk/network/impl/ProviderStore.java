// Stand-in for the Zendesk support SDK 1.x's ProviderStore with its UploadProvider and
// RequestProvider (not served by a registry). The help desk is a service, not rebuilt: this one
// keeps uploads and created requests in memory (for tests to read) and answers on the main thread;
// a test can have requests refused with HTTP statuses (answerErrorsForTest).
package com.zendesk.sdk.network.impl;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProviderStore {
    private final UploadProvider uploadProvider = new UploadProvider();
    private final RequestProvider requestProvider = new RequestProvider();

    public UploadProvider uploadProvider() {
        return uploadProvider;
    }

    public RequestProvider requestProvider() {
        return requestProvider;
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    public static class UploadProvider {
        private final Map<String, File> uploads = Collections.synchronizedMap(new LinkedHashMap<String, File>());

        public void uploadAttachment(String fileName, final File file, String mimeType,
                                     final ZendeskCallback<UploadResponse> callback) {
            answer(new Runnable() {
                public void run() {
                    if (!file.canRead()) {
                        callback.onError(new ErrorResponseAdapter("Cannot read " + file));
                        return;
                    }
                    // The help desk issues its own upload tokens; here the token is a random UUID,
                    // and only the uploads map ties it back to its file.
                    String token = UUID.randomUUID().toString();
                    uploads.put(token, file);
                    callback.onSuccess(new UploadResponse(token));
                }
            });
        }

        public void deleteAttachment(String token) {
            uploads.remove(token);
        }

        public Map<String, File> getUploads() {
            return uploads;
        }
    }

    public static class RequestProvider {
        private final List<CreateRequest> created = Collections.synchronizedList(new ArrayList<CreateRequest>());
        private final LinkedList<Integer> errorStatuses = new LinkedList<Integer>();

        public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
            final Integer errorStatus;
            synchronized (errorStatuses) {
                // The queued status is taken when createRequest is called, not when the posted
                // answer runs, so queued statuses match calls in call order.
                errorStatus = errorStatuses.poll();
            }
            answer(new Runnable() {
                public void run() {
                    if (errorStatus != null) {
                        callback.onError(new ErrorResponse() {
                            public String getReason() {
                                return "HTTP " + errorStatus;
                            }

                            public int getStatus() {
                                return errorStatus;
                            }

                            public boolean isHTTPError() {
                                return true;
                            }
                        });
                        return;
                    }
                    // The help desk assigns its own request ids; here ids count up from 1 in
                    // creation order, and a refused request uses none.
                    request.setId(String.valueOf(created.size() + 1));
                    created.add(request);
                    callback.onSuccess(request);
                }
            });
        }

        public List<CreateRequest> getCreatedRequests() {
            return created;
        }

        /** Test-only: the next requests are refused with these HTTP statuses, one each, in order. */
        public void answerErrorsForTest(Integer... statuses) {
            synchronized (errorStatuses) {
                Collections.addAll(errorStatuses, statuses);
            }
        }
    }
}
