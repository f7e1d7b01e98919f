/*
 * Runs the app from its launcher entry under Robolectric and checks the home screen's behaviour.
 * It checks that the launcher opens Default and that a search hands its term to cautareSimpla,
 * which then shows the repair served by reparatii.Server. It checks that the back key on the
 * search field hides the keyboard. It also checks that the back-key alert's confirm button
 * restarts Default while its cancel button kills the process.
 */
package com.zennenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DefaultTest {

    /** Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity. */
    static Activity start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first activity answering MAIN/LAUNCHER is taken; with none declared, get(0) throws,
        // and asSubclass throws if the named class is not an Activity.
        ActivityInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
    }

    /** The README's start: a customer searches a phone number and sees that repair. */
    @Test
    public void launcherSearchShowsRepair() throws Exception {
        reparatii.Server.start();
        // AsyncTasks then run on the calling thread, so the search has finished before the
        // assertions read the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = start();
        assertEquals(Default.class, activity.getClass());
        ((parolaEditText) activity.findViewById(R.id.termen)).setText("0722111222");
        activity.findViewById(R.id.cauta).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(cautareSimpla.class.getName(), started.getComponent().getClassName());
        assertEquals("0722111222", started.getStringExtra("cautare"));
        // The captured intent is replayed through cautareSimplaTest.show, which also drains the
        // main looper so the title is already filled in.
        TextView title = (TextView) cautareSimplaTest.show(started).findViewById(R.id.ToolBarTitle);
        assertEquals("LG 32LB561", title.getText().toString());
    }

    @Test
    public void searchFieldBackKeyHidesKeyboard() throws Exception {
        parolaEditText field = start().findViewById(R.id.termen);
        InputMethodManager imm = field.getContext().getSystemService(InputMethodManager.class);
        field.requestFocus();
        imm.showSoftInput(field, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // The key is sent pre-IME, as it is while the keyboard is showing, so the field's own back
        // handling must close the soft input.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /**
     * Opens the back-key alert and returns one of its buttons by view id.
     */
    private static Button alertButton(Activity activity, int id) {
        // Both down and up are needed because Activity calls onBackPressed on the key-up of a
        // tracked back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    @Test
    public void backKeyAlertYesReturnsToSearch() throws Exception {
        Activity activity = start();
        alertButton(activity, R.id.but_ok).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Default.class.getName(), started.getComponent().getClassName());
        // The flags must equal CLEAR_TOP exactly, so any extra flag on the restart fails this
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertEquals(R.anim.slide_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyAlertNoEndsProcess() throws Exception {
        Activity activity = start();
        alertButton(activity, R.id.but_cancel).performClick();
        // ShadowProcess records killProcess calls instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
