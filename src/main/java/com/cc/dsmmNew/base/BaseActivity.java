/*
 * Base class for activities that split their setup into four hooks, which onCreate calls in a
 * fixed order. The most recently created activity is kept in a static field.
 */
package com.cc.dsmmNew.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    public static BaseActivity acContext;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Always holds the latest activity to run onCreate; nothing here clears it.
        acContext = this;
        // The content view comes first so initViews can find its views, and data is loaded before
        // listeners are attached.
        this.initContentView();
        this.initViews();
        this.initData();
        this.initListeners();
    }

    public abstract void initContentView();

    public abstract void initViews();

    public abstract void initData();

    public abstract void initListeners();
}
