package com.solreren.nu1.barakataala;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, with {@link Device} as the system, and prints the rows that
 * its main screen shows. Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Device device = new Device();
        Audio616316 screen = Robolectric.buildActivity(Audio616316.class).setup().get();
        device.settle();
        ListAdapter rows = screen.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            System.out.println(rows.getItem(i));
        }
    }
}
