package com.brinovia.feasyhome.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.brinovia.feasyhome.base.BaseDialog;
import com.brinovia.feasyhome.ui.dialog.WaitDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

/**
 * Base of the Kotlin screens. onCreate inflates {@link #getLayoutId()}, listens to the TitleBar
 * found in that layout, applies {@link #createStatusBarConfig()}, then runs {@link #initActivity()},
 * which calls {@link #initView()} and {@link #initData()}.
 */
public abstract class AppActivity extends AppCompatActivity
        implements OnTitleBarListener, View.OnClickListener {

    /**
     * Bound to the main looper, so posted actions run on the UI thread. onDestroy empties it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TitleBar mTitleBar;
    private BaseDialog mWaitDialog;

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Must come after setContentView, or the tree is still empty. The search starts at the
        // content root, so a TitleBar nested anywhere in the layout is found.
        mTitleBar = findTitleBar(findViewById(android.R.id.content));
        ImmersionBar statusBar = createStatusBarConfig();
        if (mTitleBar != null) {
            mTitleBar.setOnTitleBarListener(this);
            statusBar.titleBar(mTitleBar);
        }
        // init() applies everything set on the builder so far, so the TitleBar has to be given to
        // it before this call.
        statusBar.init();
        // Runs last, so initView already sees the TitleBar listener and the status bar in place.
        initActivity();
    }

    protected void initActivity() {
        initView();
        initData();
    }

    /**
     * Status bar settings, applied in onCreate: transparent bar with dark icons; the TitleBar is
     * moved below it.
     */
    protected ImmersionBar createStatusBarConfig() {
        return ImmersionBar.with(this).statusBarDarkFont(true);
    }

    /** The first TitleBar in the view tree, depth first, or null. */
    static TitleBar findTitleBar(View view) {
        if (view instanceof TitleBar) {
            return (TitleBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first: a TitleBar inside an earlier child wins over one in a later sibling,
            // even when it lies deeper.
            for (int i = 0; i < group.getChildCount(); i++) {
                TitleBar titleBar = findTitleBar(group.getChildAt(i));
                if (titleBar != null) {
                    return titleBar;
                }
            }
        }
        return null;
    }

    /** Also shows the title on the TitleBar; {@code setTitle(int)} and Kotlin's {@code title = } come here. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Null before onCreate has searched, or when the layout has no TitleBar. Then only the
        // window title changes.
        if (mTitleBar != null) {
            mTitleBar.setTitle(title);
        }
    }

    /**
     * Needs a TitleBar in the layout; without one this throws a NullPointerException, as does
     * setLeftIcon.
     */
    public void setLeftTitle(CharSequence text) {
        mTitleBar.setLeftTitle(text);
    }

    public void setLeftIcon(int id) {
        mTitleBar.setLeftIcon(id);
    }

    /** The left part of the TitleBar closes the screen. */
    @Override
    public void onLeftClick(View view) {
        finish();
    }

    @Override
    public void onTitleClick(View view) {}

    @Override
    public void onRightClick(View view) {}

    /** Clicks on the views given to {@link #setOnClickListener(int...)}; does nothing here. */
    @Override
    public void onClick(View view) {}

    /** Sends clicks on the views with these ids to {@link #onClick(View)}. */
    public void setOnClickListener(@IdRes int... ids) {
        for (int id : ids) {
            // Each id must exist in the current layout; findViewById returns null otherwise, and
            // this throws.
            findViewById(id).setOnClickListener(this);
        }
    }

    public Context getContext() {
        return this;
    }

    /** A boolean extra of the starting intent. */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getIntent().getBooleanExtra(key, defaultValue);
    }

    /** Runs the action on the main thread after the delay, unless the screen is destroyed first. */
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Returns false when the action could not be queued.
        return mHandler.postDelayed(runnable, delayMillis);
    }

    /** Shows the text briefly; null (an error without a message) shows nothing. */
    public void toast(CharSequence text) {
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void toast(@StringRes int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    /** Shows the wait dialog, unless it is showing already. */
    public void showDialog() {
        if (mWaitDialog == null) {
            // Created on first use and reused by later calls.
            mWaitDialog = new WaitDialog.Builder(this).create();
        }
        if (!mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
    }

    public void hideDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending posts are dropped first, so none runs on a destroyed screen. The dialog is
        // closed before super, so its window does not outlive the activity.
        mHandler.removeCallbacksAndMessages(null);
        hideDialog();
        super.onDestroy();
    }
}
