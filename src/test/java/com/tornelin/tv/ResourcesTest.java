/*
 * Checks under Robolectric that the app's packaged resources line up with the ids and names the
 * code uses: every int field of R's nested classes, each clip listed in SoundTable.ALL, and the
 * typefaces TvLook loads.
 */
package com.tornelin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources answer to the ids the hand-written R.java holds. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void everyIdOfRNamesItsOwnResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Only int fields are checked; fields of any other type are skipped.
                if (f.getType() != int.class) continue;
                int id = f.getInt(null);
                // getIdentifier looks the name up under the nested class's simple name as resource
                // type, so a stale number fails with a "type/name" message.
                assertEquals(type.getSimpleName() + "/" + f.getName(),
                        id, ctx.getResources().getIdentifier(f.getName(), type.getSimpleName(), ctx.getPackageName()));
            }
        }
    }

    @Test
    public void soundsLoadEveryClipByItsIdUncompressed() throws Exception {
        Sounds s = Sounds.get(ctx);
        // Each row is read as {name, id}; the casts throw if a row has another shape.
        for (Object[] row : SoundTable.ALL) {
            String name = (String) row[0];
            int id = (Integer) row[1];
            assertEquals(name, ctx.getResources().getResourceEntryName(id));
            // SoundPool and MediaPlayer open raw clips by file descriptor, which needs them stored.
            try (AssetFileDescriptor fd = ctx.getResources().openRawResourceFd(id)) {
                assertNotNull(name, fd);
            }
            // Preload then play passes as long as neither call throws.
            s.preload(name);
            s.play(name);
        }
    }

    @Test
    public void lookGetsItsFontsThroughResourcesCompat() {
        TvLook.init(ctx);
        // Compared by identity: each loaded typeface must be a different object from the platform
        // one beside it.
        assertNotSame(Typeface.MONOSPACE, TvLook.vt);
        assertNotSame(Typeface.DEFAULT_BOLD, TvLook.monoton);
        assertNotSame(Typeface.DEFAULT, TvLook.fredoka);
        assertNotSame(Typeface.DEFAULT_BOLD, TvLook.fredokaBold);
    }
}
