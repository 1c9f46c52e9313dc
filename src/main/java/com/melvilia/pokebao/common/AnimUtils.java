package com.melvilia.pokebao.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * 视图的缩放和淡入动画
 */
public class AnimUtils {

    public interface AnimationCallback {
        void onAnimationEnd();

        void onAnimationCancel();
    }

    public static void scaleIn(View view, int durationMs, int startDelayMs) {
        view.setScaleX(0);
        view.setScaleY(0);
        view.animate().scaleX(1).scaleY(1).setDuration(durationMs).setStartDelay(startDelayMs).setListener(null);
    }

    public static void fadeIn(View view, int durationMs, int startDelayMs, final AnimationCallback callback) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(durationMs).setStartDelay(startDelayMs)
                .setListener(callback == null ? null : new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        callback.onAnimationEnd();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        callback.onAnimationCancel();
                    }
                });
    }
}
