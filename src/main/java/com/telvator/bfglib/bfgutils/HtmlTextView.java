/*
 * Replaces every URLSpan in a TextView's text with a ClickableSpan that hands the URL to a
 * Callback, and opens the URL with an ACTION_VIEW intent when the callback returns false.
 * prepareTextView optionally sets the text first. It then takes the view's own
 * SpannableStringBuilder or makes a copy, converts each span through makeLinkClickable and enables
 * link movement. A copy is written back to the view only after all spans are swapped.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.telvator.bfglib.bfgManager;

public class HtmlTextView {

    public interface Callback {
        public abstract boolean onClick(View view, String url);
    }

    private static void makeLinkClickable(final Context ctx, SpannableStringBuilder strBuilder, final URLSpan span, final Callback callback) {
        // Start and end are read before removeSpan, because a removed span no longer has a
        // position in the builder.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String url = span.getURL();
                if (!callback.onClick(view, url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    ctx.startActivity(intent);
                }
            }
        };
        strBuilder.removeSpan(span);
        // EXCLUSIVE_EXCLUSIVE keeps the clickable range from growing when text is inserted at
        // either edge.
        strBuilder.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void prepareTextView(TextView textView, Callback callback) {
        prepareTextView(textView, callback, null);
    }

    public static void prepareTextView(TextView textView, Callback callback, CharSequence textContent) {
        Context ctx = textView.getContext();
        if (textContent != null) {
            textView.setText(textContent);
        }
        SpannableStringBuilder spanBuilder = null;
        if (textView.getText() instanceof SpannableStringBuilder) {
            spanBuilder = (SpannableStringBuilder)textView.getText();
        } else {
            spanBuilder = new SpannableStringBuilder(textView.getText());
        }
        URLSpan[] spans = spanBuilder.getSpans(0, spanBuilder.length(), URLSpan.class);
        if (spans.length > 0) {
            // With no callback from the caller, links go to the in-app browser for any non-null
            // URL.
            if (callback == null) {
                callback = new Callback() {
                    @Override
                    public boolean onClick(View view, String url) {
                        boolean handledClick = false;
                        if (url != null) {
                            bfgManager.sharedInstance().showWebBrowser(url);
                            handledClick = true;
                        }
                        return handledClick;
                    }
                };
            }
            for (URLSpan span : spans) {
                makeLinkClickable(ctx, spanBuilder, span, callback);
            }
            // Without LinkMovementMethod the ClickableSpans would not receive touch clicks.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setLinksClickable(true);
            // When the view already holds this builder the spans were changed in place, so setting
            // the text again is skipped.
            if (!(textView.getText() instanceof SpannableStringBuilder)) {
                textView.setText(spanBuilder);
            }
        }
    }
}
