/*
 * An EditTextPreference for the feed URL. Its dialog message is built from HTML with clickable
 * links, and its summary only tells whether a URL is set, never the URL itself. Each of the four
 * constructors registers the same bind listener. That listener makes the dialog's message follow
 * links once the edit field is bound.
 */
package com.lanlezo.rpolalert;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.EditTextPreference;

public class FeedUrlPreference extends EditTextPreference {

    public FeedUrlPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOnBindEditTextListener(this.mOnBindEditTextListener);
    }

    public FeedUrlPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnBindEditTextListener(this.mOnBindEditTextListener);
    }

    public FeedUrlPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnBindEditTextListener(this.mOnBindEditTextListener);
    }

    public FeedUrlPreference(Context context) {
        super(context);
        setOnBindEditTextListener(this.mOnBindEditTextListener);
    }

    /**
     * Instance field initializers run right after super() and before the rest of each constructor
     * body, so this listener is already assigned when setOnBindEditTextListener uses it.
     */
    private final OnBindEditTextListener mOnBindEditTextListener = editText -> {
        View dialogRoot = editText.getRootView();
        // The message view is found through the root view because it sits in the dialog layout
        // beside the edit field. If there is no message view, nothing is changed.
        TextView message = dialogRoot.findViewById(android.R.id.message);
        if (message != null) message.setMovementMethod(LinkMovementMethod.getInstance());
    };

    @Override
    public CharSequence getSummary() {
        String currentUrl = super.getText();
        // A null text or an empty text both count as not set.
        return getContext().getString(currentUrl == null || currentUrl.isEmpty() ? R.string.setting_feed_url_not_set : R.string.setting_feed_url_set);
    }

    @Override
    public CharSequence getDialogMessage() {
        return Html.fromHtml(getContext().getString(R.string.html_setting_feed_url_message), Html.FROM_HTML_MODE_LEGACY);
    }
}
