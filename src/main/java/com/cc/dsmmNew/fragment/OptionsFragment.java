/*
 * Builds the settings screen in code, fills its widgets from AppConfig and writes them back when
 * Save is tapped. getInstance returns one shared fragment. Four settings go through AppConfig's
 * fields and savePreferences. The copy-assets flag has no field there, so it is read and written
 * directly in the preferences under keyNames[4]. The screen reloads the values whenever it is
 * shown again or refreshed, so changes made elsewhere appear.
 */
package com.cc.dsmmNew.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cc.dsmmNew.base.BaseFragment;
import com.cc.dsmmNew.config.AppConfig;

/**
 * Shows the settings kept in AppConfig and saves them
 */
public class OptionsFragment extends BaseFragment {
    private static OptionsFragment instance = null;

    /**
     * Creates the instance on first use; later calls return the same one, with its title already
     * set.
     */
    public static OptionsFragment getInstance() {
        if (instance == null) {
            instance = new OptionsFragment();
        }

        return instance;
    }

    private LinearLayout rootView;
    private EditText searchPathEdit;
    private CheckBox scanAtStartBox;
    private CheckBox openGameBox;
    private CheckBox pathOptionBox;
    private CheckBox copyAssetsBox;
    private Button saveButton;

    /**
     * Package-private, so code outside this package has to use getInstance.
     */
    OptionsFragment()
    {
        setTitle("Options");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A new root is made on each onCreateView, and initViews adds the widgets to it, so the
        // root must exist before initViews runs.
        rootView = new LinearLayout(this.getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);

        this.initViews();

        return rootView;
    }

    @Override
    public void initViews()
    {
        TextView searchPathLabel = new TextView(this.getActivity());
        searchPathLabel.setText("Mods search path");
        this.searchPathEdit = new EditText(this.getActivity());
        this.scanAtStartBox = new CheckBox(this.getActivity());
        this.scanAtStartBox.setText("Scan for mods at start-up");
        this.openGameBox = new CheckBox(this.getActivity());
        this.openGameBox.setText("Open the game after a restore");
        this.pathOptionBox = new CheckBox(this.getActivity());
        this.pathOptionBox.setText("Search path option");
        this.copyAssetsBox = new CheckBox(this.getActivity());
        this.copyAssetsBox.setText("Copy the bundled files at every start");
        this.saveButton = new Button(this.getActivity());
        this.saveButton.setText("Save");

        rootView.addView(searchPathLabel);
        rootView.addView(this.searchPathEdit);
        rootView.addView(this.scanAtStartBox);
        rootView.addView(this.openGameBox);
        rootView.addView(this.pathOptionBox);
        rootView.addView(this.copyAssetsBox);
        rootView.addView(this.saveButton);

        this.saveButton.setOnClickListener(new SaveClickListener());

        // Fills the new widgets right away so the screen never shows blank defaults.
        this.showSettings();
    }

    @Override
    public void onLoadingChanged(boolean hidden)
    {
        // the search path and its option can be changed elsewhere while this screen is hidden
        if (!hidden)
        {
            this.showSettings();
        }
    }

    @Override
    public void onRefresh()
    {
        this.showSettings();
    }

    private void showSettings()
    {
        this.searchPathEdit.setText(AppConfig.modsSearchPath);
        this.scanAtStartBox.setChecked(AppConfig.scanAtStart);
        this.openGameBox.setChecked(AppConfig.openGameAfterRestore);
        this.pathOptionBox.setChecked(AppConfig.optionEnabled);
        // Read straight from the preferences with false as the default, matching what
        // SaveClickListener writes.
        this.copyAssetsBox.setChecked(AppConfig.getPreferences(this.getActivity()).getBoolean(AppConfig.keyNames[4], false));
    }

    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View clickedView) {
            // The fields are updated first so that savePreferences writes the new values.
            AppConfig.modsSearchPath = searchPathEdit.getText().toString();
            AppConfig.scanAtStart = scanAtStartBox.isChecked();
            AppConfig.openGameAfterRestore = openGameBox.isChecked();
            AppConfig.optionEnabled = pathOptionBox.isChecked();
            AppConfig.savePreferences(getActivity());
            // Written separately because savePreferences covers only keyNames[0] to [3]. commit
            // finishes the write before the toast appears.
            AppConfig.getPreferences(getActivity()).edit().putBoolean(AppConfig.keyNames[4], copyAssetsBox.isChecked()).commit();

            Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
        }
    }
}
