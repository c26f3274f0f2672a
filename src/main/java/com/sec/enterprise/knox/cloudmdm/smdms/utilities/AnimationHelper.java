/*
 * Static helpers that each build a ValueAnimator over named float values, apply them by hand to
 * one view's alpha or translation in an update listener, and start it after the given delay. The
 * animator has no target object, so the names given to PropertyValuesHolder only serve as keys for
 * getAnimatedValue and must match between holder and listener. Where a final state matters, an end
 * listener snaps the view to it. Three methods replace the default easing with a SineInOut90
 * interpolator, and no method returns its animator.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.utilities;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

public class AnimationHelper {
        
    /**
     * Fades the view in while sliding it 140 px from the right to its laid-out position with the
     * default easing; e.g. delay 100 and duration 800 end 900 ms after the call.
     */
    public static void animTitleFromRight(final View view, long delay, long duration) {
     
        // Starting offset in pixels; a positive translationX sits to the right of the laid-out
        // position.
        float start = 140.0f;
        
        PropertyValuesHolder trans = PropertyValuesHolder.ofFloat("trans", start, 0);
        
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.f, 1.f);
        
        ValueAnimator endAnimator = ValueAnimator.ofPropertyValuesHolder(alpha, trans);
                      
        // Both values are read from the same frame, so fade and slide stay in step; the Float cast
        // is needed because getAnimatedValue returns Object.
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha_current = (Float)animation.getAnimatedValue("alpha");
                float trans_current = (Float)animation.getAnimatedValue("trans");
                view.setAlpha(alpha_current);
                view.setTranslationX(trans_current);
            }            
        });
        
        endAnimator.addListener(new Animator.AnimatorListener() {            
            @Override
            public void onAnimationStart(Animator animation) {                
            }            
            @Override
            public void onAnimationRepeat(Animator animation) { 
            }                
            @Override
            public void onAnimationEnd(Animator animation) {
                // Forces the exact end state; Animator.cancel also ends with onAnimationEnd, so a
                // cancelled run still lands fully visible at offset 0.
                view.setAlpha(1);
                view.setTranslationX(0);
            }           
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
       
        endAnimator.setDuration(duration);
        endAnimator.setStartDelay(delay); 
        endAnimator.start();
    }
    
    /**
     * Fades the view from transparent to opaque on the SineInOut90 curve and leaves its position
     * alone.
     */
    public static void animCommonAlphaStart(final View view, long delay,
            long duration) {

        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0.f,
                1.f);

        ValueAnimator endAnimator = ValueAnimator.ofPropertyValuesHolder(alpha);

        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha_current = (Float) animation.getAnimatedValue("alpha");
                view.setAlpha(alpha_current);
            }
        });

        endAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins alpha at 1 once the run ends, including after a cancel, which also reaches
                // onAnimationEnd.
                view.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        SineInOut90 helper = new SineInOut90();

        endAnimator.setInterpolator(helper);

        endAnimator.setDuration(duration);
        endAnimator.setStartDelay(delay);
        endAnimator.start();
    }
    
    /**
     * Slides the view down by its own height, starting from translationY 0; e.g. a 200 px tall
     * view ends at translationY 200. It is not moved back afterwards, and its alpha is not
     * animated.
     */
    public static void animCommonToBottom(final View view, long delay,
            long duration) {

        // The height is read once, at call time; a view that has not been laid out reports 0 and
        // would not move.
        float end = view.getHeight();

        PropertyValuesHolder trans = PropertyValuesHolder.ofFloat("trans", 0.f,
                end);

        ValueAnimator endAnimator = ValueAnimator.ofPropertyValuesHolder(trans);        
        
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float trans_current = (Float) animation
                        .getAnimatedValue("trans");
                view.setTranslationY(trans_current);
            }
        });

        endAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Makes the view opaque as the slide begins, so a view faded out earlier is
                // visible while it moves.
                view.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        
        SineInOut90 helper = new SineInOut90();

        endAnimator.setInterpolator(helper);

        endAnimator.setDuration(duration);
        endAnimator.setStartDelay(delay);
        endAnimator.start();
    }
    
    /**
     * Slides in from one view height below by passing that height as the start offset; the same
     * layout caveat applies, so an unmeasured view gives 0.
     */
    public static void animCommonFromBottom(final View view, long delay,
            long duration) {

        float start = view.getHeight();

        animCommonFromBottom(view, delay, duration, start);
    }

    /**
     * Moves translationY from start to 0 with the default easing; e.g. start 60 makes the view
     * rise 60 px into place, and a negative start drops it in from above.
     */
    public static void animCommonFromBottom(final View view, long delay,
            long duration, float start) {

        PropertyValuesHolder trans = PropertyValuesHolder.ofFloat("trans",
                start, 0);

        ValueAnimator endAnimator = ValueAnimator.ofPropertyValuesHolder(trans);

        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float trans_current = (Float) animation.getAnimatedValue("trans");
                view.setTranslationY(trans_current);
            }
        });

        endAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Alpha is not animated here, so it jumps straight to 1 when the slide begins.
                view.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Settles the view exactly at its laid-out position, also after a cancel.
                view.setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        endAnimator.setDuration(duration);
        endAnimator.setStartDelay(delay);
        endAnimator.start();
    }
    
    /**
     * Fades the view out while sliding it left from its current translationX to -1000 px on the
     * SineInOut90 curve; e.g. a view at 30 travels 1030 px. Only alpha is pinned at the end, so
     * the view stays shifted left.
     */
    public static void animTitleToLeft(final View view, long delay, long duration) {
        
        // Starting from the current offset avoids a jump when an earlier animation left the view
        // displaced.
        float start = view.getTranslationX();
        
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1.f, 0.f);      
        PropertyValuesHolder trans = PropertyValuesHolder.ofFloat("trans", start, -1000);
        
        ValueAnimator endAnimator = ValueAnimator.ofPropertyValuesHolder(alpha, trans);
                      
        endAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha_current = (Float)animation.getAnimatedValue("alpha");
                float trans_current = (Float)animation.getAnimatedValue("trans");
                view.setAlpha(alpha_current);
                view.setTranslationX(trans_current);
                
            }            
        });
        
        endAnimator.addListener(new Animator.AnimatorListener() {            
            @Override
            public void onAnimationStart(Animator animation) {
            }            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }                
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setAlpha(0);
            }           
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        
        SineInOut90 helper = new SineInOut90();

        endAnimator.setInterpolator(helper);
        
        endAnimator.setDuration(duration);
        endAnimator.setStartDelay(delay); 
        endAnimator.start();
    }
}
