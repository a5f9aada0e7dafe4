package net.obveno.android.melterel;

import android.view.View;

import net.obveno.android.tools.Animations;

/**
 * Slides the map's information panel in from the top and out again.
 */
public class PanelAnimation {

    /**
     * Shows the panel at once, so the slide-in is drawn.
     */
    public static void slideDown(View panel) {
        // Made visible before the animation starts; a GONE panel would not draw the slide.
        panel.setVisibility(View.VISIBLE);
        Animations.slideInFromTop(panel);
    }

    /**
     * The panel is hidden (GONE) once it has slid out.
     */
    public static void slideUp(View panel) {
        Animations.slideOutToTop(panel);
    }
}
