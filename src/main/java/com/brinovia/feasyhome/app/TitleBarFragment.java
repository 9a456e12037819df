package com.brinovia.feasyhome.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.brinovia.feasyhome.base.BaseFragment;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

/**
 * Base of the Kotlin tab fragments of an {@link AppActivity}: inflates {@link #getLayoutId()},
 * listens to the TitleBar found in it, then calls {@link #initView()} and {@link #initData()} once
 * the view exists.
 */
public abstract class TitleBarFragment<A extends AppActivity> extends BaseFragment
        implements OnTitleBarListener, View.OnClickListener {

    /**
     * Bound to the main looper; onDestroy empties it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TitleBar mTitleBar;

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // false leaves attaching to the fragment manager; attaching here as well would give the
        // view two parents.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search covers only this fragment's view, so the activity's TitleBar is not taken.
        mTitleBar = AppActivity.findTitleBar(view);
        if (mTitleBar != null) {
            mTitleBar.setOnTitleBarListener(this);
        }
        // Runs on every onViewCreated, so initView and initData run again whenever the view is
        // recreated.
        initView();
        initData();
    }

    /**
     * With the fragment's own status bar enabled, each resume makes the status bar transparent with
     * dark icons and moves the TitleBar below it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isStatusBarEnabled()) {
            // Applied on every resume, so it replaces status bar settings another screen made
            // while this one was hidden.
            ImmersionBar statusBar = ImmersionBar.with(this).statusBarDarkFont(true);
            if (mTitleBar != null) {
                statusBar.titleBar(mTitleBar);
            }
            statusBar.init();
        }
    }

    /** Whether this fragment sets the status bar itself; false leaves it to the activity. */
    protected boolean isStatusBarEnabled() {
        return false;
    }

    @SuppressWarnings("unchecked")
    protected A getAttachActivity() {
        // Unchecked cast: an activity of another type fails with a ClassCastException at the
        // caller. requireActivity throws IllegalStateException when the fragment is detached.
        return (A) requireActivity();
    }

    public <V extends View> V findViewById(@IdRes int id) {
        // Throws IllegalStateException before onCreateView returns a view or after the view is
        // destroyed.
        return requireView().findViewById(id);
    }

    public void setTitle(CharSequence title) {
        // Needs a TitleBar in this fragment's layout; otherwise this throws a
        // NullPointerException.
        mTitleBar.setTitle(title);
    }

    @Override
    public void onLeftClick(View view) {}

    @Override
    public void onTitleClick(View view) {}

    @Override
    public void onRightClick(View view) {}

    /** Clicks on views that were given this fragment as their listener; does nothing here. */
    @Override
    public void onClick(View view) {}

    /** Runs the action on the main thread after the delay, unless the fragment is destroyed first. */
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return mHandler.postDelayed(runnable, delayMillis);
    }

    /** Shows the text briefly; null (an error without a message) shows nothing. */
    public void toast(CharSequence text) {
        if (text != null) {
            // requireContext throws when the fragment is detached, for example for a toast from a
            // late callback.
            Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public void toast(@StringRes int id) {
        Toast.makeText(requireContext(), id, Toast.LENGTH_SHORT).show();
    }

    /** Shows the activity's wait dialog. */
    public void showDialog() {
        // The activity holds a single wait dialog, so a fragment's hideDialog also closes one the
        // activity opened.
        getAttachActivity().showDialog();
    }

    public void hideDialog() {
        getAttachActivity().hideDialog();
    }

    @Override
    public void onDestroy() {
        // Pending posts are dropped so none runs after the fragment is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
