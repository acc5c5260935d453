// Library-only parts of app.ui.AnimatedValueListener (media3-ui DefaultTimeBar scrubber animator: onAnimationUpdate() default case),
// moved out of the build: the real media3-ui jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 68-73: onAnimationUpdate(), default case
         default: {
            s1.e_2 view = (s1.e_2) target;
            view.F = (Float) animator.getAnimatedValue();
            view.invalidate(view.a);
            break;
         }
