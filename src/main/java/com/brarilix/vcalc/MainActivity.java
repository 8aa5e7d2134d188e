/*
 * Runs a two-panel on-screen calculator. Each button handler edits the expression text in
 * expressionView by per-key rules and returns whether the key was accepted. That answer goes to
 * handle, which plays a click or vibrates and, for most keys, returns to the first panel. Most
 * rules look at the last character and use findTermStart to locate the trailing term, so sign
 * toggling, functions, percent and backspace act on whole numbers, constants or parenthesised
 * groups. Evaluation converts the display's minus and multiply signs for the arity Symbols
 * evaluator and sets resultDisplayed, and onPause saves the expression and that flag for onCreate
 * to restore. The expression font shrinks and grows in cube-root-of-two steps, between a maximum
 * and half of it, to keep the text within the view's width.
 */
package com.brarilix.vcalc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brarilix.vcalc.memory.ui.MemoryDialogFragment;

import java.util.EnumSet;
import java.util.regex.Pattern;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

/**
 * Implements MemoryDialogFragment.Listener so the memory dialog can report back through
 * onCandidateSaved and onMemoryItemSelected, which edit the same expression text as the key
 * handlers.
 */
public class MainActivity extends AppCompatActivity implements MemoryDialogFragment.Listener
{
    private static final String      TAG                                       = MainActivity.class.getName();
    /**
     * Matches a whole text that is one plain number, or exactly NaN, π or ∞. The number may have a
     * leading display minus, digits with at most one point (or a leading point), and an optional E
     * followed by unsigned digits. onMemory uses it to decide whether the display can be offered
     * as a value to store.
     */
    private static final Pattern     NUMBER_OR_SPECIAL_PATTERN                 = Pattern.compile("\u2212?(?:\\d+\\.?\\d*|\\.\\d*)(?:E\\d+)?|NaN|\u03C0|\u221E");
    /**
     * Requires at least one digit around an optional single point, so '3', '3.' and '.5' match but
     * a lone '.' does not; onSymbolE uses it so an exponent can only follow a real mantissa.
     */
    private static final Pattern     MANTISSA_PATTERN_REAL_DIGIT_REQUIRED      = Pattern.compile("\\d+\\.?\\d*|\\d*\\.?\\d+");
    /**
     * The expression font may range from the maximum size down to the maximum divided by this
     * factor.
     */
    private static final float       FONT_RESIZE_FACTOR                        = 2;
    /**
     * Cube root of the factor, about 1.26, so three shrink steps halve the size: after rounding,
     * 100 becomes 79, then 63, then 50.
     */
    private static final float       FONT_RESIZE_STEP                          = (float)Math.pow(FONT_RESIZE_FACTOR, 1.0 / 3.0);
    /**
     * The display uses these Unicode signs for minus and multiply rather than ASCII; eval maps
     * them to '-' and '*' before evaluating and maps '-' in the result back to this minus.
     */
    private static final char        MINUS                                     = '\u2212';
    private static final char        MULTIPLY                                  = '\u00D7';
    /**
     * Single-character constants that isSymbol treats as complete terms; ∞ also replaces the word
     * Infinity in evaluation results.
     */
    private static final char        PI                                        = '\u03C0';
    private static final char        INFINITY                                  = '\u221E';
    /**
     * Layout text sizes are multiplied by screenHeight() and divided by this value, then floored;
     * see adjustTextSize.
     */
    private static final int         REFERENCE_SCREEN_HEIGHT                   = 1776;
    /**
     * Preference keys: the angle mode is written on every toggle, while the expression and the
     * result flag are written only in onPause.
     */
    private static final String      ANGLE_MODE_KEY                            = "AngleMode";
    private static final String      EXPRESSION_KEY                            = "Expression";
    private static final String      MEMORY_KEY                                = "Memory";
    private static final String      RESULT_DISPLAYED_KEY                      = "ResultDisplayed";
    /**
     * Evaluator shared by every evaluation; the constructor adds helper functions to it, two of
     * which (sqr and fact) are the names the square and factorial keys insert.
     */
    private final        Symbols     symbols;
    private CustomTextView           expressionView;
    private View[]                   panels;
    /**
     * True while the display shows an evaluation result or a value just saved to memory. Digit,
     * constant and opening-parenthesis keys then replace the text instead of appending, and every
     * successful edit clears the flag again.
     */
    private boolean                  resultDisplayed;
    /**
     * minTextSize and maxTextSize bound adjustExpressionTextSize; minDigitWidth is the width of
     * one digit at minTextSize and limits how long a formatted result may be.
     */
    private float                    minTextSize;
    private float                    maxTextSize;
    private float                    minDigitWidth;
    private SoundPool                soundPool;
    private int                      clickSoundId;

    public MainActivity()
    {
        symbols = new Symbols();
        try
        {
            // Defined once per activity instance; an expression such as 'sqr(3)' or 'fact(4)'
            // produced by onFunction is only evaluable because of these definitions.
            symbols.define(symbols.compileWithName("sqr(x)=x^2"));
            symbols.define(symbols.compileWithName("recipr(x)=1/x"));
            symbols.define(symbols.compileWithName("fact(x)=x!"));
        }
        catch (final SyntaxException e)
        {
            // A failure only logs; because all three definitions share one try block, any after
            // the failing one are skipped.
            Log.wtf(TAG, e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Screen height: " + screenHeight());
        setContentView(R.layout.main);
        expressionView = findViewById(R.id.expression_view);
        // The expression view is scaled for the screen first, so maxTextSize below reflects the
        // scaled size rather than the raw layout value.
        adjustTextSize(expressionView);
        adjustTextSize(findViewById(R.id.angle_mode_indicator));
        maxTextSize = expressionView.getTextSize();
        // Half the largest size, rounded down and at least 1 pixel, e.g. a maximum of 100 px gives
        // a minimum of 50 px.
        minTextSize = Math.max((float)Math.floor(maxTextSize / FONT_RESIZE_FACTOR), 1);
        // Average width of a '2' measured at maxTextSize and scaled linearly to minTextSize, e.g.
        // '2222222222' measuring 500 px at 100 px font gives 50 per digit and 25 at a 50 px font.
        minDigitWidth = (expressionView.getPaint().measureText("2222222222") / 10) / maxTextSize * minTextSize;
        // Only one of these panels is visible at a time; the array order matters for onMore,
        // onBackPressed and the angle indicator, which is shown only on index 1.
        final int panelIds[] = new int[] { R.id.panel0, R.id.panel1 };
        panels = new View[panelIds.length];
        for (int i = 0; i < panelIds.length; i++)
        {
            panels[i] = findViewById(panelIds[i]);
        }
        // Each panel holds its own copy of shared keys, so listeners are attached per panel. Keys
        // present in only one panel are skipped by null checks, whereas operators, more, clear,
        // backspace and equals are looked up without a check and so must exist in every panel.
        for (final View panel : panels)
        {
            // The point key is in this list too; its label's first character, '.', is what onDigit
            // receives.
            final int digitButtonIds[] = new int[] { R.id.d0, R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6, R.id.d7, R.id.d8, R.id.d9, R.id.point };
            for (final int digitId : digitButtonIds)
            {
                final Button button = panel.findViewById(digitId);
                if (button != null)
                {
                    adjustTextSize(button);
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            // The label's first character is the digit or point passed to onDigit.
                            handle(onDigit(button.getText().charAt(0)));
                        }
                    });
                }
            }
            final int operatorButtonIds[] = new int[] { R.id.divide, R.id.multiply, R.id.minus, R.id.plus };
            for (final int operatorId : operatorButtonIds)
            {
                final Button button = panel.findViewById(operatorId);
                adjustTextSize(button);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        char operator = button.getText().charAt(0);
                        // A label of U+00F7 is replaced by '/', the character that isOperator
                        // accepts and that eval passes unchanged to the evaluator.
                        if (operator == 0x00F7)
                        {
                            operator = '/';
                        }
                        handle(onOperator(operator));
                    }
                });
            }
            final View moreButton = panel.findViewById(R.id.more);
            moreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // Switching panels does not edit the expression and must not snap back to
                    // panel 0, hence false.
                    handle(onMore(), false);
                }
            });
            final TextView openingParenView = panel.findViewById(R.id.opening_paren);
            if (openingParenView != null)
            {
                adjustTextSize(openingParenView);
                openingParenView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onOpeningParen());
                    }
                });
            }
            final TextView closingParenView = panel.findViewById(R.id.closing_paren);
            if (closingParenView != null)
            {
                adjustTextSize(closingParenView);
                closingParenView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onClosingParen());
                    }
                });
            }
            final TextView clearView = panel.findViewById(R.id.clear);
            adjustTextSize(clearView);
            clearView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    handle(onClear());
                }
            });
            final View backspaceButton = panel.findViewById(R.id.backspace);
            backspaceButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    handle(onBackspace());
                }
            });
            // Holding backspace deletes whole terms repeatedly; returning the result stops the
            // repetition once there is nothing left to delete.
            setupLongClick(backspaceButton, new BooleanCallback()
            {
                @Override
                public boolean invoke()
                {
                    final boolean result = onLongBackspace();
                    // Long deletion keeps the currently visible panel instead of returning to
                    // panel 0.
                    handle(result, false);
                    return result;
                }
            });
            final TextView sqrtView = panel.findViewById(R.id.sqrt);
            if (sqrtView != null)
            {
                adjustTextSize(sqrtView);
                sqrtView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onFunction("sqrt"));
                    }
                });
            }
            final TextView squareView = panel.findViewById(R.id.square);
            if (squareView != null)
            {
                adjustTextSize(squareView);
                squareView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onFunction("sqr"));
                    }
                });
                // Draws the label as x with a small raised 2.
                setupPowerText(squareView, "x2");
            }
            final TextView powerView = panel.findViewById(R.id.power);
            if (powerView != null)
            {
                adjustTextSize(powerView);
                powerView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Power is entered as the binary operator '^', so it follows the same
                        // placement rules as the arithmetic operators.
                        handle(onOperator('^'));
                    }
                });
                // Draws the label as x with a small raised y.
                setupPowerText(powerView, "xy");
            }
            final TextView plusminusView = panel.findViewById(R.id.plusminus);
            if (plusminusView != null)
            {
                adjustTextSize(plusminusView);
                plusminusView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onPlusMinus());
                    }
                });
            }
            final TextView percentView = panel.findViewById(R.id.percent);
            if (percentView != null)
            {
                adjustTextSize(percentView);
                percentView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onPercent());
                    }
                });
            }
            final TextView memoryView = panel.findViewById(R.id.memory);
            if (memoryView != null)
            {
                adjustTextSize(memoryView);
                memoryView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onMemory());
                    }
                });
            }
            final TextView equalsView = panel.findViewById(R.id.equals);
            adjustTextSize(equalsView);
            equalsView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    handle(onEquals());
                }
            });
            final TextView logView = panel.findViewById(R.id.log);
            if (logView != null)
            {
                adjustTextSize(logView);
                logView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onFunction("log"));
                    }
                });
            }
            final TextView lnView = panel.findViewById(R.id.ln);
            if (lnView != null)
            {
                adjustTextSize(lnView);
                lnView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onFunction("ln"));
                    }
                });
            }
            final TextView degRadView = panel.findViewById(R.id.deg_rad);
            if (degRadView != null)
            {
                adjustTextSize(degRadView);
                degRadView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // Toggling the angle mode does not edit the expression and keeps the
                        // current panel.
                        handle(onDegRad(), false);
                    }
                });
            }
            final TextView piView = panel.findViewById(R.id.pi);
            if (piView != null)
            {
                adjustTextSize(piView);
                // Bottom padding of one eighth of the text size, computed after the screen scaling
                // above, so it grows with the scaled font.
                piView.setPadding(piView.getPaddingLeft(), piView.getPaddingTop(), piView.getPaddingRight(), (int)(piView.getTextSize() / 8));
                piView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onConstant(PI));
                    }
                });
            }
            final TextView expView = panel.findViewById(R.id.exp);
            if (expView != null)
            {
                adjustTextSize(expView);
                expView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onFunction("exp"));
                    }
                });
                // Draws the label as e with a small raised x.
                setupPowerText(expView, "ex");
            }
            final TextView factorialView = panel.findViewById(R.id.factorial);
            if (factorialView != null)
            {
                adjustTextSize(factorialView);
                factorialView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onFunction("fact"));
                    }
                });
            }
            final TextView symbolEView = panel.findViewById(R.id.symbol_e);
            if (symbolEView != null)
            {
                adjustTextSize(symbolEView);
                symbolEView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        handle(onSymbolE());
                    }
                });
            }
            final int trigFunctionIds[] = new int[] { R.id.sin, R.id.cos, R.id.tan, R.id.asin, R.id.acos, R.id.atan };
            for (final int functionId : trigFunctionIds)
            {
                final TextView functionView = panel.findViewById(functionId);
                if (functionView != null)
                {
                    adjustTextSize(functionView);
                    functionView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            // In degree mode a 'd' is appended to the label, so the key labelled
                            // sin inserts 'sind'. The suffix is fixed when the key is pressed, so
                            // a later mode change does not alter functions already in the
                            // expression.
                            handle(onFunction(functionView.getText().toString() + (getAngleMode() == AngleMode.DEG ? "d" : "")));
                        }
                    });
                }
            }
            final int hypTrigFunctionIds[] = new int[] { R.id.sinh, R.id.cosh, R.id.tanh, R.id.asinh, R.id.acosh, R.id.atanh };
            for (final int functionId : hypTrigFunctionIds)
            {
                final TextView functionView = panel.findViewById(functionId);
                if (functionView != null)
                {
                    adjustTextSize(functionView);
                    functionView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            // Hyperbolic functions are inserted under their label alone, with no
                            // angle-mode suffix.
                            handle(onFunction(functionView.getText().toString()));
                        }
                    });
                }
            }
        }
        // Long-pressing the display opens the context menu built in onCreateContextMenu, which
        // offers copy.
        registerForContextMenu(expressionView);
        // At most two sounds play at once, on the system stream; handle plays clickSoundId for
        // every accepted key.
        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
        clickSoundId = soundPool.load(this, R.raw.click, 1);
        // Restores what onPause saved; without a saved value the display starts empty and not as a
        // result.
        expressionView.setText(prefs().getString(EXPRESSION_KEY, ""));
        resultDisplayed = prefs().getBoolean(RESULT_DISPLAYED_KEY, false);
        // Re-fits the font whenever the view's width changes, which includes the first layout when
        // the width leaves 0; before layout, availableExpressionWidth has no real size to measure
        // against.
        expressionView.setSizeListener(new CustomTextView.SizeListener()
        {
            @Override
            public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
            {
                if (w != oldw)
                {
                    adjustExpressionTextSize();
                }
            }
        });
        // Labels depend on the stored angle mode, so they are set here and again after every
        // toggle.
        updateAngleModeControls();
    }

    /**
     * Turns a long press into an auto-repeat. The first repetition runs at the long-press moment
     * and each later one after another long-press timeout, for as long as the view stays pressed
     * and the callback returns true.
     */
    private static void setupLongClick(final View view, final BooleanCallback callback)
    {
        final Handler handler = new Handler();
        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // Checking isPressed ends the chain once the finger lifts, even if a queued run
                // was not cancelled by the touch listener.
                if (view.isPressed() && callback.invoke())
                {
                    handler.postDelayed(this, ViewConfiguration.getLongPressTimeout());
                }
            }
        };
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(final View v)
            {
                // Drops any pending run so a new long press never starts a second, parallel repeat
                // chain.
                handler.removeCallbacks(task);
                task.run();
                // Returning true consumes the long click, so releasing the button does not also
                // fire the ordinary single backspace.
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View view, final MotionEvent event)
            {
                // A new touch or a release cancels any queued repetition.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
                {
                    handler.removeCallbacks(task);
                }
                // Returning false leaves the normal click, long-click and pressed-state handling
                // to the view itself.
                return false;
            }
        });
    }

    /**
     * Expects a two-character label and turns the second character into a superscript at 65% size,
     * so 'xy' shows as x with a raised y.
     */
    private void setupPowerText(final TextView textView, final String text)
    {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new SuperscriptSpan(), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(0.65f), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ssb);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // commit() writes synchronously, so the expression and result flag are stored before the
        // activity goes on; onCreate reads both back.
        prefs().edit().putString(EXPRESSION_KEY, expressionView.getText().toString()).putBoolean(RESULT_DISPLAYED_KEY, resultDisplayed).commit();
    }

    @Override
    protected void onDestroy()
    {
        // Frees the loaded click sound along with the activity.
        soundPool.release();
        super.onDestroy();
    }

    private SharedPreferences prefs()
    {
        // Activity-private preferences shared by the saved expression, result flag and angle mode.
        return getPreferences(Activity.MODE_PRIVATE);
    }

    private boolean onMore()
    {
        // Cycles to the next panel; with two panels this toggles between 0 and 1.
        switchToPanel((currentPanelIndex() + 1) % panels.length);
        return true;
    }

    private int currentPanelIndex()
    {
        // Returns the first visible panel, or 0 when none is visible.
        for (int i = 0; i < panels.length; i++)
        {
            if (panels[i].getVisibility() == View.VISIBLE)
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows the chosen panel and hides every other one, walking the remaining indexes cyclically
     * from panelIndex + 1.
     */
    private void switchToPanel(final int panelIndex)
    {
        panels[panelIndex].setVisibility(View.VISIBLE);
        for (int i = 1; i < panels.length; i++)
        {
            panels[(panelIndex + i) % panels.length].setVisibility(View.GONE);
        }
        // The angle-mode indicator is visible only while panel 1 is shown.
        findViewById(R.id.angle_mode_indicator).setVisibility(panelIndex == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves the activity only from panel 0; from any other panel it first returns to
        // panel 0.
        if (currentPanelIndex() == 0)
        {
            super.onBackPressed();
        }
        else
        {
            switchToPanel(0);
        }
    }

    /**
     * Accepts a digit or point only where it can start or extend a number: on an empty display,
     * after an operator or '(', after a digit, or after E (digits only there). After ')' or a
     * constant it is refused, since the expression has no implicit multiplication.
     */
    private boolean onDigit(final char digit)
    {
        CharSequence newExpression = null;
        if (resultDisplayed)
        {
            // A displayed result is discarded rather than extended, so typing 7 after a result
            // starts a new number.
            newExpression = digit + "";
        }
        else
        {
            final CharSequence oldExpression = expressionView.getText();
            boolean allowed = false;
            if (oldExpression.length() == 0)
            {
                allowed = true;
            }
            else
            {
                final char lastChar = lastChar(oldExpression);
                if (isDigit(lastChar))
                {
                    allowed = true;
                    // A point is refused if the current number already has a point or an exponent.
                    // For '2+3.5' the term starts at 2 and contains '.'; for '1E5' findTermStart
                    // follows the E back to 0 and finds 'E'.
                    if (digit == '.')
                    {
                        final int termStart = findTermStart(oldExpression, oldExpression.length(), TermMode.EXCLUDE_UNARY_MINUS);
                        for (int i = termStart; i < oldExpression.length(); i++)
                        {
                            final char c = oldExpression.charAt(i);
                            if (c == '.' || c == 'E')
                            {
                                allowed = false;
                                break;
                            }
                        }
                    }
                }
                else if (lastChar == 'E')
                {
                    // Right after E only the exponent's digits may follow, so a point is refused.
                    allowed = true;
                    if (digit == '.')
                    {
                        allowed = false;
                    }
                }
                else if (isOperator(lastChar) || lastChar == '(')
                {
                    allowed = true;
                }
            }
            if (allowed)
            {
                newExpression = oldExpression + "" + digit;
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Appends an operator after anything that ends a term, and after E only the minus sign, which
     * becomes the exponent's sign. After another operator it replaces that operator, but only when
     * the character before it ends a term.
     */
    private boolean onOperator(final char operator)
    {
        CharSequence newExpression = null;
        final CharSequence oldExpression = expressionView.getText();
        // No resultDisplayed check: an operator after a result appends to it, so the calculation
        // continues from the result.
        if (oldExpression.length() > 0)
        {
            final char lastChar = lastChar(oldExpression);
            if (isDigit(lastChar) || isSymbol(lastChar) || lastChar == ')')
            {
                newExpression = oldExpression + "" + operator;
            }
            else if (lastChar == 'E')
            {
                if (operator == MINUS)
                {
                    newExpression = oldExpression + "" + operator;
                }
            }
            else if (isOperator(lastChar))
            {
                // e.g. '2+' then × gives '2×'. '2×−' then + is refused because the '×' before the
                // '−' does not end a term, so the unary minus stays. Pressing the same operator
                // again is also refused.
                if (operator != lastChar && oldExpression.length() >= 2)
                {
                    final char prevChar = oldExpression.charAt(oldExpression.length() - 2);
                    if (isDigit(prevChar) || isSymbol(prevChar) || prevChar == ')')
                    {
                        newExpression = removeLastChar(oldExpression) + "" + operator;
                    }
                }
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Starts a group only where a term may begin: on an empty display, after an operator or after
     * another '('. After a result it starts a fresh expression with '('.
     */
    private boolean onOpeningParen()
    {
        CharSequence newExpression = null;
        final String oldExpression = expressionView.getText().toString();
        if (resultDisplayed)
        {
            newExpression = "(";
        }
        else
        {
            boolean allowed = false;
            if (oldExpression.length() == 0)
            {
                allowed = true;
            }
            else
            {
                final char lastChar = lastChar(oldExpression);
                if (isOperator(lastChar) || lastChar == '(')
                {
                    allowed = true;
                }
            }
            if (allowed)
            {
                newExpression = oldExpression + "(";
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Closes a group only after something that ends a term and only while more '(' than ')' exist,
     * so every ')' has a matching '(' for findTermStart. Refused while a result is displayed.
     */
    private boolean onClosingParen()
    {
        CharSequence newExpression = null;
        final String oldExpression = expressionView.getText().toString();
        if (!resultDisplayed && oldExpression.length() > 0)
        {
            final char lastChar = lastChar(oldExpression);
            if (isDigit(lastChar) || isSymbol(lastChar) || lastChar == ')')
            {
                if (parenBalance(oldExpression) > 0)
                {
                    newExpression = oldExpression + ")";
                }
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Evaluates only a complete expression, one that ends in a term and has balanced parentheses.
     * A SyntaxException is logged and leaves the display unchanged, so the key reports failure.
     */
    private boolean onEquals()
    {
        CharSequence newExpression = null;
        final String oldExpression = expressionView.getText().toString();
        if (oldExpression.length() > 0)
        {
            final char lastChar = lastChar(oldExpression);
            if (isDigit(lastChar) || isSymbol(lastChar) || lastChar == ')')
            {
                if (parenBalance(oldExpression) == 0)
                {
                    try
                    {
                        newExpression = eval(oldExpression);
                    }
                    catch (final SyntaxException e)
                    {
                        Log.wtf(TAG, e);
                    }
                }
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            // Marks the text as a result so the next digit, constant or '(' replaces it, while an
            // operator continues from it.
            resultDisplayed = true;
        }
        return newExpression != null;
    }

    /**
     * Number of '(' minus number of ')'; a positive value means groups are still open, e.g.
     * 'sin(2×(3' gives 2.
     */
    private static int parenBalance(final String expression)
    {
        int result = 0;
        for (int i = 0; i < expression.length(); i++)
        {
            final char c = expression.charAt(i);
            if (c == '(')
            {
                result++;
            }
            else if (c == ')')
            {
                result--;
            }
        }
        return result;
    }

    /**
     * Offers the display as a value to store only when the whole text is a single number or NaN, π
     * or ∞; otherwise null is passed. When the text ends with ')' the dialog is opened with
     * DISABLE_SELECTION. Opening the dialog always counts as accepted.
     */
    private boolean onMemory()
    {
        final String oldExpression = expressionView.getText().toString();
        String memCandidate = null;
        if (isNumberOrSpecial(oldExpression))
        {
            memCandidate = oldExpression;
        }
        boolean memActionAllowed = true;
        if ((oldExpression.length() > 0) && (lastChar(oldExpression) == ')'))
        {
            memActionAllowed = false;
        }
        final DialogFragment newFragment = MemoryDialogFragment.newInstance(memCandidate, memActionAllowed ? EnumSet.noneOf(MemoryDialogFragment.Option.class) : EnumSet.of(MemoryDialogFragment.Option.DISABLE_SELECTION));
        newFragment.show(getSupportFragmentManager(), "memory");
        return true;
    }

    @Override
    public void onCandidateSaved()
    {
        // After a value is stored the display is treated like a result, so the next digit starts a
        // new expression.
        resultDisplayed = true;
    }

    /**
     * Inserts a recalled value. If the display ends in a term, that whole term, including a unary
     * minus, is replaced; otherwise the value is appended. e.g. '5+12' with 7 recalled becomes
     * '5+7', and '5+' becomes '5+7'.
     */
    @Override
    public void onMemoryItemSelected(final String memoryItem)
    {
        String newExpression = expressionView.getText().toString();
        if (newExpression.length() > 0)
        {
            final char lastChar = lastChar(newExpression);
            if (isDigit(lastChar) || lastChar == 'E' || isSymbol(lastChar) || lastChar == ')')
            {
                // A trailing 'E' ends no term itself; the number's term ends just before it.
                final int termStart = findTermStart(newExpression, newExpression.length() - (lastChar == 'E' ? 1 : 0), TermMode.INCLUDE_UNARY_MINUS);
                newExpression = newExpression.substring(0, termStart);
            }
        }
        newExpression += memoryItem;
        setExpression(newExpression);
        resultDisplayed = false;
    }

    /**
     * Fails on an already empty display, so pressing clear again vibrates instead of clicking.
     */
    private boolean onClear()
    {
        CharSequence newExpression = null;
        if (expressionView.getText().length() > 0)
        {
            newExpression = "";
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Deletes one unit from the end: a whole constant run such as π, ∞ or NaN at once, a single
     * character in most other cases, and for a trailing ')' either that parenthesis alone or the
     * function-call wrapper.
     */
    private boolean onBackspace()
    {
        CharSequence newExpression = null;
        final String oldExpression = expressionView.getText().toString();
        if (oldExpression.length() > 0)
        {
            final char lastChar = lastChar(oldExpression);
            if (isSymbol(lastChar))
            {
                // EXCLUDE mode keeps a unary minus, e.g. '2×−π' becomes '2×−'.
                final int termStart = findTermStart(oldExpression, oldExpression.length(), TermMode.EXCLUDE_UNARY_MINUS);
                newExpression = oldExpression.subSequence(0, termStart);
            }
            else if (lastChar == ')')
            {
                final int termStart = findTermStart(oldExpression, oldExpression.length(), TermMode.INCLUDE_UNARY_MINUS);
                final int termStartExcludingMinus = findTermStart(oldExpression, oldExpression.length(), TermMode.EXCLUDE_UNARY_MINUS);
                final char termStartExcludingMinusChar = oldExpression.charAt(termStartExcludingMinus);
                // A group without a function name, such as '(3+4)' or '−(3+4)', loses only its
                // ')', which reopens the group.
                if (termStartExcludingMinusChar == '(')
                {
                    newExpression = removeLastChar(oldExpression);
                }
                else
                {
                    // With a function name, the name is removed, and if its argument is one term
                    // the parentheses go too. For '2+sin(3)' the term starts at 2, '(' is at 5 and
                    // the argument starts at 6 = 5+1, giving '2+3'. For '2+sin(3+4)' the
                    // argument's last term starts at 8, so the parentheses stay: '2+(3+4)'.
                    final int openingParenIndex = oldExpression.indexOf('(', termStart);
                    if (openingParenIndex > termStart)
                    {
                        final boolean singleTermArgument = findTermStart(oldExpression, oldExpression.length() - 1, TermMode.INCLUDE_UNARY_MINUS) == openingParenIndex + 1;
                        newExpression = "" + oldExpression.subSequence(0, termStart) + oldExpression.subSequence(openingParenIndex + (singleTermArgument ? 1 : 0), oldExpression.length() - (singleTermArgument ? 1 : 0));
                    }
                    else
                    {
                        newExpression = removeLastChar(oldExpression);
                    }
                }
            }
            else
            {
                newExpression = removeLastChar(oldExpression);
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Removes the trailing term together with its unary minus in one step. If the text ends in
     * operators, E or '(' it strips that whole run instead, e.g. '2×(−' becomes '2'. Each
     * repetition while the key is held removes the next piece.
     */
    private boolean onLongBackspace()
    {
        CharSequence newExpression = null;
        CharSequence oldExpression = expressionView.getText();
        if (oldExpression.length() > 0)
        {
            final char lastChar = lastChar(oldExpression);
            if (isDigit(lastChar) || isSymbol(lastChar) || lastChar == ')')
            {
                final int termStart = findTermStart(oldExpression, oldExpression.length(), TermMode.INCLUDE_UNARY_MINUS);
                newExpression = oldExpression.subSequence(0, termStart);
            }
            else
            {
                while ((oldExpression.length() > 0) && ((lastChar(oldExpression) == 'E') || (isOperator(lastChar(oldExpression))) || (lastChar(oldExpression) == '(')))
                {
                    oldExpression = removeLastChar(oldExpression);
                }
                newExpression = oldExpression;
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Toggles the sign of the trailing term, or types a unary minus where a term may start.
     */
    private boolean onPlusMinus()
    {
        CharSequence newExpression = null;
        final CharSequence oldExpression = expressionView.getText();
        if (oldExpression.length() == 0)
        {
            // On an empty display the minus starts a negative first term.
            newExpression = "" + MINUS;
        }
        else
        {
            final char lastChar = lastChar(oldExpression);
            if (isDigit(lastChar) || isSymbol(lastChar) || lastChar == ')')
            {
                // e.g. '5+3' becomes '5+−3', and pressing again restores '5+3', because
                // findTermStart counts the '−' after '+' as part of the term. A group '(1+2)'
                // becomes '−(1+2)'.
                final int termStart = findTermStart(oldExpression, oldExpression.length(), TermMode.INCLUDE_UNARY_MINUS);
                final char termStartChar = oldExpression.charAt(termStart);
                if (termStartChar == MINUS)
                {
                    newExpression = "" + oldExpression.subSequence(0, termStart) + oldExpression.subSequence(termStart + 1, oldExpression.length());
                }
                else
                {
                    newExpression = "" + oldExpression.subSequence(0, termStart) + MINUS + oldExpression.subSequence(termStart, oldExpression.length());
                }
            }
            else if (lastChar == 'E' || lastChar == '(')
            {
                newExpression = oldExpression + "" + MINUS;
            }
            else if (lastChar == MINUS)
            {
                // A trailing binary minus, as in '5−', gets a unary minus appended ('5−−'). A
                // trailing unary minus, such as the last '−' of '5−−' or a lone '−', is removed
                // instead.
                if (oldExpression.length() >= 2)
                {
                    final char prevChar = oldExpression.charAt(oldExpression.length() - 2);
                    if (isDigit(prevChar) || isSymbol(prevChar) || prevChar == ')')
                    {
                        newExpression = oldExpression + "" + MINUS;
                    }
                }
                if (newExpression == null)
                {
                    newExpression = removeLastChar(oldExpression);
                }
            }
            else if (isOperator(lastChar))
            {
                newExpression = oldExpression + "" + MINUS;
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Wraps the trailing term in a function call; with nothing to wrap the key is refused and the
     * text is left as it was.
     */
    private boolean onFunction(final String functionName)
    {
        CharSequence newExpression = null;
        CharSequence oldExpression = expressionView.getText();
        // A trailing operator is dropped first, so '2+' with sqrt gives 'sqrt(2)'.
        if ((oldExpression.length() > 0) && isOperator(lastChar(oldExpression)))
        {
            oldExpression = removeLastChar(oldExpression);
        }
        if (oldExpression.length() > 0)
        {
            final char lastChar = lastChar(oldExpression);
            if (isDigit(lastChar) || isSymbol(lastChar) || lastChar == ')')
            {
                final int termStart = findTermStart(oldExpression, oldExpression.length(), TermMode.INCLUDE_UNARY_MINUS);
                final char termStartChar = oldExpression.charAt(termStart);
                // A term that already starts with '(' supplies its own argument parentheses:
                // '(2+3)' gives 'sqrt(2+3)', while '2+3' gives '2+sqrt(3)' and '−5' gives
                // 'sqrt(−5)'.
                final boolean addImplicitParens = termStartChar != '(';
                newExpression = "" + oldExpression.subSequence(0, termStart) + functionName + (addImplicitParens ? "(" : "") + oldExpression.subSequence(termStart, oldExpression.length()) + (addImplicitParens ? ")" : "");
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Replaces the last term b of 'a op b' by b percent of a, evaluated as a×b/100 and formatted
     * like any result. e.g. '200+10' becomes '200+20' and '50×10' becomes '50×5'.
     */
    private boolean onPercent()
    {
        CharSequence newExpression = null;
        final CharSequence oldExpression = expressionView.getText();
        if (oldExpression.length() > 0)
        {
            final char lastChar = lastChar(oldExpression);
            if (isDigit(lastChar) || isSymbol(lastChar) || lastChar == ')')
            {
                final int termStart2 = findTermStart(oldExpression, oldExpression.length(), TermMode.INCLUDE_UNARY_MINUS);
                // Requires an operator directly before the last term; the bound of 2 keeps
                // termEnd1 at least 1, which findTermStart needs as a positive 'from'.
                if (termStart2 >= 2 && isOperator(oldExpression.charAt(termStart2 - 1)))
                {
                    final int termEnd1 = termStart2 - 1, termStart1 = findTermStart(oldExpression, termEnd1, TermMode.INCLUDE_UNARY_MINUS);
                    final CharSequence term1 = oldExpression.subSequence(termStart1, termEnd1), term2 = oldExpression.subSequence(termStart2, oldExpression.length());
                    try
                    {
                        final CharSequence resultExpr = eval("(" + term1 + "*" + term2 + ")/100");
                        newExpression = "" + oldExpression.subSequence(0, termStart2) + resultExpr;
                    }
                    catch (final SyntaxException e)
                    {
                        Log.wtf(TAG, e);
                    }
                }
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    private boolean onDegRad()
    {
        // Anything other than RAD, including a fallback value, switches to RAD's opposite, DEG,
        // only when the current mode reads RAD.
        final AngleMode newAngleMode = getAngleMode() == AngleMode.RAD ? AngleMode.DEG : AngleMode.RAD;
        // Written at once rather than in onPause, so getAngleMode sees the new value immediately.
        prefs().edit().putString(ANGLE_MODE_KEY, newAngleMode.toString()).commit();
        updateAngleModeControls();
        return true;
    }

    /**
     * The toggle key shows the mode it would switch to, while the indicator shows the current
     * mode; in degree mode the key reads rad and the indicator deg.
     */
    private void updateAngleModeControls()
    {
        final AngleMode angleMode = getAngleMode();
        final TextView degRadView = findViewById(R.id.deg_rad);
        degRadView.setText(angleMode == AngleMode.DEG ? "rad" : "deg");
        final TextView angleModeIndicatorView = findViewById(R.id.angle_mode_indicator);
        angleModeIndicatorView.setText(angleMode == AngleMode.DEG ? "deg" : "rad");
    }

    /**
     * Reads the mode from preferences each time; a missing value or one that matches no constant
     * falls back to RAD.
     */
    private AngleMode getAngleMode()
    {
        AngleMode angleMode;
        try
        {
            angleMode = AngleMode.valueOf(prefs().getString(ANGLE_MODE_KEY, "RAD"));
        }
        catch (final IllegalArgumentException e)
        {
            angleMode = AngleMode.RAD;
        }
        return angleMode;
    }

    /**
     * Inserts a constant only where a term may start, by the same rules as onOpeningParen; a
     * displayed result is replaced by the constant.
     */
    private boolean onConstant(final char constant)
    {
        String newExpression = null;
        final String oldExpression = expressionView.getText().toString();
        if (resultDisplayed)
        {
            newExpression = "" + constant;
        }
        else
        {
            boolean allowed = false;
            if (oldExpression.length() == 0)
            {
                allowed = true;
            }
            else
            {
                final char lastChar = lastChar(oldExpression);
                if (isOperator(lastChar) || lastChar == '(')
                {
                    allowed = true;
                }
            }
            if (allowed)
            {
                newExpression = oldExpression + constant;
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Adds the exponent marker only after a number whose own text is a plain mantissa. '3.5'
     * accepts it, '3.5E2' is refused because findTermStart follows its E back to index 0, and a
     * lone '.' fails the digit requirement. Refused while a result is shown.
     */
    private boolean onSymbolE()
    {
        String newExpression = null;
        final String oldExpression = expressionView.getText().toString();
        if (!resultDisplayed && oldExpression.length() > 0)
        {
            boolean allowed = false;
            final char lastChar = lastChar(oldExpression);
            if (isDigit(lastChar))
            {
                final int termStart = findTermStart(oldExpression, oldExpression.length(), TermMode.EXCLUDE_UNARY_MINUS);
                final String term = oldExpression.substring(termStart);
                allowed = MANTISSA_PATTERN_REAL_DIGIT_REQUIRED.matcher(term).matches();
            }
            if (allowed)
            {
                newExpression = oldExpression + "E";
            }
        }
        if (newExpression != null)
        {
            setExpression(newExpression);
            resultDisplayed = false;
        }
        return newExpression != null;
    }

    /**
     * Default feedback for keys that edit the expression: on success, return to panel 0.
     */
    private void handle(final boolean success)
    {
        handle(success, true);
    }

    /**
     * An accepted key plays the click at 45% volume on both channels and, unless told otherwise,
     * returns to panel 0; a refused key vibrates for 25 ms.
     */
    private void handle(final boolean success, final boolean switchToFirstPanel)
    {
        if (success)
        {
            soundPool.play(clickSoundId, 0.45f, 0.45f, 0, 0, 1.0f);
            if (switchToFirstPanel)
            {
                if (currentPanelIndex() != 0)
                {
                    switchToPanel(0);
                }
            }
        }
        else
        {
            final Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(25);
        }
    }

    /**
     * Counts the decimal point as a digit, so '3.' or '.5' form one unbroken run for
     * findTermStart.
     */
    private static boolean isDigit(final char c)
    {
        switch (c)
        {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '.':
                return true;
            default:
                return false;
        }
    }

    /**
     * Characters of single-token values: π, ∞ and the letters of NaN, so 'NaN' is walked back as
     * one run.
     */
    private static boolean isSymbol(final char c)
    {
        switch (c)
        {
            case 'N':
            case 'a':
            case PI:
            case INFINITY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Binary operators as displayed; the minus here is the display sign, not ASCII '-'. '(' and
     * 'E' are tested separately by callers.
     */
    private static boolean isOperator(final char c)
    {
        switch (c)
        {
            case '+':
            case MINUS:
            case '/':
            case MULTIPLY:
            case '^':
                return true;
            default:
                return false;
        }
    }

    private static boolean isNumberOrSpecial(final String s)
    {
        return NUMBER_OR_SPECIAL_PATTERN.matcher(s).matches();
    }

    /**
     * Returns the index where the term ending just before 'from' begins. A term is a digit run, a
     * symbol run, or a parenthesised group with any function name before it, and a number's E
     * exponent is joined to its mantissa. The result includes a preceding unary minus in INCLUDE
     * mode and skips it in EXCLUDE mode.
     */
    private int findTermStart(final CharSequence expression, final int from, final TermMode termMode)
    {
        // 'from' must lie in 1..length and the character before it must end a term, or an
        // exception is thrown.
        if (from > expression.length())
        {
            throw new IllegalArgumentException("'from' is greater than 'text.length()'");
        }
        if (from <= 0)
        {
            throw new IllegalArgumentException("'from' is not positive");
        }
        if (termMode == null)
        {
            throw new NullPointerException("termMode is null");
        }
        int termStart = -1;
        final int maybeEnd = from - 1;
        final char maybeEndingCharacter = expression.charAt(maybeEnd);
        if (isDigit(maybeEndingCharacter))
        {
            termStart = maybeEnd;
            while ((termStart >= 1) && isDigit(expression.charAt(termStart - 1)))
            {
                termStart--;
            }
        }
        else if (isSymbol(maybeEndingCharacter))
        {
            termStart = maybeEnd;
            while ((termStart >= 1) && isSymbol(expression.charAt(termStart - 1)))
            {
                termStart--;
            }
        }
        else if (maybeEndingCharacter == ')')
        {
            // Walks left counting parentheses until the '(' matching the final ')' is found; every
            // ')' must have its '(' to the left, which onClosingParen guarantees by refusing an
            // unmatched one.
            int parenBalance = 0;
            termStart = maybeEnd;
            while (true)
            {
                if (expression.charAt(termStart) == ')')
                {
                    parenBalance++;
                }
                else if (expression.charAt(termStart) == '(')
                {
                    parenBalance--;
                    if (parenBalance == 0)
                    {
                        break;
                    }
                }
                termStart--;
            }
            // Then extends over a function name back to the previous operator or '('. e.g. in
            // '2×sin(3)' the group starts at 5 and the walk stops at 2, just after '×'.
            while ((termStart >= 1) && !(isOperator(expression.charAt(termStart - 1)) || (expression.charAt(termStart - 1) == '(')))
            {
                termStart--;
            }
        }
        else
        {
            throw new IllegalArgumentException("'from' does not point to term end, end character: " + maybeEndingCharacter);
        }
        // A minus just before the term is unary when it starts the text or follows an operator,
        // '(' or 'E', e.g. in '5+−3' or '1E−2', but not in '5−3'.
        if ((termStart >= 1) && (expression.charAt(termStart - 1) == MINUS) && ((termStart == 1) || (isOperator(expression.charAt(termStart - 2)) || (expression.charAt(termStart - 2) == '(') || (expression.charAt(termStart - 2) == 'E'))))
        {
            termStart--;
        }
        // An exponent restarts the search from its mantissa. For '12+3.5E−2' the digits give 8,
        // the unary minus 7, and the E at 6 sends the search to 'from' 6, which returns 3, so the
        // term is '3.5E−2'.
        if ((termStart >= 1) && (expression.charAt(termStart - 1) == 'E'))
        {
            return findTermStart(expression, termStart - 1, termMode);
        }
        // Only a leading minus that was counted as unary can be here, so EXCLUDE mode simply steps
        // past it.
        if ((termMode == TermMode.EXCLUDE_UNARY_MINUS) && (expression.charAt(termStart) == MINUS))
        {
            termStart++;
        }
        return termStart;
    }

    /**
     * Callers check that the text is non-empty before calling.
     */
    private static char lastChar(final CharSequence s)
    {
        return s.charAt(s.length() - 1);
    }

    private static CharSequence removeLastChar(final CharSequence s)
    {
        return s.subSequence(0, s.length() - 1);
    }

    /**
     * Converts the display signs to ASCII, evaluates, and formats the number with
     * maxExpressionDigits as the length limit. The minus and the word Infinity are then mapped
     * back, e.g. '2×3−10' is evaluated as '2*3-10' and shown as '−4'.
     */
    private String eval(final CharSequence expression) throws SyntaxException
    {
        String exprString = "" + expression;
        exprString = exprString.replace(MINUS, '-').replace(MULTIPLY, '*');
        final double result = symbols.eval(exprString);
        final String resultString = Util.doubleToString(result, maxExpressionDigits(), 1);
        return resultString.replace('-', MINUS).replace("Infinity", "" + INFINITY);
    }

    private int maxExpressionDigits()
    {
        // How many characters of the smallest digit width fit in the view, e.g. 1000 px available
        // over 25 px per digit gives 40.
        return (int)(availableExpressionWidth() / minDigitWidth);
    }

    private int availableExpressionWidth()
    {
        return expressionView.getWidth() - expressionView.getTotalPaddingLeft() - expressionView.getTotalPaddingRight();
    }

    private void setExpression(final CharSequence expression)
    {
        // Every change re-fits the font, so the text size always follows the current content.
        expressionView.setText(expression);
        adjustExpressionTextSize();
    }

    /**
     * Shrinks the font step by step until the text fits or the minimum is reached, or grows it
     * step by step while each larger size still fits, up to the maximum. Growing tries a size and
     * restores the previous one if the text overflows.
     */
    private void adjustExpressionTextSize()
    {
        final String expressionString = "" + expressionView.getText();
        final int width = availableExpressionWidth();
        float measuredWidth = expressionView.getPaint().measureText(expressionString);
        float textSize = expressionView.getTextSize();
        if (measuredWidth > width)
        {
            if (textSize > minTextSize)
            {
                while (true)
                {
                    textSize = reduceTextSize(textSize);
                    expressionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    // Stops at minTextSize even if the text is still wider than the view.
                    if (textSize <= minTextSize)
                    {
                        break;
                    }
                    measuredWidth = expressionView.getPaint().measureText(expressionString);
                    if (measuredWidth <= width)
                    {
                        break;
                    }
                }
            }
        }
        else if (measuredWidth < width)
        {
            if (textSize < maxTextSize)
            {
                while (true)
                {
                    final float nextTextSize = increaseTextSize(textSize);
                    expressionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextTextSize);
                    measuredWidth = expressionView.getPaint().measureText(expressionString);
                    if (measuredWidth > width)
                    {
                        expressionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        break;
                    }
                    if (nextTextSize >= maxTextSize)
                    {
                        break;
                    }
                    textSize = nextTextSize;
                }
            }
        }
    }

    /**
     * Divides by the step and rounds, forcing a decrease of at least 1 px and clamping to
     * minTextSize. e.g. 3 becomes round(2.38) = 2, while 2 gives round(1.59) = 2 and is forced
     * down to 1.
     */
    private float reduceTextSize(final float textSize)
    {
        float nextTextSize = Math.round(textSize / FONT_RESIZE_STEP);
        if (nextTextSize >= textSize)
        {
            nextTextSize = textSize - 1;
        }
        if (nextTextSize < minTextSize)
        {
            nextTextSize = minTextSize;
        }
        return nextTextSize;
    }

    /**
     * Multiplies by the step and rounds, forcing an increase of at least 1 px and clamping to
     * maxTextSize. e.g. 2 becomes round(2.52) = 3, while 1 gives round(1.26) = 1 and is forced up
     * to 2.
     */
    private float increaseTextSize(final float textSize)
    {
        float nextTextSize = Math.round(textSize * FONT_RESIZE_STEP);
        if (nextTextSize <= textSize)
        {
            nextTextSize = textSize + 1;
        }
        if (nextTextSize > maxTextSize)
        {
            nextTextSize = maxTextSize;
        }
        return nextTextSize;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Copy is offered only when there is text to copy.
        menu.findItem(R.id.copy).setEnabled(expressionView.getText().length() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.copy:
                onCopy();
                break;
            default:
                // Items other than copy are left to the default handling.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        // The display's context menu reuses the options menu resource, with copy enabled by the
        // same rule.
        super.onCreateContextMenu(menu, v, menuInfo);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.copy).setEnabled(expressionView.getText().length() > 0);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.copy:
                onCopy();
                break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    private void onCopy()
    {
        // Copies the displayed text exactly as shown, including the display's minus and multiply
        // signs, and confirms with a short toast.
        final ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(expressionView.getText());
        Toast.makeText(getApplicationContext(), R.string.copied, Toast.LENGTH_SHORT).show();
    }

    private int screenHeight()
    {
        final Display display = getWindowManager().getDefaultDisplay();
        // The longer side of the display, so the text scale is the same in portrait and landscape.
        return Math.max(display.getWidth(), display.getHeight());
    }

    /**
     * Scales a view's text size by screen height over REFERENCE_SCREEN_HEIGHT and floors it, e.g.
     * 60 px on a 1280 px screen gives floor(43.2) = 43. Each call scales the current size again,
     * so onCreate applies it once per view.
     */
    private void adjustTextSize(final TextView textView)
    {
        final float textSize = (float)Math.floor((textView.getTextSize() * screenHeight()) / REFERENCE_SCREEN_HEIGHT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Selects whether findTermStart's result includes a unary minus directly before the term.
     */
    private enum TermMode
    {
        INCLUDE_UNARY_MINUS,
        EXCLUDE_UNARY_MINUS
    }
}
