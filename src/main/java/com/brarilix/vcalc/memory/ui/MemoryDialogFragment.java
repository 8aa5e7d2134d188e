/*
 * Shows an optional candidate value above up to four saved memory items, and lets the user save
 * the candidate, pick an item or clear one. onCreateView builds two copies of the same content,
 * called layers. Only layers[1] shows the clickable candidate and only layers[0] shows the slots,
 * and the animations move those effective views. Every click handler checks isAnimatingChanges, so
 * only one change runs at a time. After an animation, resetSlots rebuilds the slots from
 * MemoryService, or the dialog dismisses itself and notifies the host through Listener. onAttach
 * casts the host activity to Listener.
 */
package com.brarilix.vcalc.memory.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilix.vcalc.R;
import com.brarilix.vcalc.memory.service.MemoryModule;
import com.brarilix.vcalc.memory.service.MemoryService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Dialog fragment for showing memory prompt and saved items. Host activity should implement
 * {@link Listener}.
 */
public final class MemoryDialogFragment extends DialogFragment {
    private static final String CANDIDATE_KEY = "candidate";
    private static final String OPTIONS_KEY = "options";
    /**
     * Number of slots shown, and the item count onCandidateClicked trims storage down to.
     */
    private static final int MAX_ITEM_COUNT = 4;

    /**
     * Both entries are filled in onCreateView and are read again by every resetSlots call.
     */
    private final View[] layers = new View[2];

    private Listener listener;
    private LayoutInflater inflater;
    /**
     * Candidate container of layers[1]; it is the view that slides down when the candidate is
     * saved.
     */
    private View effectiveCandidateContainer;
    /**
     * Slot container of layers[0]. Its children alternate slot, separator, slot, so slot i is
     * child 2*i until an animation inserts an extra separator.
     */
    private ViewGroup effectiveSlotContainer;
    /**
     * Set when a save or clear animation starts and cleared when it ends. While it is true, clicks
     * are ignored.
     */
    private boolean isAnimatingChanges;

    /**
     * A null candidate hides the candidate section entirely. Both values go into the arguments
     * bundle, which is read again by onCreateView and resetSlots.
     */
    public static MemoryDialogFragment newInstance(@Nullable String candidate, @NonNull EnumSet<Option> options) {
        MemoryDialogFragment result = new MemoryDialogFragment();
        Bundle args = new Bundle();
        args.putString(CANDIDATE_KEY, candidate);
        args.putSerializable(OPTIONS_KEY, options);
        result.setArguments(args);

        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement Listener fails here with ClassCastException.
        this.listener = (Listener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = new Dialog(getActivity(), R.style.Theme_Dialog_Memory);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.setCancelable(true);
        result.setCanceledOnTouchOutside(true);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        final String candidate = getArguments().getString(CANDIDATE_KEY);

        View result = inflater.inflate(R.layout.memory_dialog, container, false);
        layers[0] = result.findViewById(R.id.layer1);
        layers[1] = result.findViewById(R.id.layer2);

        for (View layer : layers) {
            View candidateContainer = layer.findViewById(R.id.candidate_container);
            if (candidate != null) {
                TextView text = candidateContainer.findViewById(R.id.text);
                text.setText(candidate);
                if (layer == layers[1]) {
                    // Candidate layer can be clickable.
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCandidateClicked(candidate);
                        }
                    };
                    candidateContainer.findViewById(R.id.candidate).setOnClickListener(listener);
                } else {
                    // INVISIBLE keeps the candidate's layout space in layers[0], unlike the GONE
                    // used when there is no candidate at all.
                    candidateContainer.setVisibility(View.INVISIBLE);
                }
            } else {
                // Not memory candidate, hide the whole candidate container.
                candidateContainer.setVisibility(View.GONE);
            }

            if (layer == layers[1]) {
                effectiveCandidateContainer = candidateContainer;
            }
        }

        // Must run after layers and inflater are set above, because resetSlots reads both.
        resetSlots();

        return result;
    }

    /**
     * Rebuilds the slot container of both layers from storage: four slots, with a separator before
     * every slot except the first. For example, with three stored items, slots 0 to 2 get text and
     * handlers and slot 3 stays INVISIBLE. It is called at setup and after each clear animation,
     * which discards any extra views and offsets that the animations left behind.
     */
    private void resetSlots() {
        EnumSet<Option> options = (EnumSet<Option>) getArguments().getSerializable(OPTIONS_KEY);
        final List<String> savedItems = MemoryModule.getMemoryService(getContext()).getItems();

        for (View layer : layers) {
            ViewGroup slotContainer = layer.findViewById(R.id.slot_container);
            // Clearing first keeps repeated calls from stacking new slots onto old ones.
            slotContainer.removeAllViews();

            for (int i = 0; i < MAX_ITEM_COUNT; i++) {
                if (i != 0) {
                    View separator = inflater.inflate(R.layout.memory_dialog_separator, slotContainer, false);
                    slotContainer.addView(separator);
                }

                View slot = inflater.inflate(R.layout.memory_dialog_item, slotContainer, false);
                slotContainer.addView(slot);
                ImageView slotButton = slot.findViewById(R.id.button);
                TextView slotTextView = slot.findViewById(R.id.text);

                if (i < savedItems.size()) {
                    final String slotText = savedItems.get(i);
                    slotTextView.setText(slotText);

                    // Active slot.
                    final int index = i;
                    slotButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isLastSlot compares against the list loaded at this reset; with
                            // three items only index 2 counts as last.
                            onClearSlotClicked(index, index == savedItems.size() - 1);
                        }
                    });

                    // With DISABLE_SELECTION the item text is greyed out and has no click handler,
                    // but its clear button still works.
                    if (options.contains(Option.DISABLE_SELECTION)) {
                        slotTextView.setEnabled(false);
                    } else {

                        slot.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSlotTextClicked(slotText);
                            }
                        });
                    }
                } else {
                    // Not an active slot.
                    slot.setVisibility(View.INVISIBLE);
                    slotTextView.setText("0");
                }
            }

            // Both layers are built identically, but only layers[0]'s slots are shown and
            // animated; the copy in layers[1] is hidden and still takes up space.
            if (layer == layers[0]) {
                effectiveSlotContainer = slotContainer;
            } else {
                slotContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stores the candidate first, then animates it down onto the slot area while the slots shift
     * down to make room. After the animation it dismisses the dialog and reports the save.
     */
    private void onCandidateClicked(final String candidate) {
        if (isAnimatingChanges) {
            return;
        }

        isAnimatingChanges = true;
        MemoryService memoryService = MemoryModule.getMemoryService(getContext());
        memoryService.addItem(candidate);
        // Remove items overflowing the capacity.
        int numOfItemsToDelete = memoryService.getItems().size() - MAX_ITEM_COUNT;
        for (int i = 0; i < numOfItemsToDelete; i++) {
            memoryService.deleteItem(MAX_ITEM_COUNT);
        }

        final View candidateButton = effectiveCandidateContainer.findViewById(R.id.button);
        final View candidateShadowButton = effectiveCandidateContainer.findViewById(R.id.shadow_button);

        // Animate candidate.
        List<Animator> animators = new ArrayList<>(effectiveSlotContainer.getChildCount() + 1);
        TimeInterpolator interpolator = new DecelerateInterpolator();
        // The only value given is the end value: the container's y animates from where it is now
        // to the slot container's y.
        ObjectAnimator candidateAnimator = ObjectAnimator.ofFloat(effectiveCandidateContainer, "y",
                effectiveSlotContainer.getY());
        candidateAnimator.setInterpolator(interpolator);
        animators.add(candidateAnimator);
        candidateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            boolean triggered;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Swaps the button for its shadow version once, when the animation passes 90
                // percent; the triggered flag stops later frames from repeating the swap.
                if (!triggered && animation.getAnimatedFraction() > .9) {
                    triggered = true;
                    candidateButton.setVisibility(View.INVISIBLE);
                    candidateShadowButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Inflate and add a new separator so as to animate it into view.
        effectiveSlotContainer.getLayoutParams().height = effectiveSlotContainer.getHeight();
        View separator = inflater.inflate(R.layout.memory_dialog_separator, effectiveSlotContainer, false);
        // Inserting at index 0 shifts every slot to an odd index: separator, slot 0, separator,
        // slot 1, and so on.
        effectiveSlotContainer.addView(separator, 0);

        // Child 2 is an original separator that has already been laid out; the separator just
        // added has not been measured yet.
        int slotSeparatorHeight = effectiveSlotContainer.getChildAt(2).getHeight();
        int candidateHeight = effectiveCandidateContainer.getHeight();
        for (int i = 0; i < effectiveSlotContainer.getChildCount(); i++) {
            View child = effectiveSlotContainer.getChildAt(i);
            ObjectAnimator childAnimator = ObjectAnimator.ofFloat(child, "y",
                    (child.getY() + candidateHeight + (i == 0 ? 0 : slotSeparatorHeight)));
            childAnimator.setInterpolator(interpolator);
            animators.add(childAnimator);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The dialog closes 50 ms after the animations end. The flag is cleared and
                // onCandidateSaved is called only after dismiss.
                effectiveSlotContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        isAnimatingChanges = false;
                        listener.onCandidateSaved();
                    }
                }, 50);
            }
        });
        set.start();
    }

    /**
     * Ignored while an animation runs. The host receives the item text before the dialog closes.
     */
    private void onSlotTextClicked(String item) {
        if (isAnimatingChanges) {
            return;
        }

        listener.onMemoryItemSelected(item);
        dismiss();
    }

    /**
     * The stored item is deleted at once, and its slot then fades to transparent over 200 ms. The
     * last filled slot has nothing below it, so it just triggers a rebuild. Any other slot closes
     * its gap through animateSlotCollapse.
     */
    private void onClearSlotClicked(final int slotIndex, final boolean isLastSlot) {
        if (isAnimatingChanges) {
            return;
        }
        isAnimatingChanges = true;

        MemoryModule.getMemoryService(getContext()).deleteItem(slotIndex);
        // Doubled because a separator sits between each pair of slots.
        View slot = effectiveSlotContainer.getChildAt(slotIndex * 2);
        ObjectAnimator animator = ObjectAnimator.ofFloat(slot, "alpha", 0f);
        animator.setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isLastSlot) {
                    resetSlots();
                    isAnimatingChanges = false;
                } else {
                    animateSlotCollapse(slotIndex);
                }
            }
        });
        animator.start();
    }

    /**
     * Moves every child below the faded slot up by that slot's height. For example, clearing slot
     * 1 fades child 2, and children 3 onward rise. A separator is also added at the bottom and
     * rises with them, then resetSlots rebuilds from storage and clears the flag.
     */
    private void animateSlotCollapse(int slotIndex) {
        int childIdx = slotIndex * 2;
        int slotHeight = effectiveSlotContainer.getChildAt(childIdx).getHeight();

        List<Animator> animators = new ArrayList<>(effectiveSlotContainer.getChildCount());
        TimeInterpolator interpolator = new DecelerateInterpolator();
        for (int i = childIdx + 1; i < effectiveSlotContainer.getChildCount(); i++) {
            View child = effectiveSlotContainer.getChildAt(i);
            ObjectAnimator animator = ObjectAnimator.ofFloat(child, "y", child.getY() - slotHeight);
            animator.setInterpolator(interpolator);
            animators.add(animator);
        }

        // Fixes the current height so that adding the bottom separator does not grow the
        // container.
        effectiveSlotContainer.getLayoutParams().height = effectiveSlotContainer.getHeight();
        // Add a new separator at the bottom and move it up together with the other children.
        View separator = inflater.inflate(R.layout.memory_dialog_separator, effectiveSlotContainer, false);
        effectiveSlotContainer.addView(separator);
        // Last child before the new separator.
        View prevChild = effectiveSlotContainer.getChildAt(effectiveSlotContainer.getChildCount() - 2);
        // This is the bottom edge of the old last child, so the new separator starts right under
        // it and rises by slotHeight together with the rest.
        float startY = prevChild.getY() + prevChild.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(separator, "y",
                startY, startY - slotHeight);
        animator.setInterpolator(interpolator);
        animators.add(animator);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Remove the leftover extra separator.
                resetSlots();
                isAnimatingChanges = false;
            }
        });
        set.start();
    }

    /**
     * onCandidateSaved runs after the save animation and the dismiss. onMemoryItemSelected
     * receives the chosen item's text before the dialog closes.
     */
    public interface Listener {
        void onCandidateSaved();
        void onMemoryItemSelected(String item);
    }

    /**
     * DISABLE_SELECTION keeps saved items clearable but not selectable.
     */
    public enum Option {
        DISABLE_SELECTION
    }
}
