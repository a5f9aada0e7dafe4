/*
 * Static helpers that build and start view animations: vertical slides measured in the view's own
 * height, alpha fades that change visibility when they end, and slides in absolute pixels that
 * swap one view for another. The fade and swap helpers attach listeners that set visibility in
 * onAnimationEnd or onAnimationStart, so the final visible state depends on the animation running
 * to its end. slideOutToTop and slideInFromTop post the start onto the view's message queue, while
 * getFadeIn and getFadeOut only build an animation for the caller to start.
 */
package net.obveno.android.tools;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class Animations {

    public static final int SLIDE_DIRECTION_UP = 0;
    public static final int SLIDE_DIRECTION_DOWN = 1;

    /**
     * Starts the animation on the view at once and also returns it, for example so the caller can
     * attach a listener. UP moves the view from its place to one full own height above it (Y
     * fraction 0 to -1). Duration is fixed at 1000 ms, and startOffset delays the start by that
     * many milliseconds.
     */
    public static Animation slide(Activity context, View view, int slideDirection, int startOffset) {
        Animation animation;
        switch (slideDirection) {
            case SLIDE_DIRECTION_UP: {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
                break;
            }
            // Any value other than SLIDE_DIRECTION_UP lands here, so an unknown direction slides
            // like SLIDE_DIRECTION_DOWN, from one own height above down to Y 0.
            default: {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
                break;
            }
        }
        animation.setDuration(1000);
        animation.setStartOffset(startOffset);
        view.startAnimation(animation);
        return animation;
    }

    /**
     * Does nothing if the view is already VISIBLE, so repeated calls do not restart the fade.
     */
    public static void fadeIn(final View view, int duration) {
        if (view.getVisibility() != View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.1f);
            animation.setDuration(duration);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //do nothing
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    //do nothing
                }
            });
            // The view is made visible before the animation starts because a GONE or INVISIBLE
            // view would not draw the fade; the listener sets VISIBLE again at the end.
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animation);
        }
    }

    /**
     * Only acts on a VISIBLE view. The view stays visible while its alpha drops from 1 to 0 and
     * becomes GONE only in onAnimationEnd, so it gives up its layout space after the fade instead
     * of vanishing at once.
     */
    public static void fadeOut(final View view, int duration) {
        if (view.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0f);
            animation.setDuration(duration);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //do nothing
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    //do nothing
                }
            });
            view.startAnimation(animation);
        }
    }

    /**
     * Same as {@link Animations#slideOutToTop(View, View)},
     * except without an "in" view.  Instead, just swipes off the "out" view.
     */
    public static void slideOutToTop(View out) {
        slideOutToTop(out, null);
    }
    /**
     * Moves out up by its own height, then back down by in's height: with out 300 px tall and in
     * 100 px, the end Y is -300 + 100 = -200. With in null the end is just -out.getHeight().
     * Heights are read at call time, so a view that has not been laid out yet reports 0 and does
     * not move.
     */
    public static void slideOutToTop(final View out, final View in) {
        int outHeightCoord = -out.getHeight();
        int inHeightCoord = in == null ? 0 : in.getHeight();
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, 
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, 
                Animation.ABSOLUTE, outHeightCoord + inHeightCoord);
        animation.setDuration(500);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end in is shown and out hidden; without an in view, only out is hidden.
                if (in != null) {
                    in.setVisibility(View.VISIBLE);
                    out.setVisibility(View.GONE);
                } else {
                    out.setVisibility(View.GONE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        final TranslateAnimation finalAnimation = animation;
        // Posting defers the start to the view's message queue, behind work that is already queued
        // there.
        out.post(new Runnable() {
            @Override
            public void run() {
                out.startAnimation(finalAnimation);
            }
        });
    }


    /**
     * Same as {@link Animations#slideInFromTop(View, View)},
     * except without an "out" view.  Instead, just slides in the "in" view.
     */
    public static void slideInFromTop(View in) {
        slideInFromTop(in, null);
    }
    /**
     * Slides in from one own height above its place down to Y 0 over 500 ms. Unlike slideOutToTop,
     * the other view is hidden when the animation starts rather than when it ends, and in is set
     * VISIBLE only in onAnimationEnd.
     */
    public static void slideInFromTop(final View in, final View out) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, -in.getHeight(),
                Animation.ABSOLUTE, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                in.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
                if (out != null) {
                    out.setVisibility(View.GONE);
                }
            }
        });
        final TranslateAnimation finalAnimation = animation;
        in.post(new Runnable() {
            @Override
            public void run() {
                in.startAnimation(finalAnimation);
            }
        });
    }


    /**
     * Returns an unstarted fade from 1 to 0 with accelerating timing. Unlike fadeOut it changes no
     * visibility, so the caller decides the view's final state.
     */
    public static Animation getFadeOut(int duration) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Mirror of getFadeOut: a fade from 0 to 1 with decelerating timing, not started and with no
     * listener.
     */
    public static Animation getFadeIn(int duration) {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }
}
