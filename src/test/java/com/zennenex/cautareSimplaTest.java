/*
 * Exercises cautareSimpla, the screen that searches repairs for the "cautare" term, against
 * reparatii.Server. Server.start is called before the class and returns early when port 443 is
 * already bound. Every screen is opened through search or show, which run AsyncTasks inline and
 * drain the main looper, so its final state is visible to the assertions. The tests cover a
 * finished repair, check-only and in-progress records, the wording of the warranty left, no result
 * or a failed request, no network, a too-short term, and both ways back. Every refusing path ends
 * by checking that Default was started and this screen is finishing.
 */
package com.zennenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class cautareSimplaTest {

    @BeforeClass
    public static void server() throws Exception {
        reparatii.Server.start();
    }

    @Before
    public void inline() {
        // the searches and the picture's download run at once, not on a background thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the result screen as Default does, with the search term if any, and lets it finish. */
    private static cautareSimpla search(String term) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cautareSimpla.class);
        // A null term leaves the extra out entirely, which differs from passing an empty string.
        if (term != null) {
            intent.putExtra("cautare", term);
        }
        return show(intent);
    }

    /** Starts the result screen with the intent and runs its searches to the end. */
    static cautareSimpla show(Intent intent) {
        cautareSimpla activity = Robolectric.buildActivity(cautareSimpla.class, intent).setup().get();
        // The inline executor finishes the background work, but results posted to the main thread
        // only reach the views once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(cautareSimpla activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertGoesBackToDefault(cautareSimpla activity) {
        // Work posted by a click, such as the restart of Default, has to run before the started
        // intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Default.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishedRepairShowsRecordPictureAndWarrantyLeft() {
        cautareSimpla activity = search("0722111222");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearMain).getVisibility());
        assertEquals("LG 32LB561", text(activity, R.id.ToolBarTitle));
        assertEquals("Client: Ion Popescu\nTelefon: 0722111222\nCost reparație: 350 RON", text(activity, R.id.textView1));
        assertEquals("Înlocuit sursa de alimentare", text(activity, R.id.textView2));
        assertEquals("Data reparației: 05.11.2026", text(activity, R.id.textView3));
        assertTrue(text(activity, R.id.textView4).matches("Garanție rămasă: \\d+ zile"));
        // The toolbar of a found record is compared with the ok_toolbar colour, while the error
        // tests below expect eroare_toolbar.
        int green = activity.getResources().getColor(R.color.ok_toolbar);
        assertEquals(green, ((ColorDrawable) activity.findViewById(R.id.tool).getBackground()).getColor());
        // A BitmapDrawable here means bytes fetched from the server were decoded, unlike the
        // resource drawable checked for the record in the next test.
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imagine)).getDrawable();
        assertEquals(80, picture.getBitmap().getWidth());
    }

    @Test
    public void recordsWithoutRepairShowCheckOrProgressAndTheirWarranty() {
        cautareSimpla checked = search("ionescu");
        assertEquals("Philips 42PFL", text(checked, R.id.ToolBarTitle));
        assertEquals("Client: Maria Ionescu\nTelefon: 0733444555", text(checked, R.id.textView1));
        assertEquals("Doar constatare", text(checked, R.id.textView2));
        assertEquals("Data constatării: 10.03.2025", text(checked, R.id.textView3));
        assertEquals("Garanție expirată.", text(checked, R.id.textView4));
        ImageView picture = (ImageView) checked.findViewById(R.id.imagine);
        assertEquals(R.drawable.samsung_t22e390ew, shadowOf(picture.getDrawable()).getCreatedFromResId());

        // Each search builds a fresh activity, so both records are checked in one test without any
        // state shared between them.
        cautareSimpla inProgress = search("Samsung");
        assertEquals("În curs...", text(inProgress, R.id.textView2));
        assertEquals("Data constatării: în curs...", text(inProgress, R.id.textView3));
        assertEquals(View.GONE, inProgress.findViewById(R.id.textView4).getVisibility());
    }

    @Test
    public void warrantyLeftIsWordedInMonthsDaysOrHours() throws Exception {
        // parseDate belongs to the inner task class, reached by its binary name, and a non-static
        // inner class takes its outer instance as the first constructor argument.
        Class<?> task = Class.forName("com.zennenex.cautareSimpla$HttpAsyncTask");
        Constructor<?> constructor = task.getDeclaredConstructor(cautareSimpla.class);
        constructor.setAccessible(true);
        // search(null) supplies a real cautareSimpla to act as that outer instance.
        Object httpTask = constructor.newInstance(search(null));
        Method parseDate = task.getMethod("parseDate", String.class);
        parseDate.setAccessible(true);
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // The date format drops milliseconds and time passes before each call, so every target
        // sits a little past the whole count. For example, 10 days plus one hour must still read
        // as 10 days, and 5.5 hours as 5 hours.
        long now = System.currentTimeMillis(), hour = 3600_000L, day = 24 * hour;
        // 32 days is worded as a single month and 65 days as two, so a month is counted from about
        // 30 days.
        assertEquals("o lună", parseDate.invoke(httpTask, format.format(new Date(now + 32 * day))));
        assertEquals("2 luni", parseDate.invoke(httpTask, format.format(new Date(now + 65 * day))));
        assertEquals("10 zile", parseDate.invoke(httpTask, format.format(new Date(now + 10 * day + hour))));
        assertEquals("5 ore", parseDate.invoke(httpTask, format.format(new Date(now + 5 * hour + hour / 2))));
    }

    private static AlertDialog alert(String title) {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert is an appcompat dialog, so its title is read from appcompat's alertTitle view.
        assertEquals(title, ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        return alert;
    }

    @Test
    public void noResultOrFailedSearchShowsAlertWhoseSearchGoesBack() throws Exception {
        // No record matches this term, so the server answers ERR0.
        cautareSimpla activity = search("Necunoscut");
        int red = activity.getResources().getColor(R.color.eroare_toolbar);
        assertEquals(red, ((ColorDrawable) activity.findViewById(R.id.tool).getBackground()).getColor());
        alert("Nu există rezultate.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertGoesBackToDefault(activity);

        // With the server down the request fails rather than returning ERR0, which gives a
        // different alert; the finally block restarts the server even if search throws, so later
        // tests still have it.
        reparatii.Server.stop();
        try {
            activity = search("0722111222");
        } finally {
            reparatii.Server.start();
        }
        assertEquals(red, ((ColorDrawable) activity.findViewById(R.id.tool).getBackground()).getColor());
        alert("Căutarea nu a reușit. Încearcă din nou.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertGoesBackToDefault(activity);
    }

    @Test
    public void noInternetShowsAlertWhoseCloseEnds() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes a check like Net.Internet report offline before any request
        // is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        cautareSimpla activity = search("0722111222");
        alert("Nu ești conectat la internet.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The close button's finish is posted, so the looper is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The results area stays hidden because no search was made.
        assertEquals(View.GONE, activity.findViewById(R.id.linearMain).getVisibility());
    }

    @Test
    public void shortTermIsRefusedAndGoesBack() {
        // The term is refused with a toast and no search is made.
        cautareSimpla activity = search(" ab ");
        assertEquals("Cuvânt căutare invalid.", ShadowToast.getTextOfLatestToast());
        assertGoesBackToDefault(activity);
    }

    @Test
    public void backKeyAndArrowGoBack() {
        // No term is needed here, since only the navigation back is under test.
        cautareSimpla activity = search(null);
        activity.onBackPressed();
        assertGoesBackToDefault(activity);
        activity = search(null);
        // The on-screen arrow must behave the same as the hardware back key.
        activity.findViewById(R.id.inapoi).performClick();
        assertGoesBackToDefault(activity);
    }
}
