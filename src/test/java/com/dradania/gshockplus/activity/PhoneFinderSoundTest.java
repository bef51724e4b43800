/*
 * Robolectric tests of the phone-finder sound choice, with no watch connected. The first test
 * opens SoundListActivity for a result from PhoneFinderActivity, taps a built-in sound, and reads
 * the preview MediaPlayer through reflection. It then returns to the finder, which shows the new
 * name. The second test registers MediaStandIn under the MediaStore authority, so a picked track's
 * URI resolves to a title. It then adds, chooses and deletes that track through the list's context
 * menu.
 */
package com.dradania.gshockplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dradania.gshockplus.R;
import com.dradania.gshockplus.application.GshockplusApplication;
import com.dradania.gshockplus.application.SoundListInfo;
import com.dradania.gshockplus.util.GshockplusPrefs;
import com.dradania.gshockplus.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone-finder settings: PhoneFinderActivity shows the sound, SoundListActivity lists the
 * built-in sounds (assets/Sounds) and previews and keeps the one tapped (FindMeTest plays it).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneFinderSoundTest {

    /**
     * The cast is needed for getDBHelper, which reads the music_list table.
     */
    private final GshockplusApplication mApp = (GshockplusApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These three calls run before each test builds any screen.
        Host.playsAnySound();
        Host.prepareDevice();
        Host.gattClientService();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void chosenBuiltInSoundIsPreviewedAndShown() throws Exception {
        ActivityController<PhoneFinderActivity> finder = Robolectric.buildActivity(PhoneFinderActivity.class).setup();
        TextView name = finder.get().findViewById(R.id.text_sound_name);
        // With nothing chosen, the finder shows the default sound's name without its file
        // extension.
        assertEquals("Alternative Future", name.getText().toString());

        finder.get().findViewById(R.id.layout_sound_list).performClick();
        ShadowActivity.IntentForResult request = shadowOf(finder.get()).getNextStartedActivityForResult();
        assertEquals(SoundListActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<SoundListActivity> list = Robolectric.buildActivity(SoundListActivity.class, request.intent).setup();
        ListView rows = list.get().findViewById(R.id.list_sound);
        // The sounds label, the default sound first, then the others by title.
        assertEquals(3, rows.getAdapter().getCount());
        // Position 2 holds the first sound after the default.
        assertEquals("Steady Beep", textOf(rows, 2));

        shadowOf(rows).performItemClick(2);

        // The fields mSoundPlayer and mMediaPlayer are read by name, so renaming either in the
        // activity breaks this test.
        MediaPlayer preview = ReflectionHelpers.getField(
                ReflectionHelpers.getField(list.get(), "mSoundPlayer"), "mMediaPlayer");
        assertTrue(preview.isPlaying());
        // The preview plays the asset file with its extension, while the row shows the bare title.
        assertEquals(Host.assetSource("Steady Beep.mp3"), shadowOf(preview).getDataSource());
        // The list is torn down before the finder gets its result, in the order a device would
        // use.
        list.pause().stop().destroy();
        // The result carries no data, so the new name can only come from what the list stored.
        shadowOf(finder.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Steady Beep", name.getText().toString());
    }

    /**
     * A track picked from the device's music is listed, kept in music_list and chosen; deleting
     * it (long press, context menu) falls back to the default sound.
     */
    @Test
    public void pickedMusicIsKeptUntilDeleted() throws Exception {
        Uri song = Uri.parse("content://media/external/audio/media/7");
        // Any query of the song's URI through MediaStore.AUTHORITY now returns a one-row cursor
        // titled "My Song".
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStandIn(song, "My Song"));
        ActivityController<SoundListActivity> list = Robolectric.buildActivity(SoundListActivity.class).setup();

        // The action-bar icon starts the system picker for a result, which the next lines answer
        // with the song's URI.
        list.get().onClickedActionBarMenuIcon();
        ShadowActivity.IntentForResult pick = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(list.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(song));

        ListView rows = list.get().findViewById(R.id.list_sound);
        // Adding the track grows the list from three rows to five, with the song at position 4.
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("My Song", textOf(rows, 4));
        List<SoundListInfo> kept = new ArrayList<>();
        // The track is kept by its content URI string, not by a file name.
        mApp.getDBHelper().loadMusicList(kept);
        assertEquals(song.toString(), kept.get(0).getFileName());
        shadowOf(rows).performItemClick(4);
        // Choosing the track stores its URI string as the finder sound.
        assertEquals(song.toString(), GshockplusPrefs.getPhoneFinderSoundName(mApp));

        // What the list runs once a press on the row has lasted.
        shadowOf(Looper.getMainLooper()).idle();
        // ListView children exist only for laid-out rows, so the child index is the position minus
        // the first visible position. The idle above lets that layout happen.
        View row = rows.getChildAt(4 - rows.getFirstVisiblePosition());
        // performLongPress is not public on AbsListView, so reflection calls it with the row,
        // position 4 and id 4, as a lasting press would.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, rows, "performLongPress",
                ReflectionHelpers.ClassParameter.from(View.class, row),
                ReflectionHelpers.ClassParameter.from(int.class, 4),
                ReflectionHelpers.ClassParameter.from(long.class, 4L));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first context-menu item deletes the track.
        shadowOf(menu.getListView()).performItemClick(0);

        // The list is back to three rows, and the stored sound falls back to the default, this
        // time with its extension.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Alternative Future.mp3", GshockplusPrefs.getPhoneFinderSoundName(mApp));
        // kept still holds the track from the first load, so this check passes only if
        // loadMusicList clears the list before filling it.
        mApp.getDBHelper().loadMusicList(kept);
        assertTrue(kept.isEmpty());
    }

    /** The device's media store holding one track. */
    private static final class MediaStandIn extends ContentProvider {
        private final Uri mUri;
        private final String mTitle;

        MediaStandIn(Uri aUri, String aTitle) {
            mUri = aUri;
            mTitle = aTitle;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order are ignored; the cursor always has just
            // the TITLE column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.TITLE});
            if (mUri.equals(uri)) {
                cursor.addRow(new Object[] {mTitle});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String textOf(ListView rows, int position) {
        // A new row view is built for the position, so the text does not depend on which rows are
        // laid out.
        return ((TextView) rows.getAdapter().getView(position, null, rows)
                .findViewById(R.id.checked_sound_name)).getText().toString();
    }
}
