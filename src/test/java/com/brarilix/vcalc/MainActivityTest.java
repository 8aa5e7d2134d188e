/*
 * Taps the calculator's keys by calling performClick on their views and checks the display text
 * after each; type maps characters to key ids, assertRefused confirms a key changes nothing, and
 * restart rebuilds the activity so tests can check what persists. Each test begins with a fresh
 * activity and a cleared memory service. Memory tests open the dialog through its key and reach
 * its slots by position, and idle advances the main looper's clock so delayed work, such as
 * held-key repeats and the dialog appearing, runs.
 */
package com.brarilix.vcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.brarilix.vcalc.memory.service.MemoryModule;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of shared/JOBS.md, each through MainActivity as Android starts it and the keys a user
 * taps, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h592dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    /**
     * Character i of KEYS stands for IDS[i]; both hold 25 entries. The minus is U+2212, the sign
     * the display itself shows, not ASCII '-'.
     */
    private static final String KEYS = "0123456789.+−×÷^()=%±CEπ<";
    private static final int[]  IDS  = { R.id.d0, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6, R.id.d7, R.id.d8, R.id.d9, R.id.point, R.id.plus, R.id.minus, R.id.multiply, R.id.divide, R.id.power, R.id.opening_paren, R.id.closing_paren, R.id.equals, R.id.percent, R.id.plusminus, R.id.clear, R.id.symbol_e, R.id.pi, R.id.backspace };
    private ActivityController<MainActivity> controller;
    /**
     * Reassigned by start(), so after restart() the helpers reach the new activity.
     */
    private MainActivity                     activity;

    /**
     * MemoryModule keeps its service in a static field, which outlives a test's application.
     */
    @Before
    public void forgetMemoryService()
    {
        ReflectionHelpers.setStaticField(MemoryModule.class, "memoryService", null);
    }

    @Before
    public void start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void restart()
    {
        // pause, stop, destroy is the order Android ends an activity in; start() then builds a
        // fresh one, so only state the app persists can survive.
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Taps the keys of `keys`, one character each, as KEYS maps them.
     */
    private String type(final String keys)
    {
        for (final char key : keys.toCharArray())
        {
            // indexOf gives -1 for a character missing from KEYS, such as ASCII '-', and the array
            // lookup then throws.
            tap(IDS[KEYS.indexOf(key)]);
        }
        return display();
    }

    private void tap(final int id)
    {
        activity.findViewById(id).performClick();
    }

    /**
     * Types `before`, then asserts that each key of `refused` leaves the display as it is.
     */
    private void assertRefused(final String before, final String refused)
    {
        for (final char key : refused.toCharArray())
        {
            // Each refused key is tried from a fresh state: C clears, then before is typed again.
            final String shown = type("C" + before);
            // The expected text is what the display showed, not the before string, so before may
            // hold keys whose shown text differs; "±10" is compared with the display after ±, 1
            // and 0.
            assertEquals(before + " " + key, shown, type("" + key));
        }
    }

    private String display()
    {
        return text(R.id.expression_view);
    }

    private String text(final int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private boolean shown(final int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void idle(final long millis)
    {
        // Advances the main looper's clock by millis, running every task that falls due, so delays
        // the app posts can be crossed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startsOnPanel0WithAnEmptyDisplay()
    {
        assertEquals("", display());
        assertTrue(shown(R.id.panel0));
        assertFalse(shown(R.id.panel1));
        assertFalse(shown(R.id.angle_mode_indicator));
        // The angle indicator appears only after the more key switches panels.
        tap(R.id.more);
        assertTrue(shown(R.id.angle_mode_indicator));
    }

    @Test
    public void digitsFollowTheirRules()
    {
        assertEquals("1.2", type("1.2"));
        assertRefused("1.2", ".");
        assertRefused("(1)", "5");
        assertRefused("π", "5");
        assertRefused("1E", ".");
        assertRefused("1E5", ".");
        // After =, the result 4 is replaced by the next digit, so 8 stands alone instead of giving
        // 48.
        assertEquals("8", type("C2+2=8"));
    }

    @Test
    public void operatorsFollowAnOperandAndSwap()
    {
        assertRefused("", "+");
        // A second operator replaces the first: 2+ then × gives 2×, while ± after an operator adds
        // a sign, and no operator may follow that sign.
        assertEquals("2×", type("2+×"));
        assertEquals("2×−", type("±"));
        assertRefused("2×±", "+");
        assertRefused("2+", "+");
        assertRefused("2E", "+");
        // ± after ^3 signs the exponent: 2^3 becomes 2^−3.
        assertEquals("2^−3", type("C2^3±"));
    }

    @Test
    public void parenthesesOpenAfterAnOperatorAndCloseWhileOpen()
    {
        assertEquals("((", type("(("));
        // Two closing parentheses are accepted because two are open; a third, or an opening one
        // right after them, is refused.
        assertEquals("((2+3))", type("2+3))"));
        assertRefused("((2+3))", ")(");
        assertRefused("(2+", ")");
    }

    @Test
    public void equalsEvaluatesACompleteExpression()
    {
        assertEquals("7", type("2×3.5="));
        // 0.1+0.2 shows 0.3, not the raw double sum 0.30000000000000004.
        assertEquals("0.3", type("C0.1+0.2="));
        // Division by zero is evaluated and shows ∞ rather than being refused.
        assertEquals("∞", type("C1÷0="));
        // = is refused while the expression is incomplete: after an operator, with a parenthesis
        // still open, or on a lone point.
        assertRefused("2+", "=");
        assertRefused("(2", "=");
        assertRefused(".", "=");
    }

    @Test
    public void clearEmptiesTheDisplay()
    {
        type("12+3");
        tap(R.id.clear);
        assertEquals("", display());
        assertRefused("", "C");
    }

    @Test
    public void backspaceRemovesACharacterASymbolOrAFunctionCall()
    {
        assertEquals("12", type("123<"));
        // π goes in one step, as a single symbol.
        assertEquals("2+", type("C2+π<"));
        assertEquals("NaN", type("C0÷0="));
        // A NaN result goes with one backspace, leaving an empty display.
        assertEquals("", type("<"));
        assertEquals("(2+3", type("(2+3)<"));
        type("C2+30");
        tap(R.id.sin);
        assertEquals("2+sin(30)", display());
        // Backspace right after a function key removes the call and keeps its argument: sin(30)
        // becomes 30 again, and a wrapped (2+3) keeps its parentheses.
        assertEquals("2+30", type("<"));
        type("C(2+3)");
        tap(R.id.sin);
        assertEquals("(2+3)", type("<"));
        assertRefused("", "<");
    }

    @Test
    public void longBackspaceRemovesTermsWhileHeld()
    {
        type("12+345");
        final View backspace = activity.findViewById(R.id.backspace);
        backspace.setPressed(true);
        // The long click removes the last term, 345, at once; each long-press timeout while the
        // key stays pressed removes one more, here the +.
        backspace.performLongClick();
        assertEquals("12+", display());
        idle(ViewConfiguration.getLongPressTimeout());
        assertEquals("12", display());
        backspace.setPressed(false);
        // Once released, three more timeouts change nothing.
        idle(ViewConfiguration.getLongPressTimeout() * 3);
        assertEquals("12", display());
        type("C2+±");
        backspace.setPressed(true);
        backspace.performLongClick();
        // From 2+− one long click leaves 2: the sign and the operator before it go together.
        assertEquals("2", display());
    }

    @Test
    public void plusMinusTogglesTheSignOfTheLastTerm()
    {
        assertEquals("2×−3", type("2×3±"));
        assertEquals("2×3", type("±"));
        // On an empty display ± types a lone sign and a second ± removes it; after an operator it
        // adds or removes a sign, so 5− becomes 5−− and back.
        assertEquals("−", type("C±"));
        assertEquals("", type("±"));
        assertEquals("(−", type("(±"));
        assertEquals("5−−", type("C5−±"));
        assertEquals("5−", type("±"));
        assertEquals("5×−", type("×±"));
        assertEquals("5×", type("±"));
    }

    @Test
    public void functionsWrapTheLastTermAndEvaluate()
    {
        type("9");
        tap(R.id.sqrt);
        // A function key wraps the last term: 9 becomes sqrt(9), which = evaluates to 3.
        assertEquals("sqrt(9)", display());
        assertEquals("3", type("="));
        type("5");
        // 5 after the result 3 starts a new expression, and 5! evaluates to 120.
        tap(R.id.factorial);
        assertEquals("120", type("="));
        type("2+3");
        tap(R.id.square);
        // Only the last term, 3, is wrapped, not 2+3.
        assertEquals("2+sqr(3)", display());
        type("C(2+3)+");
        tap(R.id.log);
        // The trailing + is dropped and the parenthesized term (2+3) is wrapped.
        assertEquals("log(2+3)", display());
        tap(R.id.clear);
        tap(R.id.ln);
        // A function key with nothing to wrap leaves the display empty.
        assertEquals("", display());
    }

    @Test
    public void trigonometryFollowsTheAngleModeKeptAcrossRuns()
    {
        type("30");
        tap(R.id.more);
        assertEquals("rad", text(R.id.angle_mode_indicator));
        // After the toggle the indicator shows deg while the deg_rad key's own label names the
        // other mode, rad.
        tap(R.id.deg_rad);
        assertEquals("deg", text(R.id.angle_mode_indicator));
        assertEquals("rad", text(R.id.deg_rad));
        tap(R.id.sin);
        // In degree mode sin becomes sind, and sind(30) evaluates to 0.5.
        assertEquals("sind(30)", display());
        assertEquals("0.5", type("="));
        // The mode outlives a restart; acosh(1) still evaluates to 0.
        restart();
        tap(R.id.more);
        assertEquals("deg", text(R.id.angle_mode_indicator));
        type("1");
        tap(R.id.acosh);
        assertEquals("0", type("="));
    }

    @Test
    public void percentTakesThatShareOfTheTermBefore()
    {
        // 10% after 200+ becomes 10% of 200, that is 20.
        assertEquals("200+20", type("200+10%"));
        // With no term before it, as with 10 or −10 alone, % is refused.
        assertRefused("10", "%");
        assertRefused("±10", "%");
    }

    @Test
    public void piAndAnExponentAreTyped()
    {
        // E with a sign reads as a power of ten: 1.5E−3 evaluates to 0.0015.
        assertEquals("1.5E−3", type("1.5E−3"));
        assertEquals("0.0015", type("="));
        // E may follow a trailing point, but not a lone point, a number that already has an
        // exponent, or π.
        assertEquals("3.E", type("C3.E"));
        assertRefused(".", "E");
        assertRefused("1E5", "E");
        assertRefused("π", "E");
        // π evaluates to 3.14159265358979, fifteen significant digits.
        assertEquals("3.14159265358979", type("Cπ="));
    }

    @Test
    public void panelsSwitchAndReturnToPanel0()
    {
        tap(R.id.more);
        assertTrue(shown(R.id.panel1));
        // Back on panel1 returns to panel0 instead of leaving.
        activity.onBackPressed();
        assertTrue(shown(R.id.panel0));
        tap(R.id.more);
        tap(R.id.deg_rad);
        // Toggling the angle mode keeps panel1; typing a digit returns to panel0.
        assertTrue(shown(R.id.panel1));
        type("2");
        assertTrue(shown(R.id.panel0));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Back on panel0 finishes the activity.
        assertTrue(activity.isFinishing());
    }

    private View memoryDialog()
    {
        tap(R.id.memory);
        // 100 ms lets the dialog fragment be added and shown before it is looked up; null means it
        // did not open.
        idle(100);
        final DialogFragment dialog = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("memory");
        return dialog != null && dialog.getDialog().isShowing() ? dialog.getView() : null;
    }

    private View slot(final View dialog, final int index)
    {
        // Slot k is child 2k of slot_container; the children between slots are skipped.
        return ((ViewGroup)dialog.findViewById(R.id.layer1).findViewById(R.id.slot_container)).getChildAt(index * 2);
    }

    private void save(final String number)
    {
        type("C" + number);
        // Clicking the candidate in layer2 adds the display's number as a new item.
        memoryDialog().findViewById(R.id.layer2).findViewById(R.id.candidate).performClick();
        // A full second lets any delayed work from the click run before the next save.
        idle(1000);
    }

    @Test
    public void memorySavesChoosesAndDeletesItems()
    {
        for (final String number : new String[] { "1", "2", "3", "4", "5" })
        {
            save(number);
        }
        // Five saves keep four items, newest first: 1, saved first, has gone.
        assertEquals(Arrays.asList("5", "4", "3", "2"), MemoryModule.getMemoryService(activity).getItems());
        // After a save the next digit starts a new expression instead of extending 5 to 57.
        assertEquals("7", type("7"));
        restart();
        // The items outlive a restart.
        assertEquals(Arrays.asList("5", "4", "3", "2"), MemoryModule.getMemoryService(activity).getItems());
        type("C2×3±");
        View dialog = memoryDialog();
        // With 2×−3 on the display the candidate row is hidden, so nothing can be saved.
        assertEquals(View.GONE, dialog.findViewById(R.id.layer2).findViewById(R.id.candidate_container).getVisibility());
        // Choosing slot 1, the item 4, replaces the last term −3, giving 2×4.
        slot(dialog, 1).performClick();
        idle(100);
        assertEquals("2×4", display());
        type("C2+3E");
        // An unfinished term is replaced too: 3E gives way to slot 0's 5, making 2+5.
        slot(memoryDialog(), 0).performClick();
        assertEquals("2+5", display());
        type("C(2)");
        dialog = memoryDialog();
        // After a closing parenthesis the slot's text is disabled, and clicking the slot leaves
        // (2) as it is.
        assertFalse(slot(dialog, 0).findViewById(R.id.text).isEnabled());
        slot(dialog, 0).performClick();
        assertEquals("(2)", display());
        // The slot's button deletes that slot's item, here 4.
        slot(dialog, 1).findViewById(R.id.button).performClick();
        idle(1000);
        assertEquals(Arrays.asList("5", "3", "2"), MemoryModule.getMemoryService(activity).getItems());
    }

    @Test
    public void copyPutsTheDisplayOnTheClipboard()
    {
        final Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Copy is disabled while the display is empty; the menu must be prepared again before the
        // change shows.
        assertFalse(menu.findItem(R.id.copy).isEnabled());
        type("42");
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.copy).isEnabled());
        activity.onOptionsItemSelected(menu.findItem(R.id.copy));
        final ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // The same copy item sits in the display's context menu, built here straight from the
        // expression view.
        final ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
        type("+1");
        activity.findViewById(R.id.expression_view).createContextMenu(contextMenu);
        activity.onContextItemSelected(contextMenu.findItem(R.id.copy));
        assertEquals("42+1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theExpressionAndTheResultFlagSurviveARestart()
    {
        type("2+3");
        restart();
        assertEquals("2+3", display());
        // =4 evaluates 2+3 and 4 then replaces the result 5; after the restart 6 extends 4 to 46,
        // so the display is not taken for a fresh result.
        assertEquals("4", type("=4"));
        restart();
        assertEquals("46", type("6"));
        // An AngleMode value the app does not know gives radians on the next start.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("AngleMode", "GRAD").commit();
        restart();
        assertEquals("rad", text(R.id.angle_mode_indicator));
    }

    @Test
    public void theDisplayShrinksAndGrowsToFitItsWidth()
    {
        final TextView view = (TextView)activity.findViewById(R.id.expression_view);
        final float full = view.getTextSize();
        type("1234567890+1234567890");
        final float smaller = view.getTextSize();
        // Longer text shrinks the font; the still longer expression brings it to about half the
        // full size, within one pixel.
        assertTrue(smaller < full);
        type("1234567890+1234567890×1234567890");
        assertEquals(full / 2, view.getTextSize(), 1);
        tap(R.id.clear);
        // Clearing restores the full size exactly.
        assertEquals(full, view.getTextSize(), 0);
        type("1234567890+1234567890");
        // Doubling the view's width by laying it out again brings back the full size for the same
        // text, without any key.
        view.layout(0, 0, view.getWidth() * 2, view.getHeight());
        assertEquals(full, view.getTextSize(), 0);
    }

    @Test
    public void acceptedKeysClickAndRefusedOnesVibrate()
    {
        // soundPool is a private field of MainActivity, read by reflection to see which sounds
        // played.
        final SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        final ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class));
        type("+");
        // A refused + on the empty display vibrates for 25 ms and plays no click.
        assertEquals(25, vibrator.getMilliseconds());
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.click));
        // reset clears the recorded vibration, so the next check starts from 0.
        ShadowVibrator.reset();
        type("2");
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.click));
        assertEquals(0, vibrator.getMilliseconds());
    }
}
