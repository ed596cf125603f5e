package com.bralerix.plugin.keyboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

import com.ikeyboard.theme.neon.matrix.hacker.R;

/**
 * The themed keyboard shown over the screenshot (layout keyboard_preview): a typing animation,
 * where one key highlight hops over the keyboard, and an entrance, where the keyboard slides up
 * and fades in.
 */
public class KeyboardPreview {
    /**
     * The highlight moves on a 10 × 4 grid laid over the keyboard image.
     */
    private static final int COLUMNS = 10;
    private static final int ROWS = 4;

    private View root;
    private ImageView keyboard;
    private View highlight;
    private ValueAnimator typing;
    private ValueAnimator entrance;
    private int keyCount;

    public KeyboardPreview(View view) {
        root = view;
        keyboard = view.findViewById(R.id.keyboard_image);
        highlight = view.findViewById(R.id.key_highlight);
    }

    /** Shows the keyboard image with the highlight hidden. */
    public void prepare() {
        // A released preview has no views, so every start path returns early.
        if (root == null) return;
        keyboard.setImageResource(R.drawable.keyboard_background);
        highlight.setVisibility(View.INVISIBLE);
    }

    /** Starts typing from the first key; typing that runs already starts over. */
    public void start() {
        if (root == null) return;
        // Cancels any earlier typing and hides the highlight, so typing always starts from key 0.
        stop();
        keyCount = 0;
        typing = ValueAnimator.ofFloat(0f, 1f);
        typing.setDuration(300);
        typing.setRepeatCount(ValueAnimator.INFINITE);
        typing.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                pressNextKey();
            }
        });
        // The first key shows at once. Each repeat, every 300 ms, moves to the next key.
        pressNextKey();
        typing.start();
    }

    private void pressNextKey() {
        // 7 and 10 share no factor, so the columns visit all ten: 0, 7, 4, 1, 8, 5, 2, 9, 6, 3.
        // Rows run 0, 3, 2, 1, and the pattern repeats every 20 presses.
        int column = keyCount * 7 % COLUMNS;
        int row = keyCount * 3 % ROWS;
        keyCount++;
        // Integer maths: a 1080 px wide keyboard at column 7 gives 1080 * 7 / 10 = 756. Before
        // layout the width is 0 and every key sits at 0.
        highlight.setTranslationX(keyboard.getWidth() * column / COLUMNS);
        highlight.setTranslationY(keyboard.getHeight() * row / ROWS);
        highlight.setVisibility(View.VISIBLE);
    }

    public void stop() {
        if (typing != null) {
            typing.cancel();
            typing = null;
        }
        if (highlight != null) {
            highlight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pausing keeps the highlight where it is. Without typing, pause and resume do nothing.
     */
    public void pause() {
        if (typing != null) {
            typing.pause();
        }
    }

    public void resume() {
        if (typing != null) {
            typing.resume();
        }
    }

    public void startAnimation() {
        if (root == null) return;
        stopAnimation();
        // Slides up by the root's own height. Before layout that height is 0, and the entrance
        // only fades.
        entrance = ObjectAnimator.ofPropertyValuesHolder(root,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, root.getHeight(), 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
        entrance.setDuration(500);
        entrance.start();
    }

    /** Ends the entrance at once, with the keyboard in place. */
    public void stopAnimation() {
        if (entrance != null) {
            // end(), unlike cancel(), jumps to the final values: translation 0 and alpha 1.
            entrance.end();
            entrance = null;
        }
    }

    /** Puts the preview back as prepared. */
    public void reset() {
        stop();
        stopAnimation();
        prepare();
    }

    /** Stops both and drops the views; a released preview ignores later starts. */
    public void release() {
        stop();
        stopAnimation();
        // With root null, prepare, start and startAnimation return at once. stop() checks
        // highlight for null for the same reason.
        root = null;
        keyboard = null;
        highlight = null;
    }
}
