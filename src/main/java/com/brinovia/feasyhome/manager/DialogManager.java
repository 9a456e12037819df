package com.brinovia.feasyhome.manager;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.brinovia.feasyhome.base.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the dialogs of one screen (a lifecycle owner) one after the other. The owner's queue is
 * dropped when the owner is destroyed.
 */
public final class DialogManager implements LifecycleEventObserver {

    /**
     * Entries leave only on ON_DESTROY. Map access is not synchronized, so call from the main
     * thread.
     */
    private static final Map<LifecycleOwner, DialogManager> MANAGERS = new HashMap<>();

    private final List<BaseDialog> mDialogs = new ArrayList<>();

    public static DialogManager getInstance(LifecycleOwner owner) {
        DialogManager manager = MANAGERS.get(owner);
        if (manager == null) {
            manager = new DialogManager();
            MANAGERS.put(owner, manager);
            owner.getLifecycle().addObserver(manager);
        }
        return manager;
    }

    /** Queues the dialog; it shows when the dialogs queued before it have closed. */
    public void addShow(BaseDialog dialog) {
        mDialogs.add(dialog);
        // The manager takes over the dialog's dismiss listener.
        dialog.setOnDismissListener(closed -> {
            mDialogs.remove(dialog);
            if (!mDialogs.isEmpty()) {
                mDialogs.get(0).show();
            }
        });
        // Only the first queued dialog shows now; each later one shows when the one before it is
        // dismissed.
        if (mDialogs.size() == 1) {
            dialog.show();
        }
    }

    /** Closes the queued dialog on screen and drops the rest of the queue. */
    public void clearShow() {
        for (BaseDialog dialog : mDialogs) {
            // Unhooked first, so each dismiss neither shows the next dialog nor changes the list
            // mid-loop.
            dialog.setOnDismissListener(null);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        mDialogs.clear();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            owner.getLifecycle().removeObserver(this);
            MANAGERS.remove(owner);
            clearShow();
        }
    }
}
