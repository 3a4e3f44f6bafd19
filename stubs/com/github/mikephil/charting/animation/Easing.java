// Stand-in for MPAndroidChart's Easing (the real library is not served here): the easing curve the app asks
// for in Chart.animateY.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad;

        /** The part of the animation done at the time fraction t (0..1). */
        public float ease(float t) {
            return t < 0.5f ? 2f * t * t : 1f - (-2f * t + 2f) * (-2f * t + 2f) / 2f;
        }
    }
}
