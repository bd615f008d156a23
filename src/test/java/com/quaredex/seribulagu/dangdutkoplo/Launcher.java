package com.quaredex.seribulagu.dangdutkoplo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start: opens a screen under Robolectric as Android's launcher does, prints what it shows
 * and writes a screenshot to target/screenshots/SCREEN.png. Not a test; run it with
 * mvn -B -q test -Dtest=Launcher -Dscreen=Audio266399 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void open() throws Exception {
        // Without -Dscreen the Audio266399 screen opens; the name also selects the resource arrays
        // and the screenshot file name.
        String screen = System.getProperty("screen", "Audio266399");
        Application app = RuntimeEnvironment.getApplication();
        // The server starts before addMediaInfo because that method opens the addresses of
        // expandable entries by URL.
        StandInServer server = StandInServer.startDefault();
        Host host = new Host(app, AudioService.class);
        try {
            // Media info is registered before any activity is built, so it is already in place
            // when the screen first asks for a track.
            addMediaInfo(app, screen);

            // What the home screen does: find the package's launcher activities and start one.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The collected names are used only to list the choices in the failure message.
            List<String> names = new ArrayList<>();
            ComponentName component = null;
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
                names.add(info.activityInfo.name);
                // The suffix test needs the leading dot, so "Audio266399" matches ".Audio266399"
                // but not ".XAudio266399". If several activities match, the last one wins.
                if (info.activityInfo.name.endsWith("." + screen)) {
                    component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
            if (component == null) {
                // fail throws AssertionError, so a null component never reaches the code below.
                fail("No launcher activity " + screen + "; there are " + names);
            }
            // Clearing the package and setting the component turns the query intent into an
            // explicit intent for the chosen activity. The two flags are the ones a launcher adds.
            launch.setPackage(null);
            launch.setComponent(component);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // asSubclass throws ClassCastException if the resolved class is not an Activity.
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);

            // setup() runs create, start, postCreate, resume and makes the activity visible, all
            // in one call.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
            host.settle();
            Activity activity = controller.get();
            // Idling the main looper runs the work that setup posted, so the views read below hold
            // their settled state.
            shadowOf(Looper.getMainLooper()).idle();

            print(screen, activity);
            File png = screenshot(screen, activity);
            System.out.println("Screenshot: " + png.getPath());

            // Teardown mirrors a device: pause and stop, let the host settle, then destroy.
            controller.pause().stop();
            host.settle();
            controller.destroy();
        } finally {
            host.stop();
            server.stop();
        }
    }

    /**
     * Gives the host's media player and metadata retriever what a device's decoders would find in
     * the screen's tracks and in the tracks its playlists expand into (the files carry no tags).
     */
    private static void addMediaInfo(Application app, String screen) throws Exception {
        // resource fails the run when any of the four arrays named <screen>_track_files, _titles,
        // _descriptions or _types is missing.
        int files = resource(app, "array", screen + "_track_files");
        int titles = resource(app, "array", screen + "_track_titles");
        int descriptions = resource(app, "array", screen + "_track_descriptions");
        int types = resource(app, "array", screen + "_track_types");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The "/launcher" id marks this as a playlist built only to find data sources. For
        // Audio266399 it reads "Audio266399/launcher".
        builder.id = screen + "/launcher";
        Playlist playlist = builder.fromResources(app, files, titles, descriptions, types).build();

        Playlist.PlaylistBuilder expanded = new Playlist.PlaylistBuilder(app);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Only expandable entries are fetched. Every address their list names becomes a FILE
            // track with blank title and description, so those tracks get media info too.
            if (item.type.isExpandable()) {
                for (String uri : listedTracks(item.uri)) {
                    expanded.addTrack(new AudioItem(uri, "", "", AudioItem.TrackType.FILE));
                }
            }
        }
        // The screen's own tracks and the expanded tracks go through the same registration.
        for (Playlist tracks : new Playlist[]{playlist, expanded.build()}) {
            MediaHost.addMediaInfo(tracks);
            for (int i = 0; i < tracks.size(); i++) {
                AudioItem item = tracks.getItem(i);
                // Duration metadata goes only to tracks that are neither live streams nor
                // expandable and that have a data source. The value is TRACK_MILLIS as text, the
                // same length the player was given.
                if (!item.type.isLiveStream() && !item.type.isExpandable() && MediaHost.dataSourceOf(tracks, item) != null) {
                    ShadowMediaMetadataRetriever.addMetadata(MediaHost.dataSourceOf(tracks, item),
                            MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(MediaHost.TRACK_MILLIS));
                }
            }
        }
    }

    private static int resource(Application app, String type, String name) {
        // getIdentifier returns 0 for an unknown name, and fail then stops the run before the 0
        // could be returned.
        int id = app.getResources().getIdentifier(name, type, app.getPackageName());
        if (id == 0) {
            fail("No " + type + " " + name);
        }
        return id;
    }

    /** The addresses an M3U playlist on the stand-in server lists. */
    private static List<String> listedTracks(String address) throws Exception {
        List<String> uris = new ArrayList<>();
        // The stream is decoded as UTF-8 and closed by try-with-resources, even when reading
        // throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(address).openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with "#", such as "#EXTM3U", are skipped; every
                // kept line is trimmed. The "#" check looks at the untrimmed line, so an indented
                // "#" line is kept.
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    uris.add(line.trim());
                }
            }
        }
        return uris;
    }

    private static void print(String screen, Activity activity) {
        System.out.println("Screen: " + screen + " (" + activity.getClass().getName() + ")");
        // An AppCompatActivity with a support action bar reports that bar's title; any other
        // activity reports its window title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Action bar title: " + title);

        // Every launched screen is expected to have R.id.recycler; the cast and the calls that
        // follow rely on it.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter count covers all rows, while the child count covers only the rows laid out
        // in the 640dp-high window.
        int count = list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
        System.out.println("Rows: " + count + " (" + list.getChildCount() + " on screen)");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView rowTitle = (TextView) row.findViewById(R.id.title);
            View current = row.findViewById(R.id.current_indicator);
            // The row whose current_indicator is visible gets a "> " prefix and a "(current
            // track)" suffix.
            System.out.println("  " + (current.getVisibility() == View.VISIBLE ? "> " : "  ") + rowTitle.getText()
                    + (current.getVisibility() == View.VISIBLE ? "   (current track)" : ""));
        }

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // visibility reports each control as missing, shown or hidden, so a screen that lacks a
        // control still prints.
        System.out.println("Controls: " + visibility(activity, R.id.play, "play") + ", " + visibility(activity, R.id.pause, "pause")
                + ", " + visibility(activity, R.id.prev, "previous") + ", " + visibility(activity, R.id.next, "next")
                + ", " + visibility(activity, R.id.indicator_shuffle, "shuffle") + ", " + visibility(activity, R.id.indicator_repeat, "repeat"));
        System.out.println("Track title: \"" + text(activity, R.id.track_title) + "\"");
        // Progress and max come straight from the seek bar; the enabled flag shows whether seeking
        // is allowed on the screen.
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + "; seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled") + " at " + seekBar.getProgress() + " of " + seekBar.getMax());
    }

    private static String visibility(Activity activity, int id, String name) {
        View view = activity.findViewById(id);
        return name + (view == null ? " missing" : view.getVisibility() == View.VISIBLE ? " shown" : " hidden");
    }

    /**
     * Unlike visibility, this expects the view to exist and to be a TextView.
     */
    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static File screenshot(String screen, Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view; the 360dp by 640dp xhdpi window
        // gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshots.dir property overrides the default target/screenshots. mkdirs creates
        // any missing parents, and its result is not checked.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        File png = new File(dir, screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
