/*
 * Opens the support library's dialogs on a Robolectric CommonListActivity, drives them with key
 * presses and synthetic drags, and checks what each dialog returns and what it speaks. Results are
 * read from three places: the results list that confirm callbacks fill, getters on the dialogs or
 * on a new InVoicePreference, and the speech lists from TestSupport.spoken() or a
 * SpeakServiceStandIn.
 */
package com.elvator.support.app;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static com.elvator.lockscreen.EditActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.TestSupport;
import com.elvator.common.ListItem;
import com.elvator.common.SpeakManager;
import com.elvator.phoneapp.SpeakServiceStandIn;
import com.elvator.support.R;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.tts.InVoiceSettingDialog;
import com.elvator.support.tts.InVoiceThirdTTSFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/** The support library's full-screen dialogs, as other programs open them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Holds each ConfirmDialog outcome in the order the dialogs close. JUnit makes a new instance
     * for each test, so the list starts empty every time.
     */
    private final List<Boolean> results = new ArrayList<>();
    private CommonListActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        activity = Robolectric.buildActivity(CommonListActivity.class).setup().get();
    }

    private static Dialog shown() {
        // Robolectric records each dialog that is shown, and this returns the most recent one, so
        // a press or drag right after an open reaches the new dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Key presses through the dialog's window once it has taken focus, as on a key-pad phone. */
    private static void press(Dialog dialog, int... keyCodes) {
        TestSupport.idle(0);
        for (int keyCode : keyCodes) {
            // Each key is sent as a full down-then-up pair, so a handler that reacts on either
            // edge sees a complete press.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    /** One finger from (x0, y0) to (x1, y1) in 50 ms on the dialog's screen. */
    private static void drag(Dialog dialog, float x0, float y0, float x1, float y1) {
        View root = dialog.findViewById(R.id.RelativeLayout);
        long t = SystemClock.uptimeMillis();
        // The down event and every later event share downTime t, which ties the moves and the up
        // to this one gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // For a drag from x 20 to 300, the five later events land at 76, 132, 188, 244 and 300,
        // and the last one is the ACTION_UP.
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
    }

    @Test
    public void confirmDialogFlingRightOrCentreConfirmsFlingLeftOrBackCancels() {
        // A drag to the right is expected to confirm, which adds true.
        ConfirmDialog.open(activity, "Delete it?", results::add);
        drag(shown(), 20, 200, 300, 200);
        // With a button label passed in, the spoken prompt checked below turns into a fling hint
        // that uses the label and leaves out the centre-key phrase.
        ConfirmDialog.open(activity, "Delete it?", "Remove", results::add);
        assertEquals("Remove", ((TextView) shown().findViewById(R.id.btn_right)).getText().toString());
        press(shown(), KEYCODE_BACK);
        // A bare fragment whose only behaviour is its prompt, so the test can see what is spoken
        // after a dialog opened from it is cancelled.
        CommonListFragment list = new CommonListFragment(activity) {
            public void fillListView(List<ListItem> items) {
            }

            public String getPromptText() {
                return "Back in the list";
            }
        };
        ConfirmDialog.open(list, "Delete it?", results::add);
        drag(shown(), 300, 200, 20, 200);
        ConfirmDialog.open(activity, "Delete it?", results::add);
        // A drag with no movement acts as a tap and adds nothing to results; the centre key that
        // follows confirms and adds the final true.
        drag(shown(), 100, 200, 100, 200);
        press(shown(), KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList(true, false, false, true), results);
        String prompt = "Delete it?,center key to confirm,back key to cancel";
        // The cancel of the fragment's dialog says the fragment's prompt; the tap says the prompt again.
        assertEquals(Arrays.asList(prompt, "OK", "Delete it? Fling right to Remove,back key to cancel", "Cancel",
                prompt, "Back in the list", prompt, prompt, "OK"), TestSupport.spoken());
    }

    @Test
    public void confirmDialogFocusModeConfirmsOnlyWithTheRightButtonFocused() {
        ConfirmDialog.openFocusMode(activity, "Wipe?", results::add);
        // RIGHT speaks confirm and LEFT speaks cancel, so CENTER resolves the cancel button: it
        // gives false and speaks Cancel.
        press(shown(), KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER);
        ConfirmDialog.openFocusMode(activity, "Wipe?", results::add);
        // The spoken list below holds only one confirm after the second prompt, so the extra RIGHT
        // moves nothing and CENTER gives true.
        press(shown(), KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList(false, true), results);
        String prompt = "Wipe?, left and right keys choose, center key confirms";
        assertEquals(Arrays.asList(prompt, "confirm", "cancel", "Cancel", "cancel", prompt, "confirm", "OK"),
                TestSupport.spoken());
    }

    @Test
    public void datePickerThirdsChangeYearMonthAndDayWithinTheMonthAndYears() {
        // Starting on January 31 means a month step lands in February, where day 31 does not
        // exist.
        DatePickDialog date = new DatePickDialog(activity, "Birthday", new GregorianCalendar(2023, 0, 31, 9, 30).getTime());
        date.show();
        TestSupport.idle(0);
        // The drags aim at the centres of three equal columns of the root's width. For example, a
        // width of 480 gives a third of 160 and x values of 80, 240 and 400.
        int third = date.findViewById(R.id.RelativeLayout).getWidth() / 3;
        drag(date, third * 3 / 2, 300, third * 3 / 2, 230);
        // The middle column moved the month up by one, and because 2023 is not a leap year the
        // date becomes February 28, keeping 09:30.
        assertEquals(new GregorianCalendar(2023, 1, 28, 9, 30).getTime(), date.getDate());
        drag(date, third / 2, 300, third / 2, 230);
        drag(date, third * 5 / 2, 300, third * 5 / 2, 230);
        // The left column raised the year to 2024 and the right column raised the day, so February
        // 28 becomes the leap day 29.
        assertEquals(new GregorianCalendar(2024, 1, 29, 9, 30).getTime(), date.getDate());
        DatePickDialog edge = new DatePickDialog(activity, "Year", new GregorianCalendar(1901, 5, 1).getTime());
        edge.show();
        press(edge, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        Calendar year = Calendar.getInstance();
        year.setTime(edge.getDate());
        assertEquals(1900, year.get(Calendar.YEAR));
        // From 1900, 150 steps reach 2050. The two extra presses check that the year stops there,
        // just as it stopped at 1900 above.
        for (int i = 0; i < 152; i++) press(edge, KEYCODE_DPAD_UP);
        year.setTime(edge.getDate());
        assertEquals(2050, year.get(Calendar.YEAR));
    }

    @Test
    public void numberAndVoiceSettingStepWithinTheirBounds() {
        int[] picked = {0};
        // The presses must leave 1, the lower of the bounds 1 and 3 passed here, so presses past a
        // bound are dropped rather than wrapping.
        NumberPickDialog number = new NumberPickDialog(activity, "Volume", 1, 3, 2, value -> picked[0] = value);
        number.show();
        press(number, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        press(number, KEYCODE_DPAD_CENTER);
        assertEquals(1, picked[0]);
        SpeakServiceStandIn service = new SpeakServiceStandIn();
        SpeakManager.getInstance().setService(service, activity, null);
        InVoiceSettingDialog speed = new InVoiceSettingDialog(activity, "s", "Speed", 4, 5);
        // From 4, the first DOWN speaks 5 and the second stays at 5, then each UP speaks 4.
        speed.setValue(4);
        speed.show();
        press(speed, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP);
        // The first recorded entry is skipped, and entries 1 to 4 match the four presses one to
        // one.
        assertEquals(Arrays.asList("[s5]", "[s5]", "[s4]", "[s4]"), service.spoken.subList(1, 5));
    }

    @Test
    public void thirdTtsSettingsStoreEngineVoiceSpeedVolumeAndPitch() {
        TextToSpeech.EngineInfo google = new TextToSpeech.EngineInfo();
        google.name = "com.google.android.tts";
        google.label = "Google";
        InVoicePreference preference = new InVoicePreference(activity);
        activity.enter(new InVoiceThirdTTSFragment(activity, preference, Arrays.asList(google)));
        click(activity.mListView, "Voice engine");
        click(activity.mListView, "Google");
        click(activity.mListView, "Voice");
        // The voice is added to Robolectric's TextToSpeech shadow and the last instance's init
        // listener is fired by hand with SUCCESS, so the Voice list can offer en-x-local.
        ShadowTextToSpeech.addVoice(new Voice("en-x-local", Locale.getDefault(), 400, 200, false, null));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestSupport.idle(0);
        click(activity.mListView, "en-x-local");
        // In each row's dialog, one DOWN then CENTER produces the stored values 4, 9 and 4 that
        // are checked below.
        for (String row : new String[]{"Speed", "Volume", "Pitch"}) {
            click(activity.mListView, row);
            press(shown(), KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        }
        // A second preference object, separate from the one the fragment edited, shows that the
        // choices were stored and not only held in memory.
        InVoicePreference stored = new InVoicePreference(activity);
        assertEquals("com.google.android.tts", stored.getThirdTtsName());
        assertEquals("ThirdVoice", activity.getSharedPreferences("invoice", 0).getString("engine", null));
        assertEquals("en-x-local", stored.getThirdTtsVoice());
        assertEquals(Arrays.asList(4, 9, 4), Arrays.asList(stored.getThirdTtsSpeed(), stored.getThirdTtsVolume(), stored.getThirdTtsPitch()));
    }
}
