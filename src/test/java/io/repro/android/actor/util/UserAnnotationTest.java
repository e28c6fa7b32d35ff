/*
 * Tests how the user id set through UserAnnotation is stored under key id in the io.repro.user
 * shared preferences, written into the user_id field of uploaded chunks, filtered when null, empty
 * or too long, and kept in memory when set before Stage.setup, which then writes it out.
 */
package io.repro.android.actor.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import io.repro.android.ReproTestSupport;
import io.repro.android.actor.Stage;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserAnnotationTest {
    @Rule
    public ReproTestSupport repro = new ReproTestSupport();

    /**
     * The same preferences file and key that UserAnnotation is expected to write.
     */
    private static SharedPreferences userPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("io.repro.user", Context.MODE_PRIVATE);
    }

    @Test
    public void aNewUserIdIsPersistedAndCarriedByTheNextChunks() throws Exception {
        Stage.stage().tracker().trackSessionStart(new SessionToken(false));
        Stage.stage().tracker().sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        UserAnnotation.processUnsafeUserProvidedUserAnnotation("user-1");
        Stage.stage().tracker().trackCustomEvent("after_login", null);

        // Chunk 0 was made before the id was set and carries an empty user_id; only chunk 1, for
        // after_login, carries user-1.
        assertEquals("user-1", userPrefs().getString("id", null));
        assertEquals("", repro.chunks().get(0).getString("user_id"));
        assertEquals("user-1", repro.chunks().get(1).getString("user_id"));
    }

    @Test
    public void nullAndEmptyAreRejectedAndLongIdsTrimmed() {
        // Null and empty input are both ignored, leaving the current id at its empty start value.
        UserAnnotation.processUnsafeUserProvidedUserAnnotation(null);
        UserAnnotation.processUnsafeUserProvidedUserAnnotation("");
        assertEquals("", UserAnnotation.getCurrentUserAnnotationAssumingItWasAlreadySet());

        // A 200-character id is cut to 191 characters, both in memory and in the stored
        // preference.
        char[] longId = new char[200];
        Arrays.fill(longId, 'u');
        UserAnnotation.processUnsafeUserProvidedUserAnnotation(new String(longId));
        assertEquals(191, UserAnnotation.getCurrentUserAnnotationAssumingItWasAlreadySet().length());
        assertEquals(191, userPrefs().getString("id", "").length());
    }

    @Test
    public void anIdSetBeforeSetupIsWrittenBySetup() {
        // Clearing the system application and the stage leaves no context to write preferences
        // with, so the id is held only in memory until setup stores it.
        VolatileStorage.setSystemApplication(null);
        ReproTestSupport.setStatic(Stage.class, "stage", null);
        UserAnnotation.processUnsafeUserProvidedUserAnnotation("early-user");
        assertEquals(null, userPrefs().getString("id", null));

        Stage.stage().setup(RuntimeEnvironment.getApplication());
        assertEquals("early-user", userPrefs().getString("id", null));
    }

    @Test
    public void aSavedIdIsReloadedAtSetupAndCarriedByTheNextChunk() throws Exception {
        // The saved id is written directly, and the in-memory value is reset to empty as in a
        // fresh process; setup is expected to read the saved id back.
        userPrefs().edit().putString("id", "saved-user").commit();
        ReproTestSupport.setStatic(UserAnnotation.class, "userAnnotation", "");
        Stage.stage().setup(RuntimeEnvironment.getApplication());
        assertEquals("saved-user", UserAnnotation.getCurrentUserAnnotationAssumingItWasAlreadySet());

        Stage.stage().tracker().trackSessionStart(new SessionToken(false));
        Stage.stage().tracker().sessionDidConfigure(new Configuration.TrackerConfiguration(false));
        assertEquals("saved-user", repro.chunks().get(0).getString("user_id"));
    }
}
