// Stand-in for com.sinarostami.introtour.TourSequence, from a first-run tour library that no registry serves.
// Shows its targets one after another with IntroTour. A tap on the current target reports onStep and moves on;
// after the last one onFinished. When cancelable, a tap elsewhere ends the tour with onCanceled.
package com.sinarostami.introtour;

import android.app.Activity;

public class TourSequence {

    public interface Listener {
        void onFinished();

        void onCanceled(TourTarget target);

        void onStep(TourTarget target, boolean targetClicked);
    }

    private final Activity activity;
    private boolean cancelable;
    private TourTarget[] targets = {};
    private Listener listener;

    public TourSequence(Activity activity) {
        this.activity = activity;
    }

    public TourSequence setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TourSequence setTargets(TourTarget... targets) {
        this.targets = targets;
        return this;
    }

    public TourSequence setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        show(0);
    }

    private void show(int index) {
        if (index == targets.length) {
            listener.onFinished();
            return;
        }
        TourTarget target = targets[index];
        IntroTour.show(activity, target, cancelable, targetClicked -> {
            if (targetClicked) {
                listener.onStep(target, true);
                show(index + 1);
            } else {
                listener.onCanceled(target);
            }
        });
    }
}
