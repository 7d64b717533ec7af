/*
 * Hosts the preference screen and reacts to edits. onCreate applies the chosen light or dark
 * theme, pads the layout by the system bar insets and loads SettingsFragment. The fragment listens
 * for changes to the feed URL, theme and notification switch, lists hidden entries as items that
 * can be unhidden, and registers a launcher for the notification permission. A feed URL that
 * matches one pattern is stored in a single normalised form, and a theme change restarts the
 * activity so the new theme applies.
 */
package com.lanlezo.rpolalert;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set theme
        if (SyncInfo.getTheme(this).equals("dark")) {
            setTheme(R.style.AppThemeDark);
        } else {
            setTheme(R.style.AppThemeLight);
        }

        setContentView(R.layout.settings_activity);

        // Respect window insets
        View parentLayout = findViewById(R.id.lyt_parent);
        // Padding by the system bar insets keeps the content clear of the status and navigation
        // bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(parentLayout, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

            return windowInsets;
        });

        // Load fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

        // Setup back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        private ActivityResultLauncher<String> mPermissionLauncher;
        /**
         * The two %s slots take the optional r. prefix and the feed key.
         */
        private static final String mUrlBase = "https://%srpol.net/feeds.cgi?q=3%s";
        /**
         * Accepts http or https, an optional r. host prefix and q values from 1 to 3, and group 2
         * captures the alphanumeric key.
         */
        private static final Pattern mPattern = Pattern.compile("https?://(r\\.)?rpol\\.net/feeds\\.cgi\\?q=[1-3]([a-zA-Z0-9]+)");

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            // Each listener is attached only if its preference exists in the resource.
            FeedUrlPreference feedUrl = getPreferenceScreen().findPreference("feed_url");
            if (feedUrl != null) {
                feedUrl.setOnPreferenceChangeListener(this);
            }

            Preference theme = getPreferenceScreen().findPreference("app_theme");
            if (theme != null) {
                theme.setOnPreferenceChangeListener(this);
            }

            Preference notifyEnable = getPreferenceScreen().findPreference("notify_enable");
            if (notifyEnable != null) {
                notifyEnable.setOnPreferenceChangeListener(this);
            }

            // Add list of hidden entries
            Context context = getContext();
            if (context != null) {
                // Hidden items use the entry id as key and its name as title; an empty map shows a
                // single none item with no click listener.
                PreferenceCategory hidden = findPreference("hidden");
                if (hidden != null) {
                    Map<String, String> hiddenList = SyncInfo.getAllHidden(context);
                    if (hiddenList.isEmpty()) {
                        Preference noneItem = new Preference(context);
                        noneItem.setTitle(R.string.none);
                        hidden.addPreference(noneItem);
                    } else {
                        for (Map.Entry<String, String> entry: hiddenList.entrySet()) {
                            Preference item = new Preference(context);
                            item.setTitle(entry.getValue());
                            item.setKey(entry.getKey());
                            item.setOnPreferenceClickListener(this);
                            hidden.addPreference(item);
                        }
                    }
                }

                // registerForActivityResult has to run while the fragment is being created, as it
                // does here. If the user refuses, the callback turns notifications off in the
                // default shared preferences.
                mPermissionLauncher = registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        isGranted -> {
                            if (!isGranted) {
                                PreferenceManager.getDefaultSharedPreferences(getContext())
                                        .edit()
                                        .putBoolean("notify_enable", false)
                                        .apply();
                            }
                        });
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().equals("feed_url") && preference instanceof FeedUrlPreference && newValue instanceof String) {
                String newUrl = (String) newValue;
                if (newUrl.isEmpty()) {
                    return true; // Accept empty URL
                }

                FeedUrlPreference urlPreference = (FeedUrlPreference) preference;
                Matcher matcher = mPattern.matcher(newUrl);

                // For example, an http input with the r. host and q=1abc gives prefix r. and id
                // abc, and is stored as the https form with r. and q=3abc.
                if (matcher.matches()) {
                    String prefix = (matcher.group(1) != null ? matcher.group(1) : "");
                    String id = matcher.group(2);

                    // Store the URL in its normalized https, q=3 form
                    urlPreference.setText(String.format(mUrlBase, prefix, id));
                } else {
                    // The error text is an HTML string resource, turned here into styled text with
                    // links.
                    Spanned htmlSpan = Html.fromHtml(getString(R.string.html_url_error_text), Html.FROM_HTML_MODE_LEGACY);

                    AlertDialog alertDialog = new AlertDialog.Builder(requireActivity())
                            .setTitle(R.string.url_error_title)
                            .setMessage(htmlSpan)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();

                    alertDialog.show();

                    // The message view exists only after show, and LinkMovementMethod makes the
                    // links in it respond to taps.
                    TextView alertMessage = alertDialog.findViewById(android.R.id.message);
                    if (alertMessage != null) {
                        alertMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
                // Returning false stops the preference from saving newValue itself: a matching URL
                // was already stored by setText, and a non-matching one is discarded.
                return false;
            } else if (preference.getKey().equals("app_theme")) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Finishing and then starting the same intent rebuilds the activity, whose
                    // onCreate reads the theme again.
                    activity.finish();

                    Intent intent = activity.getIntent();
                    startActivity(intent);
                }
            } else if (preference.getKey().equals("notify_enable")) {
                // Before Android 13 the permission is not requested at runtime, nor when
                // notifications are switched off. The change is accepted at once, and a denial
                // is undone later by the launcher callback.
                if (Boolean.TRUE.equals(newValue) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    mPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            } else {
                // Any other preference using this listener has its change rejected.
                return false;
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Context context = getContext();
            if (context != null) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.unhide)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            private String mId;

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Marks the entry active again in SyncInfo and removes its item
                                // from the hidden list by that key.
                                SyncInfo.setActive(getContext(), mId);
                                getPreferenceScreen().removePreferenceRecursively(mId);
                            }

                            DialogInterface.OnClickListener setParams(String id) {
                                mId = id;
                                return this;
                            }
                        }.setParams(preference.getKey()))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
            // Returning false lets the preference's default click handling continue.
            return false;
        }
    }
}
