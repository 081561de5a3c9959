/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported two ways: as a status name kept in private SharedPreferences, which
 * getStatus and the is... helpers can read from any context, and as local broadcasts carrying
 * filename, playlist id or status extras. Loaded and expanded playlists go into a static
 * current-playlist slot that later expand and save requests read, so a load or setCurrentPlaylist
 * must come before them. Cancel requests are caught on the main thread in onStartCommand, which
 * marks the volatile loader, expander and cancelled flag that the worker checks after each step.
 */
package com.solreren.nu1.barakataala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio616316_PlaylistManager encapsulates managing playlists (load, expand, save, etc).  It
 * delegates specific work to {@link Playlist}, {@link Playlist.PlaylistLoader}, and
 * {@link Playlist.PlaylistExpander} classes.
 */
@SuppressWarnings({"WeakerAccess"})
public class Audio616316_PlaylistManager
        extends IntentService
{
    // Static, so the playlist outlives any one service instance; it is written only after a
    // successful load or expand, or through setCurrentPlaylist.
    private static Playlist currentPlaylist;

    public Audio616316_PlaylistManager()
    {
        // The name is handed to IntentService for its worker thread.
        super("Audio616316_PlaylistManager");
    }

    // Builds a LOAD request for startService; its max age of 0 makes loadPlaylist skip the
    // staleness check entirely.
    static Intent createLoadIntent(final Context context, final String playlist_filename)
    {
        Intent intent = new Intent("com.example.nu1.barakataala.Audio616316.PlaylistManager.action.LOAD", null, context, Audio616316_PlaylistManager.class);
        intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME", playlist_filename);
        intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // No max age, use whatever is loaded.
        return intent;
    }

    // Reads the file through a new loader held in the loader field, so a cancel can reach it
    // mid-load. Returns null on cancel, loader error, staleness, a missing file or an I/O failure;
    // each case except a plain cancel sets its own status, and a plain cancel leaves the status as
    // it was.
    private Playlist loadPlaylist(final String playlist_filename, final long max_age)
    {
        Playlist playlist = null;

        // The loader is stored in the field before load starts, so onStartCommand and onDestroy
        // can mark it cancelled while it runs.
        if ((loader = new Playlist.PlaylistLoader()) != null)
        {
            try
            {
                // Taken before the read, so the age is measured from the moment loading began.
                final long load_time = System.currentTimeMillis();
                loader.load(this, playlist_filename);
                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.ERROR)
                {
                    playlist = null;
                    if (loader.state == Playlist.PlaylistLoader.LoaderState.ERROR)
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Age is computed only when a limit applies. Example: saved at 1,000 and
                    // loaded at 86,401,000 gives 86,400,000 ms, exactly one day, which passes a
                    // one-day limit; one more millisecond makes it STALE. A negative age, meaning
                    // a save time later than now, is also treated as stale.
                    final long playlist_age = max_age > 0 ? (load_time - loader.savedTime) : 0;
                    if (max_age > 0 && (playlist_age < 0 || playlist_age > max_age))
                    {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // Only a load that is neither cancelled, in error nor stale builds a
                        // Playlist, and AudioService receives it here, before onHandleIntent
                        // stores and broadcasts it.
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException ex)
            {
                // A missing file is reported as NOT_FOUND instead of a load error; this catch has
                // to come before the IOException one because FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the status last written by any instance of the service, returning UNKNOWN when none is
    // stored; valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
    // constant.
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.example.nu1.barakataala.Audio616316.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Matches the start of the preference file name and of the action and broadcast names; the
    // extra keys use a different prefix.
    public static String getPrefix()
    {
        return "com.example.nu1.barakataala.Audio616316.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    // Writes the playlist to app-private storage through a new loader wrapping it, then broadcasts
    // PLAYLIST_SAVED. A null playlist, a null or empty filename, or any I/O failure ends in
    // ERROR_SAVING plus an error broadcast. MODE_PRIVATE without append replaces an existing file
    // of the same name.
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Storing it in the field keeps it visible to onDestroy, which leaves the loader untouched
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;

            DataOutputStream out = null;
            try
            {
                out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                loader.write(out);
                loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
            }
            catch (final IOException ex)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
                // Rethrown so that the finally block closes the stream first and the outer catch
                // then records ERROR_SAVING.
                throw ex;
            }
            finally
            {
                // Flush and close run even after a write failure, and close even after a failed
                // flush; their own IOException also reaches the outer catch.
                if (out != null)
                {
                    try
                    {
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                }
            }

            // Reached only when write, flush and close have all succeeded.
            setStatus(PlaylistStatus.SAVED);

            // notify clients that the playlist has been saved.
            Intent saved_intent = new Intent();
            saved_intent.setAction("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
            saved_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(saved_intent);
            // This return means the error status and broadcast below run only after an
            // IOException.
            return;
        }
        catch (final IOException ex)
        {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Keeps the status in the volatile field, which onDestroy and the broadcasts read, and in
    // preferences for getStatus. commit writes synchronously, so getStatus sees the new value as
    // soon as this returns.
    private void setStatus(final PlaylistStatus new_status)
    {
        this.status = new_status;
        final SharedPreferences prefs = getSharedPreferences("com.example.nu1.barakataala.Audio616316.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor edit_prefs = prefs.edit();
            if (edit_prefs != null)
            {
                edit_prefs.putString("STATUS", new_status.name());
                edit_prefs.commit();
            }
        }
    }

    // Puts the current status name into the ERROR broadcast, so setStatus has to run first for the
    // right failure to be reported; the filename and playlist id extras are added only when
    // non-null.
    private void broadcastError(final String filename, final String playlist_id)
    {
        Intent error_intent = new Intent();
        error_intent.setAction("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.ERROR");
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            error_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null)
        {
            error_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcaster.sendBroadcast(error_intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // These checks go through getStatus and the persisted value, so any ContextWrapper can use
    // them without holding the service instance.
    static boolean isExpanding(ContextWrapper w)
    {
        return getStatus(w) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper w)
    {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper w)
    {
        PlaylistStatus status = getStatus(w);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because the request handlers in onHandleIntent send their results through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is under way the loader is not touched; otherwise a pending or running
        // loader is marked cancelled. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                // cancel loading playlist if possible.
                if (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            // cancel expanding playlist if possible.
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles a playlist related request.
     * @param intent Intent providing arguments to the playlist related task.
     *               This determines which operation to execute.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time; a null intent or an unknown
        // action does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.example.nu1.barakataala.Audio616316.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME");
                // A caller that omits this extra gets a one-day limit; createLoadIntent passes 0
                // to turn the limit off.
                final long max_age = intent.getLongExtra("com.example.nu1.barakataala.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, max_age);

                // Cancellation is checked after the load and takes precedence over its result: a
                // playlist loaded just before a cancel is neither stored nor broadcast, and
                // CANCELLED_LOADING replaces whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    // playlist has finished loading successfully, notify clients.
                    Intent loaded_intent = new Intent();
                    loaded_intent.setAction("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    Audio616316_PlaylistManager.setCurrentPlaylist(playlist);
                    loaded_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME", filename);
                    loaded_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loaded_intent);
                }
                else
                {
                    // playlist could not be loaded, notify clients.
                    Intent not_loaded_intent = new Intent();
                    not_loaded_intent.setAction("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist set, such as NOT_FOUND or STALE, so
                    // receivers can tell why nothing was loaded.
                    not_loaded_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.STATUS", status.name());
                    not_loaded_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(not_loaded_intent);
                }
            }
            else if ("com.example.nu1.barakataala.Audio616316.PlaylistManager.action.EXPAND".equals(action))
            {
                // expand the playlist. it runs in the worker thread, as it can take
                // a while to execute.
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding builds on the playlist in the static slot, so a load or
                // setCurrentPlaylist must have stored one first.
                final Playlist playlist = Audio616316_PlaylistManager.getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String filename = intent.getStringExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME");
                final String playlist_id = playlist.id;
                Playlist altered_playlist = null;
                boolean altered_successfully = false;
                // Saving needs the SAVE_AFTER_EXPANDING extra and a filename other than the empty
                // string; a missing filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean save_after = (!"".equals(filename) && intent.getBooleanExtra("com.example.nu1.barakataala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A cancel that arrived before this point ends the expand before any resources are
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    // get the string arrays describing the tracks of the expanded playlist.
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before addTracks runs, so onStartCommand or
                        // onDestroy can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            // Each resource id comes from an intent extra; a missing extra gives
                            // id 0, for which getStringArray throws Resources.NotFoundException.
                            final String[] filenames = res.getStringArray(intent.getIntExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILES_RES_ID", 0));
                            final String[] titles = res.getStringArray(intent.getIntExtra("com.example.nu1.barakataala.PlaylistManager.extra.TITLES_RES_ID", 0));
                            final String[] descriptions = res.getStringArray(intent.getIntExtra("com.example.nu1.barakataala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
                            final String[] track_types = res.getStringArray(intent.getIntExtra("com.example.nu1.barakataala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
                            // The expander starts from the current tracks, position, order and
                            // options, so the built playlist keeps that state plus whatever
                            // addTracks adds from the four arrays.
                            expander.tracks = playlist.tracks;
                            expander.position = playlist.position;
                            expander.order = playlist.order;
                            expander.options = playlist.options;
                            altered_playlist = expander.addTracks(filenames, titles, descriptions, track_types).build();
                            if (altered_playlist != null)
                            {
                                altered_successfully = true;
                            }
                        }
                    }
                }

                // Cancellation is checked before success, so an expansion cancelled midway is
                // reported as cancelled even when build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                else if (altered_successfully)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService follows the expanded playlist, as does the current-playlist
                    // slot below.
                    AudioService.onPlaylistExpanded(altered_playlist);

                    // playlist has finished expanding successfully, notify clients.
                    if (altered_playlist != null)
                    {
                    	Intent expanded_intent = new Intent();
                    	expanded_intent.setAction("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    	expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Stored before the broadcast so that receivers read the expanded playlist
                    	// through getCurrentPlaylist.
                    	Audio616316_PlaylistManager.setCurrentPlaylist(altered_playlist);
                    	expanded_intent.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.PLAYLIST_ID", altered_playlist.id);
                    	broadcaster.sendBroadcast(expanded_intent);
                    }
                    
                    // save the expanded playlist if requested.
                    if (save_after)
                    {
                    	// The save runs on this same worker thread after the expanded broadcast,
                    	// moving the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    	savePlaylist(altered_playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if ("com.example.nu1.barakataala.Audio616316.PlaylistManager.action.SAVE".equals(action))
            {
                // save the playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves the playlist in the static slot; savePlaylist reports ERROR_SAVING if none
                // is stored or no filename was given.
                savePlaylist(Audio616316_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.example.nu1.barakataala.Audio616316.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
         }
    }

    /**
     * Service onStartCommand() method.  Handles cancel requests right away, before they
     * are queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startid)
    {
        // The cancelled flag is never reset, so any later request this instance still handles also
        // ends as cancelled. stopSelf ends the service, and its onDestroy marks pending work as
        // cancelled as well; the CANCEL intent itself is still queued and does nothing in
        // onHandleIntent.
        if(intent != null && "com.example.nu1.barakataala.Audio616316.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startid);
    }

    // Volatile because the main thread writes these in onStartCommand and onDestroy while the
    // worker thread reads them.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;

    {
        // Set in an instance initializer so that broadcastError and onDestroy find a non-null
        // status before the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }
}
