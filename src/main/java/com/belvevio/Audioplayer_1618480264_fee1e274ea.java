/*
 * Drives the player screen from local broadcasts and worker threads. onCreate registers for the
 * playlist manager's broadcasts and asks it to load the saved playlist. A LOADED or EXPANDED
 * answer fills the grid from the manager's current playlist, while NOT_LOADED installs the bundled
 * playlist and asks for it to be expanded and saved. Tapping a track starts a tag lookup on a new
 * thread, guarded by a main-thread timeout. The info fields, trackInfoError and trackInfoFound are
 * the state it shares with the callback classes, and the dialogs read them on the main thread.
 */
package com.belvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid, and the track info of a tapped
 * track. The info callbacks are the top-level classes TrackLookupCallback,
 * TrackInfoDialogListener, TitleOnlyTrackInfo and TrackInfoErrorToast.
 */
public class Audioplayer_1618480264_fee1e274ea extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Ids passed to showDialog and answered in onCreateDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOOKING_UP = 3;
    /**
     * Twenty seconds before the timeout toast shows.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;

    /**
     * Cleared at the start of every lookup; a non-null value when the lookup thread finishes sends
     * the flow to the error toast.
     */
    String trackInfoError;
    /**
     * These six fill R.string.track_info_text in this order: title, artist, album, genre, comment,
     * file name.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    boolean infoDialogShown;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;
    /**
     * Written by onTrackLookupResult and read on the main thread after the lookup; volatile makes
     * the write visible there.
     */
    private volatile boolean trackInfoFound;
    /**
     * Managed dialogs are created once per id and then reused, so later text changes go through
     * updateInfoDialog, not onCreateDialog.
     */
    private AlertDialog infoDialog;
    /**
     * The adapter's backing list; showTracks refills it and notifies the adapter.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private RecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audioplayer_1618480264_fee1e274ea_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First start: the bundled playlist is expanded, shown and saved for later starts.
                Audioplayer_1618480264_fee1e274ea_PlaylistManager.setCurrentPlaylist(
                        new Playlist(getString(R.string.bundled_playlist_id), getString(R.string.bundled_playlist_title)));
                Intent expand = new Intent(prefix + "action.EXPAND", null, Audioplayer_1618480264_fee1e274ea.this,
                        Audioplayer_1618480264_fee1e274ea_PlaylistManager.class);
                expand.putExtra("com.belvevio.PlaylistManager.extra.FILES_RES_ID", R.array.bundled_playlist_files);
                expand.putExtra("com.belvevio.PlaylistManager.extra.TITLES_RES_ID", R.array.bundled_playlist_titles);
                expand.putExtra("com.belvevio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.bundled_playlist_descriptions);
                expand.putExtra("com.belvevio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.bundled_playlist_track_types);
                // The same PLAYLIST_FILE name onCreate loads from.
                expand.putExtra("com.belvevio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                expand.putExtra("com.belvevio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // LOADED and EXPANDED both end here.
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(new TrackAdapter());
        setContentView(trackList);

        String prefix = Audioplayer_1618480264_fee1e274ea_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its result broadcast can't arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1618480264_fee1e274ea_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // A pending timeout would otherwise show its toast after the activity is gone.
        removeTrackInfoTimeout();
        super.onDestroy();
    }

    private void showTracks() {
        Playlist playlist = Audioplayer_1618480264_fee1e274ea_PlaylistManager.getCurrentPlaylist();
        tracks.clear();
        // A null playlist leaves the grid empty.
        if (playlist != null)
            tracks.addAll(playlist.tracks);
        trackList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Shows dialog 3 while the track's tags are read off the main thread; the timeout shows the
     * error toast if the lookup doesn't end in time.
     */
    private void showTrackInfo(final AudioItem item) {
        trackInfoError = null;
        // Both flags are reset before the thread starts, so a previous lookup's outcome can't leak
        // into this one's final check.
        trackInfoFound = false;
        showDialog(DIALOG_LOOKING_UP);
        // Cancels an earlier tap's timeout before the field is replaced, since
        // removeTrackInfoTimeout only reaches the runnable the field holds.
        removeTrackInfoTimeout();
        trackInfoTimeout = new TrackInfoErrorToast(this);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // run() is called directly, so the lookup blocks this new thread, not the main
                // one, and the check below is posted only after it returns.
                new TrackLookup(item.fileName, new TrackLookupCallback(Audioplayer_1618480264_fee1e274ea.this, item)).run();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Three outcomes: an error cancels the timeout and shows the toast now; no
                        // result falls back to the title-only info; with trackInfoFound set
                        // nothing happens here and onTrackLookupResult's dialog stands.
                        if (trackInfoError != null) {
                            removeTrackInfoTimeout();
                            new TrackInfoErrorToast(Audioplayer_1618480264_fee1e274ea.this).run();
                        } else if (!trackInfoFound) {
                            new TitleOnlyTrackInfo(Audioplayer_1618480264_fee1e274ea.this, item).run();
                        }
                    }
                });
            }
        }).start();
    }

    void onTrackLookupResult(final AudioItem item, TrackLookupResult results) {
        trackInfoFound = true;
        // Only the first track counts; an empty result list passes null to onTrackInfo.
        final TrackInfo info = results.tracks.isEmpty() ? null : results.tracks.get(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new TrackInfoDialogListener(Audioplayer_1618480264_fee1e274ea.this, item).onTrackInfo(info);
            }
        });
    }

    void removeTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    void updateInfoDialog() {
        // Does nothing until dialog 2 has been created once.
        if (infoDialog != null)
            infoDialog.setMessage(getInfoText());
    }

    void clearTrackInfoError() {
        trackInfoError = null;
    }

    private String getInfoText() {
        return getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOOKING_UP) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(getInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        // Any other id goes to the default handling.
        return super.onCreateDialog(id);
    }

    private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            // ViewHolder is abstract, hence the empty anonymous subclass around a bare TextView.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener captures this position's item, so rebinding a recycled view replaces
            // it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
