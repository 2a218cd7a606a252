package com.garrotor.stubs;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.sideline.R;
import com.garrotor.droid.sideline.ads.VerveAdUtils;
import com.garrotor.droid.sideline.managers.ContentApiManager;
import com.garrotor.droid.sideline.v2.NavigationActivity;
import com.garrotor.droid.sideline.v2.NotificationRoutingActivity;
import com.garrotor.droid.sideline.v2.VerveApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start command (README): with the stand-in server running, launches the launcher
 * activity under Robolectric as a user's tap on the app icon does, its screens stacked as Android
 * stacks them (Screens.Task), shows the splash ad in front until it closes, follows the app to the
 * main screen and prints what each screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            VerveApplication.getInstance().getConfiguration().getProperties()
                    .setProperty(ContentApiManager.BASE_URL_SETTING, server.base() + "/capi");
            VerveApplication.getInstance().getConfiguration().getProperties()
                    .setProperty(VerveAdUtils.AD_BASE_URL_SETTING, server.base() + "/ad");

            Screens.Task task = new Screens.Task(NotificationRoutingActivity.class);
            Activity splash = task.shown.get(0);
            print("Splash screen (" + splash.getClass().getSimpleName() + ")", "splash image: "
                    + (splash.findViewById(R.id.splashView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

            Matcher ad = Pattern.compile("<img[^>]*src=\"([^\"]*)\"").matcher(Screens.splashAd(task));
            print("Splash ad (AdActivity, in front until it closes)", "image: " + (ad.find() ? ad.group(1) : "none"));
            task.waitFor("the main screen", () -> task.front() instanceof NavigationActivity);
            final NavigationActivity main = (NavigationActivity) task.front();
            task.waitFor("the stories", () -> {
                RecyclerView stories = (RecyclerView) main.findViewById(R.id.recyclerViewNews);
                return stories != null && stories.getChildCount() > 0;
            });
            task.waitFor("the breaking news", () -> main.getVisibleBreakingNewsBarDisplayBlock() != null);
            print("Main screen (" + main.getClass().getSimpleName() + ")",
                    "title: " + Screens.texts(main.findViewById(R.id.textLeft)),
                    "live button: " + (((View) main.findViewById(R.id.liveStreamButton).getParent()).getVisibility() == View.VISIBLE ? "shown" : "hidden"),
                    "breaking news: " + Screens.texts(main.findViewById(R.id.recyclerViewBreakingNews)),
                    "stories: " + Screens.texts(main.findViewById(R.id.recyclerViewNews)));

            main.findViewById(R.id.hamburger_button_menu).performClick();
            final ListView menu = (ListView) main.findViewById(R.id.side_menu_list);
            task.waitFor("the menu", () -> menu.getChildCount() > 0);
            StringBuilder sections = new StringBuilder();
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                sections.append(i > 0 ? ", " : "").append(((DisplayBlock) menu.getAdapter().getItem(i)).getName());
            }
            print("Side menu", "sections: [" + sections + "]");
            print("Screens in the order they came to the front", task.toString());
        } finally {
            server.stop();
        }
    }

    private static void print(String screen, String... lines) {
        System.out.println("== " + screen);
        for (String line : lines) {
            System.out.println("   " + line);
        }
    }
}
