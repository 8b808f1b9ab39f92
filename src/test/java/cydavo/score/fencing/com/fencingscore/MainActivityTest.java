/*
 * Drives MainActivity through Robolectric and checks the scoreboard by its texts, visibilities and
 * colours. Each test begins with start() or with its own controller. It acts through helpers that
 * click views, dispatch synthetic swipes, answer the newest dialog, or set the bout length on the
 * time page. After each action the helpers idle the main looper, so posted work lands before the
 * asserts. waitFor and waitUntil pass real time in 10 ms sleeps with an idle between sleeps.
 */
package cydavo.score.fencing.com.fencingscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fencing.score.counter.cydavo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the scoreboard does, each run from MainActivity as the app starts. The clock and the
 * priority draw tick on Timer threads that post to the main looper, so the tests wait real time and
 * idle it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every helper reads views from this field, so a test must reassign it after recreating the
     * activity.
     */
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever setup posted to the main looper before the first assertion.
        idle(0);
    }

    // Runs what is due on the main looper, animations included, after the given stretch of time.
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void waitFor(long millis) {
        // The loop uses wall-clock time, because the timers tick in real time. Example:
        // waitFor(300) makes about 30 rounds of sleep and idle.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
            idle(0);
        }
    }

    /**
     * The condition is checked before the first sleep, so a condition that already holds returns
     * at once. On timeout the condition's final value is false, and the surrounding assert fails.
     */
    private boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
            idle(0);
        }
        return condition.getAsBoolean();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // performClick returns false when the view has no click listener, so this also checks that
        // the view is wired.
        assertTrue(view(id).performClick());
        idle(0);
    }

    private String clock() {
        // "03:00 0" means three minutes on the main time with a sub-time of 0.
        return text(R.id.text_time) + " " + text(R.id.text_sub_time);
    }

    private String scores() {
        // Each side is its sign text followed by its score, so a left score of minus one reads
        // "-1:0".
        return text(R.id.text_left_sign) + text(R.id.text_left_score) + ":"
                + text(R.id.text_right_sign) + text(R.id.text_right_score);
    }

    private boolean running() {
        // The clock counts as running only while the colour area's plain background is red.
        int color = ((ColorDrawable) view(R.id.layout_color).getBackground()).getColor();
        return color == activity.getResources().getColor(R.color.red);
    }

    private AlertDialog dialog() {
        // Returns null when no dialog has been shown, and the tests rely on that to prove that no
        // dialog appeared.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void answer(int button) {
        // button is one of DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        dialog().getButton(button).performClick();
        idle(0);
    }

    private void swipe(float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        // The three events share one down time, are 50 ms apart and keep x at 160. A swipe from 20
        // to 400 therefore moves 380 pixels straight down in 100 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, fromY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 160, (fromY + toY) / 2, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 160, toY, 0));
        // Idling 400 ms lets animations started by the swipe run before the caller checks
        // positions and alpha.
        idle(400);
    }

    private void setTime(int minutes, int seconds) {
        // The picker values are set directly rather than by scrolling, and OK then applies them.
        click(R.id.button_time);
        ((NumberPicker) view(R.id.picker_minutes)).setValue(minutes);
        ((NumberPicker) view(R.id.picker_seconds)).setValue(seconds);
        click(R.id.button_ok);
    }

    @Test
    public void startShowsEmptyScoreboardAndTrialLine() {
        start();
        assertEquals("0:0", scores());
        assertEquals("03:00 0", clock());
        // With nothing stored, the trial line ends with a count of 5.
        assertTrue(text(R.id.textViewTrial).endsWith("(5)"));
        assertEquals(View.INVISIBLE, view(R.id.layout_priority).getVisibility());
        assertEquals(View.GONE, view(R.id.view_flash).getVisibility());
    }

    @Test
    public void trialLineShowsStoredCount() {
        // commit writes synchronously, so the count is stored before start() builds the activity.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("trialCount", 2).commit();
        start();
        assertTrue(text(R.id.textViewTrial).endsWith("(2)"));
    }

    @Test
    public void scoresStopAtMinusOneAndAt999() {
        start();
        click(R.id.button_left_up);
        click(R.id.button_left_up);
        assertEquals("2:0", scores());
        // The three presses take the score from 2 to 1, to 0, and to -1.
        for (int i = 0; i < 3; i++)
            click(R.id.button_left_down);
        assertEquals("-1:0", scores());
        // At -1 the down button is hidden, which keeps the score from going lower.
        assertEquals(View.INVISIBLE, view(R.id.button_left_down).getVisibility());
        click(R.id.button_left_up);
        assertEquals("0:0", scores());
        assertEquals(View.VISIBLE, view(R.id.button_left_down).getVisibility());

        click(R.id.button_right_down);
        assertEquals("0:-1", scores());
        // 1001 presses from -1 would reach 1000, so ending at 999 shows the cap.
        for (int i = 0; i < 1001; i++)
            click(R.id.button_right_up);
        assertEquals("0:999", scores());
    }

    @Test
    public void tapOnColourAreaRunsClockAndTapOnHalfStopsItAndScores() {
        start();
        // While the clock is stopped, a tap on a half neither scores nor starts the clock.
        click(R.id.layout_right);
        assertEquals("0:0", scores());

        click(R.id.layout_color);
        assertTrue(running());
        // While the clock runs, the down buttons are hidden.
        assertEquals(View.INVISIBLE, view(R.id.button_left_down).getVisibility());
        // The test allows up to 2 s for the first second to tick off.
        assertTrue(waitUntil(() -> text(R.id.text_time).equals("02:59"), 2000));

        // Tapping the left half while the clock runs stops it and gives the left side a point.
        click(R.id.layout_left);
        assertFalse(running());
        assertEquals("1:0", scores());
        String stoppedAt = clock();
        // The clock must stay frozen through 300 ms once stopped.
        waitFor(300);
        assertEquals(stoppedAt, clock());

        click(R.id.layout_color);
        assertTrue(running());
        // An up button also stops a running clock.
        click(R.id.button_right_up);
        assertFalse(running());
        assertEquals("1:1", scores());
    }

    @Test
    public void boutRunsItsWholeLengthAndATieAsksForPriority() {
        start();
        setTime(0, 2);
        click(R.id.layout_color);
        // After 1.5 s of a 2 s bout the clock still runs, and it must stop within 2.5 s more.
        waitFor(1500);
        assertTrue(running());
        assertTrue(waitUntil(() -> !running(), 2500));
        assertEquals("00:00 0", clock());
        // Equal scores at 00:00 bring up the tie dialog.
        assertEquals(activity.getString(R.string.score_equal), shadowOf(dialog()).getTitle());

        // The negative answer sets a one-minute clock and leaves the priority panel hidden.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("01:00 0", clock());
        assertEquals(View.INVISIBLE, view(R.id.layout_priority).getVisibility());
    }

    @Test
    public void rotationWhileTheClockRunsLeavesNoTimerTicking() {
        // The controller is kept so that the activity can be recreated in the middle of a bout.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(0);
        click(R.id.layout_color);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown by a thread after recreate reaches the default handler. Collecting
        // it here turns a background crash into a failure of this test.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            controller.recreate();
            activity = controller.get();
            waitFor(300);
        } finally {
            // The handler is restored even when recreate throws, so other tests keep the normal
            // handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void boutEndsWithoutDialogWhenScoresDiffer() {
        start();
        click(R.id.button_left_up);
        setTime(0, 1);
        click(R.id.layout_color);
        assertTrue(waitUntil(() -> !running(), 2500));
        assertEquals("00:00 0", clock());
        // A bout that ends with unequal scores shows no dialog.
        assertNull(dialog());

        // Once the clock is at zero, a tap on the colour area does not restart it.
        click(R.id.layout_color);
        assertFalse(running());
    }

    @Test
    public void swipesOpenAndCloseSettingsOnlyWhileClockIsStopped() {
        start();
        View colour = view(R.id.layout_color);
        View settings = view(R.id.layout_settings);
        // At start the colour area sits at or above the settings, which means the settings are
        // closed.
        assertTrue(colour.getTop() <= settings.getTop());

        // A downward swipe opens the settings: the gradient becomes fully opaque and the colour
        // area drops below them.
        swipe(20, 400);
        assertEquals(1f, view(R.id.view_gradient).getAlpha(), 0f);
        assertTrue(colour.getTop() >= settings.getBottom());
        // With the settings open, a tap on the colour area closes them instead of starting the
        // clock.
        click(R.id.layout_color);
        idle(400);
        assertFalse(running());
        assertEquals(0f, view(R.id.view_gradient).getAlpha(), 0f);

        swipe(20, 400);
        // The upward swipe closes the settings that the downward swipe opened.
        swipe(400, 20);
        assertEquals(0f, view(R.id.view_gradient).getAlpha(), 0f);
        assertTrue(colour.getTop() <= settings.getTop());

        // While the clock runs, a downward swipe leaves the settings closed, and the next tap
        // stops the clock.
        click(R.id.layout_color);
        swipe(20, 400);
        assertEquals(0f, view(R.id.view_gradient).getAlpha(), 0f);
        click(R.id.layout_color);
        assertFalse(running());
    }

    @Test
    public void resetAsksAndYesClearsScoresAndClock() {
        start();
        click(R.id.button_left_up);
        setTime(1, 30);

        click(R.id.button_reset);
        // Answering no keeps the scores and the clock.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1:0", scores());
        assertEquals("01:30 0", clock());

        click(R.id.button_reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0:0", scores());
        // Answering yes clears the scores but keeps the chosen bout length.
        assertEquals("01:30 0", clock());
    }

    @Test
    public void timePickerSetsTheClockAndBackLeavesIt() {
        start();
        setTime(1, 30);
        assertEquals("01:30 0", clock());
        // Once OK is pressed, the time page and its pickers are gone.
        assertNull(view(R.id.picker_minutes));

        click(R.id.button_time);
        assertNotNull(view(R.id.picker_minutes));
        // With no movement this cannot count as a fling, and the clock behind the page must not
        // start.
        swipe(400, 400); // a tap on the page, over the colour area
        assertFalse(running());
        activity.onBackPressed();
        idle(0);
        assertNull(view(R.id.picker_minutes));
        // Leaving with Back does not change the clock.
        assertEquals("01:30 0", clock());

        setTime(0, 0);
        assertEquals("00:00 0", clock());
        // A zero-length bout does not start.
        click(R.id.layout_color);
        assertFalse(running());
    }

    @Test
    public void penaltyShowsComingSoon() {
        start();
        click(R.id.button_penalty);
        assertTrue(dialog().isShowing());
        assertEquals(activity.getString(R.string.coming_soon), shadowOf(dialog()).getTitle());
    }

    @Test
    public void moreShowsItsPageUntilBack() {
        start();
        click(R.id.button_left_up);
        click(R.id.button_more);
        // getFragments().get(1) is taken as the More page, the second fragment after the
        // scoreboard.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        View page = activity.getSupportFragmentManager().getFragments().get(1).getView();
        assertTrue(page.isShown());

        activity.onBackPressed();
        idle(0);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // After Back the page is no longer shown, and the score is kept.
        assertFalse(page.isShown());
        assertEquals("1:0", scores());
    }

    @Test
    public void priorityDrawNamesTheWinnerAndResetClearsIt() {
        start();
        click(R.id.button_priority);
        assertEquals(View.VISIBLE, view(R.id.layout_priority).getVisibility());
        // Leaving the panel without a draw marks neither side.
        click(R.id.button_back);
        idle(600);
        assertEquals(View.INVISIBLE, view(R.id.layout_priority).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.layout_left_priority).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.layout_right_priority).getVisibility());

        click(R.id.button_priority);
        click(R.id.button_start);
        // The draw ends with a dialog, and 15 s bounds how long the test waits for it.
        assertTrue(waitUntil(() -> dialog() != null, 15000));
        idle(600);
        boolean left = view(R.id.layout_left_priority).getVisibility() == View.VISIBLE;
        // Exactly one side is marked, and the dialog names that side.
        assertEquals(!left, view(R.id.layout_right_priority).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(left ? R.string.left_won_priority : R.string.right_won_priority),
                shadowOf(dialog()).getMessage());
        // The draw also sets a one-minute clock and hides the panel.
        assertEquals("01:00 0", clock());
        assertEquals(View.INVISIBLE, view(R.id.layout_priority).getVisibility());

        click(R.id.button_reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Reset followed by yes clears both priority marks.
        assertEquals(View.INVISIBLE, view(R.id.layout_left_priority).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.layout_right_priority).getVisibility());
    }
}
