/*
 * Drives MainActivity from the command line: run reads each step, perform applies it through
 * activity callbacks or view clicks, idle lets queued work finish, and print writes one line of
 * state. find, collect and id turn id names into shown views of window(), which is the memory
 * dialog while it is open, so steps then reach only the dialog's views. controller is replaced on
 * restart, and every helper reads the activity through it, so later steps act on the new one.
 */
package com.brarilix.vcalc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarilix.vcalc.memory.service.MemoryModule;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays Android's part. It starts MainActivity on a phone-sized screen, performs
 * the steps given in -Dkeys and prints the state after each; -Dshot=FILE.png draws the window at the
 * end. Steps: ID, ID#K, long:ID, back, menu:ID, restart (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h592dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    /**
     * Replaced by each restart step; helpers call controller.get() rather than keeping an
     * activity, so they reach the current one.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception
    {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are in a window before the first step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        print("start");
        // Steps are split on any run of whitespace; with no keys property the split gives one
        // empty string, which the loop skips, so only the start line is printed.
        for (final String step : System.getProperty("keys", "").trim().split("\\s+"))
        {
            if (step.isEmpty())
            {
                continue;
            }
            perform(step);
            // Idling after every step lets work the step posted, such as key repeats or the dialog
            // appearing, run before the state is printed.
            idle();
            print(step);
        }
        final String shot = System.getProperty("shot");
        if (shot != null)
        {
            // The picture comes from window(), so with the memory dialog open it shows the
            // dialog's window, not the activity's.
            final View root = window();
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot))
            {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private void perform(final String step)
    {
        final MainActivity activity = controller.get();
        if (step.equals("back"))
        {
            activity.onBackPressed();
        }
        else if (step.equals("restart"))
        {
            // The old activity is torn down before the new one is built, so only state the app
            // keeps outside the activity object carries over.
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        else if (step.startsWith("menu:"))
        {
            // A fresh menu each time: creating and then preparing it makes the items' enabled
            // states follow the current display.
            final Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            final MenuItem item = menu.findItem(id(step.substring(5)));
            if (item.isEnabled())
            {
                activity.onOptionsItemSelected(item);
            }
            else
            {
                System.out.println(step + " is disabled");
            }
        }
        else if (step.startsWith("long:"))
        {
            final View view = find(step.substring(5));
            // The view stays pressed through the long click and the one-second idle, so a handler
            // that repeats while isPressed() is true keeps going; releasing afterwards stops it.
            view.setPressed(true);
            view.performLongClick();
            idle();
            view.setPressed(false);
        }
        else
        {
            // A touch goes to the nearest clickable view; a disabled one takes it without a click.
            View view = find(step);
            // Climbing stops at the root, whose parent is not a View; if nothing clickable is
            // found on the way, the step does nothing.
            while (!view.isClickable() && view.getParent() instanceof View)
            {
                view = (View)view.getParent();
            }
            if (view.isClickable() && view.isEnabled())
            {
                view.performClick();
            }
        }
    }

    /**
     * The shown view with that id name, or with "ID#K" the K-th shown one, from 0.
     */
    private View find(final String name)
    {
        // With "ID#K" parts[1] is K; a name without '#' gives one part and index 0. A K that is
        // not a number throws NumberFormatException.
        final String[] parts = name.split("#");
        final List<View> found = new ArrayList<>();
        collect(window(), id(parts[0]), found);
        final int index = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        // Views are counted depth-first, parent before children, so K follows that order among
        // shown views only.
        if (index >= found.size())
        {
            throw new IllegalArgumentException("no shown view " + name);
        }
        return found.get(index);
    }

    private static void collect(final View view, final int id, final List<View> found)
    {
        // isShown() is false when the view or any ancestor is not visible, so a hidden panel's
        // views are left out; the recursion still walks into it, but its children are not shown
        // either.
        if (view.getId() == id && view.isShown())
        {
            found.add(view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                collect(((ViewGroup)view).getChildAt(i), id, found);
            }
        }
    }

    private int id(final String name)
    {
        // getIdentifier returns 0 for a name the app's resources don't define, and views without
        // an id carry View.NO_ID rather than 0.
        return controller.get().getResources().getIdentifier(name, "id", controller.get().getPackageName());
    }

    private DialogFragment dialog()
    {
        final DialogFragment fragment = (DialogFragment)controller.get().getSupportFragmentManager().findFragmentByTag("memory");
        // A fragment with no dialog, or with one that is not showing, counts as closed, so
        // window() falls back to the activity.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() ? fragment : null;
    }

    /**
     * The memory dialog's window while it is open, else the activity's.
     */
    private View window()
    {
        final DialogFragment dialog = dialog();
        return (dialog != null ? dialog.getDialog().getWindow() : controller.get().getWindow()).getDecorView();
    }

    private static void idle()
    {
        // Advances the main looper's clock by one second and runs every task that falls due in it,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void print(final String step)
    {
        final MainActivity activity = controller.get();
        final TextView expression = (TextView)activity.findViewById(R.id.expression_view);
        final TextView indicator = (TextView)activity.findViewById(R.id.angle_mode_indicator);
        final ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Fields are joined by " | ": panel is 0 when panel0 is visible, else 1; the text size is
        // cut to whole pixels. The latest toast is never cleared here, so one toast's text repeats
        // on every later line, and " | finished" is added once the activity is finishing, as after
        // back on panel0.
        System.out.println(step
                + " | " + expression.getText()
                + " | panel " + (activity.findViewById(R.id.panel0).getVisibility() == View.VISIBLE ? 0 : 1)
                + " | " + (indicator.isShown() ? indicator.getText() : "(no indicator)")
                + " | text size " + (int)expression.getTextSize()
                + " | memory " + MemoryModule.getMemoryService(activity).getItems()
                + " | dialog " + (dialog() != null ? "open" : "closed")
                + " | clipboard " + (clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : "")
                + " | toast " + (ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : "")
                + (activity.isFinishing() ? " | finished" : ""));
    }
}
