/*
 * Builds the radar settings screen. Each control is first set from SettingsManager and only then
 * given a listener that writes every change straight back, so nothing is saved by the initial
 * setup of the radio group, seek bar or checkboxes. There is no save step and no activity result.
 * The spinner is the exception: it reports its selection once laid out, so its shown group is
 * written back even if the user never touches it.
 */
package com.garrotor.droid.sideline.v2.wdt.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.VerveFragmentActivity;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTRadarFragment;

import java.util.Arrays;
import java.util.List;

/**
 * The radar's settings: base layer, overlay, overlay transparency, legend and map type, each saved
 * as it is changed; the radar applies them when it resumes.
 */
public class WDTRadarSettingsActivity extends VerveFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, WDTRadarSettingsActivity.class);
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.wdt_radar_settings_activity);
        final SettingsManager settings = SettingsManager.getInstance();

        RadioGroup baseLayer = (RadioGroup) findViewById(R.id.wdt_settings_base_layer);
        // Any saved value other than the radar constant, null included, shows the satellite button
        // as checked.
        baseLayer.check(WDTRadarFragment.BASE_LAYER_RADAR.equals(settings.getWDTMapBaseLayer())
                ? R.id.wdt_settings_layer_radar : R.id.wdt_settings_layer_satellite);
        baseLayer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the radar button is saved as the satellite layer.
                settings.setWDTMapBaseLayer(checkedId == R.id.wdt_settings_layer_radar
                        ? WDTRadarFragment.BASE_LAYER_RADAR : WDTRadarFragment.BASE_LAYER_SATELLITE);
            }
        });

        // The array's strings are the saved values themselves, and spinner positions index into
        // this list. The spinner's entries must therefore keep the same order as this array.
        final List<String> groups = Arrays.asList(getResources().getStringArray(R.array.wdt_overlay_groups));
        Spinner overlay = (Spinner) findViewById(R.id.wdt_settings_overlay);
        // indexOf gives -1 for an unknown or null saved group, and this is clamped to 0. The first
        // group is then shown and, through the selection callback, saved.
        overlay.setSelection(Math.max(0, groups.indexOf(settings.getWDTMapOverlay())));
        overlay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                settings.setWDTMapOverlay(groups.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SeekBar transparency = (SeekBar) findViewById(R.id.wdt_settings_transparency);
        // The SeekBar clamps the value to its own range, so an out-of-range saved value shows at
        // the nearest end.
        transparency.setProgress(settings.getWDTOverlayTransparency());
        transparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so each intermediate step of a drag and any programmatic
                // change is saved at once.
                settings.setWDTOverlayTransparency(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        CheckBox legend = (CheckBox) findViewById(R.id.wdt_settings_legend);
        legend.setChecked(settings.isWDTLegendEnabled());
        legend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The checked state is stored as it is, so the box and the saved flag stay in
                // step.
                settings.setWDTLegendEnabled(checked);
            }
        });

        CheckBox satellite = (CheckBox) findViewById(R.id.wdt_settings_map_satellite);
        satellite.setChecked(settings.isWDTRMapTypeGPS());
        satellite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The checked state is stored directly through this setter, and on the next create
                // the box is checked from its getter.
                settings.setWDTRMapTypeGPS(checked);
            }
        });
    }
}
