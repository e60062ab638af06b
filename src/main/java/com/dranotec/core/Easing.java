package com.dranotec.core;

/**
 * Easing curves for tweens; CONSTANT is linear.
 */
public enum Easing {
    CONSTANT,
    EASEIN,
    EASEOUT,
    HERMITE,
    EXPOIN,
    EXPOOUT,
    EXPOINOUT,
    ELASTICOUT;

    /**
     * Maps the fraction of the tween's time that has passed (0..1) to the fraction of the way
     * covered; 0 gives 0 and 1 gives 1 for every curve.
     */
    public float apply(float t) {
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        switch (this) {
            case EASEIN:
                return t * t;
            case EASEOUT:
                return t * (2 - t);
            case HERMITE:
                return t * t * (3 - 2 * t);
            case EXPOIN:
                return (float)Math.pow(2, 10 * (t - 1));
            case EXPOOUT:
                return 1 - (float)Math.pow(2, -10 * t);
            case EXPOINOUT:
                if (t < 0.5f) return 0.5f * (float)Math.pow(2, 20 * t - 10);
                return 1 - 0.5f * (float)Math.pow(2, -20 * t + 10);
            case ELASTICOUT:
                return (float)(Math.pow(2, -10 * t) * Math.sin((t - 0.075) * (2 * Math.PI) / 0.3) + 1);
            default:
                return t;
        }
    }
}
