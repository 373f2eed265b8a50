/*
 * Base class for titled fragments that refresh on a swipe and react when they are shown or hidden.
 */
package com.cc.dsmmNew.base;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Subclasses must also provide onRefresh, because this class declares
 * SwipeRefreshLayout.OnRefreshListener but does not implement it.
 */
public abstract class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public abstract void initViews();

    // true when the fragment is hidden, false when it is shown again
    public abstract void onLoadingChanged(boolean hidden);

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Passes every hide or show change to the subclass after the framework has handled it.
        this.onLoadingChanged(hidden);
    }
}
