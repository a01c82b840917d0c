/*
 * Android view helpers: a looping blink, a looping rotation, a recursive walk that hands each
 * ImageView under a view to a visitor, a readable resource name for a view's id, and an animated
 * reveal of a layout.
 */
package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.telnelix.mobiqos.R;

public class ViewUtils {

    public static void startBlinkAnimation(View view) {
        // Fades from opaque to transparent over 500 ms, and REVERSE fades it back, so one full
        // blink takes 1000 ms and repeats until the animation is cleared.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }

    public static void forEachImage(View view, ViewVisitor visitor) {
        try {
            // Depth-first, with children in index order. Each recursive call has its own catch, so
            // a visitor that throws for one image skips only that image, and the walk goes on with
            // its siblings.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    forEachImage(child, visitor);
                }
            } else if (view instanceof ImageView) {
                visitor.visit(view);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getViewName(View v) {
        // Returning "no-id" avoids getResourceEntryName throwing for a view
        // without an id.
        if (v.getId() == View.NO_ID) return "no-id";
        return v.getResources().getResourceEntryName(v.getId());
    }

    public static void startRotateAnimation(View mSpinner) {
        // Shows the view, then spins it with the rotate_right animation repeated without end.
        mSpinner.setVisibility(View.VISIBLE);
        final Animation animSlide = AnimationUtils.loadAnimation(mSpinner.getContext(), R.anim.rotate_right);
        animSlide.setRepeatCount(Animation.INFINITE);
        mSpinner.startAnimation(animSlide);
    }

    public interface ViewVisitor {
        void visit(View v);
    }

    public static void animateTransition(View vRootLayout, int duration) {
        Transition transition = new AutoTransition();
        transition.setDuration(duration);
        transition.addTarget(vRootLayout);

        // beginDelayedTransition records the current state, so it must run before the visibility
        // change on the next line, which is the change that gets animated; only vRootLayout is
        // targeted, so other views change without animation.
        TransitionManager.beginDelayedTransition((ViewGroup) vRootLayout.getRootView(), transition);
        vRootLayout.setVisibility(View.VISIBLE);
    }
}
