/*
 * One Robolectric test hosts WDTRadarFragment in a plain FragmentActivity with the radar base
 * layer and the legend off, and checks that the legend is hidden and holds the radar legend
 * drawable. It then opens WDTRadarSettingsActivity from the settings button, picks the satellite
 * layer and turns the legend on. After the settings screen is destroyed, a pause and resume of the
 * host must show the legend with the clouds drawable, so the fragment is expected to reread the
 * settings on resume.
 */
package com.garrotor.droid.sideline.v2.wdt;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.managers.SettingsManager;
import com.garrotor.droid.sideline.v2.wdt.activities.WDTRadarSettingsActivity;
import com.garrotor.droid.sideline.v2.wdt.fragments.WDTRadarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the radar opens with its settings applied; the settings screen changes them. */
@RunWith(RobolectricTestRunner.class)
public class WDTRadarTest {

    @Test
    public void theRadarAppliesItsSettings() throws Exception {
        // Rebinds the settings singletons to this test's application before any setting is
        // written.
        WdtTestSupport.resetSettings();
        SettingsManager.getInstance().setWDTMapBaseLayer(WDTRadarFragment.BASE_LAYER_RADAR);
        SettingsManager.getInstance().setWDTLegendEnabled(false);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow adds the fragment at once, and the looper idle then runs the work its views
        // post.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WDTRadarFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // This same legend view is checked after the resume, so the fragment must update it in
        // place rather than inflate a new one.
        ImageView legend = (ImageView) host.get().findViewById(R.id.imageViewBaseLegend);
        assertEquals(View.GONE, legend.getVisibility());
        assertEquals(R.drawable.map_legend_radar, shadowOf(legend.getDrawable()).getCreatedFromResId());

        host.get().findViewById(R.id.buttonSettings).performClick();
        ActivityController<WDTRadarSettingsActivity> settings = Robolectric.buildActivity(WDTRadarSettingsActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup();
        ((RadioButton) settings.get().findViewById(R.id.wdt_settings_layer_satellite)).setChecked(true);
        ((CheckBox) settings.get().findViewById(R.id.wdt_settings_legend)).setChecked(true);
        // The settings screen is fully destroyed before the host resumes, the order in which the
        // test expects the choices to be stored.
        settings.pause().stop().destroy();
        host.pause().resume();

        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals(R.drawable.map_legend_clouds, shadowOf(legend.getDrawable()).getCreatedFromResId());
    }
}
