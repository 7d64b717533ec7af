/*
 * Main screen. It applies the stored theme, then shows either the feed list or a no-URL prompt.
 * While the URL is set and the screen is resumed, GuiPeriodic's background thread posts
 * updateMainLayout to the UI thread once a second. onPause stops that thread and waits for it, and
 * an open context menu stops it until the menu closes. updateMainLayout refreshes the timestamp
 * text on every tick. It rebuilds the list only when the last-check time changes or a menu action
 * has set mDirty. Taps and context-menu actions act on the adapter's selected entry.
 */
package com.lanlezo.rpolalert;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnCreateContextMenuListener {
    private final GuiPeriodic mGuiPeriodic = new GuiPeriodic();
    private RAdapter mRAdapter;
    /**
     * mLastChecked is the check time the list was last built for. mDirty starts true so that the
     * first tick always builds the list.
     */
    private long mLastChecked = 0;
    private boolean mDirty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated views use it. Any value other
        // than "dark" gives the light theme.
        if (SyncInfo.getTheme(this).equals("dark")) setTheme(R.style.AppThemeDark);
        else setTheme(R.style.AppThemeLight);

        setContentView(R.layout.activity_main);

        // Pads the parent by the system-bar insets so its content does not sit under the status or
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.lyt_parent), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // Return CONSUMED if you don't want the window insets to keep being
            // passed down to descendant views.
            return windowInsets;
        });

        RecyclerView recyclerView = findViewById(R.id.lyt_game_list);
        this.mRAdapter = new RAdapter(this, this);
        recyclerView.setAdapter(this.mRAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A new start clears the poll state and the notifications; onResume polls afresh.
        RssManager.init(this);
        // registerForActivityResult must be called before the activity reaches the started state,
        // which is why the permission check runs from onCreate.
        this.checkPermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With an empty URL only the prompt is shown, and neither polling nor the refresh loop
        // starts. Calling start again while the loop is alive does nothing.
        boolean isEmpty = SyncInfo.getUrl(this).isEmpty();
        findViewById(R.id.lyt_main).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        findViewById(R.id.lyt_no_url).setVisibility(!isEmpty ? View.GONE : View.VISIBLE);
        if (!isEmpty) {
            RssManager.start(this);
            this.mGuiPeriodic.start();
        }
    }

    @Override
    protected void onPause() {
        // Blocks for at most five sleep periods, which is 5000 ms here, until the worker thread
        // ends. This keeps updates from being posted after the pause.
        this.mGuiPeriodic.stopAndWait();
        super.onPause();
    }

    private void checkPermissions() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notifyEnabled = preferences.getBoolean("notify_enable", true);
        // The request only happens when notifications are enabled (the default is true) and the
        // permission is missing. A denial turns notify_enable off, so later starts skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Notification permission was only added on Android 13 (Tiramisu)
            if (notifyEnabled && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (!isGranted) {
                        preferences.edit().putBoolean("notify_enable", false).apply();
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.permission_response_title)
                                .setMessage(R.string.permission_response_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }).launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Runs on the UI thread. If there are no failures, it shows the last-check time as a relative
     * age, or "never" when the time is 0. If failures exist, it shows the stored result string
     * itself. For example, when the check time moves from 0 to a new value, mDirty is set and the
     * list is rebuilt. The next tick with the same time only rewrites the age text.
     */
    private void updateMainLayout() {
        String jsonString = SyncInfo.getLastResult(this);
        long lastChecked = SyncInfo.getLastChecked(this);
        String timestampText;
        if (SyncInfo.getFailureCount(this) == 0) {
            String dateString;
            if (lastChecked == 0) {
                dateString = getString(R.string.never);
            } else {
                dateString = FeedEntry.applyDateFormat(this, new Date(lastChecked));
            }
            timestampText = String.format(getString(R.string.last_checked), dateString);
        } else {
            timestampText = jsonString;
        }
        ((TextView) findViewById(R.id.txt_timestamp)).setText(timestampText);

        if (this.mLastChecked != lastChecked) {
            this.mLastChecked = lastChecked;
            this.mDirty = true;
        }

        if (this.mDirty) {
            this.mDirty = false;
            // fromString may return null if the stored text is not a JSON array. The adapter
            // receives that null as it is.
            this.mRAdapter.updateList(this, FeedEntryList.fromString(jsonString));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings handler ignores its view, so passing null is enough here.
        if (id == R.id.mnu_settings) onClickSettings(null);
        else if (id == R.id.mnu_about) showAbout();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onClick(View view) {
        FeedEntry selected = this.mRAdapter.getSelected();
        if (selected != null)
            startActivity(SyncInfo.getIntent(this, selected.url));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        FeedEntry selected = this.mRAdapter.getSelected();
        if (selected != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.game, menu);
            // Hides the menu choice that would repeat the current state. An entry that is already
            // active shows only the disable choice.
            MenuItem item = menu.findItem(SyncInfo.getActive(this, selected) ? R.id.mnu_enable_notifications : R.id.mnu_disable_notifications);
            if (item != null) item.setVisible(false);
            // stop() only sets a flag and does not wait. The UI thread is not blocked, and one
            // update may still be posted.
            this.mGuiPeriodic.stop();
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        this.mGuiPeriodic.start();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each recognised action updates SyncInfo for the selected entry. It then sets mDirty so
        // the next tick rebuilds the list even though the check time has not changed. Unrecognised
        // items return false and fall through to the default handling.
        FeedEntry selected = this.mRAdapter.getSelected();
        int id = item.getItemId();
        if (id == R.id.mnu_enable_notifications) {
            if (selected != null) SyncInfo.setActive(this, selected);
        } else if (id == R.id.mnu_disable_notifications) {
            if (selected != null) SyncInfo.setQuiet(this, selected);
        } else if (id == R.id.mnu_hide) {
            if (selected != null) SyncInfo.setHidden(this, selected);
        } else return false;
        this.mDirty = true;
        return true;
    }

    public void onClickSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private void showAbout() {
        // The version name is put into the HTML template before parsing, so it appears inside the
        // styled text.
        Spanned styledMessage = Html.fromHtml(String.format(getString(R.string.html_about_text), BuildConfig.VERSION_NAME), Html.FROM_HTML_MODE_LEGACY);
        AlertDialog aboutDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(styledMessage)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        // The dialog's message view only exists after show(), so the lookup below has to come
        // after it.
        aboutDialog.show();

        //Make the textview clickable.
        TextView messageTextView = aboutDialog.findViewById(android.R.id.message);
        if (messageTextView != null) {
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void onClickRefresh(View view) {
        RssManager.start(this);
    }

    /**
     * loop runs on the worker thread and hands each update to the UI thread. The 1000 ms sleep
     * also sets the 5000 ms limit that stopAndWait uses.
     */
    private class GuiPeriodic extends Periodic {
        @Override
        void loop() {
            MainActivity.this.runOnUiThread(MainActivity.this::updateMainLayout);
        }

        @Override
        long getSleepTime() {
            return 1000;
        }
    }
}
