/*
 * Checks how AppListTask edits the static AppListManager.cachedApps list for one package and
 * action code, how two tasks compare, and how codes map to action names. Each test starts from an
 * empty list, seeds it through entry where needed, runs tasks with execute and reads the list
 * straight after.
 */
package com.gartalin.airshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListRulesTest {
    Context context = RuntimeEnvironment.getApplication();
    static final String PKG = "com.gartalin.airshow";

    @Before
    public void emptyList() {
        // The list is static, so without this reset entries left by an earlier test would change
        // every size asserted below.
        AppListManager.cachedApps = new ArrayList<>();
    }

    /**
     * Builds a cache entry by hand, so a test can seed classes the package manager does not know.
     */
    static AppEntry entry(String pkg, String cls) {
        AppEntry e = new AppEntry();
        e.packageName = pkg;
        e.className = cls;
        e.componentName = new ComponentName(pkg, cls);
        return e;
    }

    @Test
    public void addingAPackageTwiceListsItsActivitiesOnce() {
        // Code 1 twice on the same package still leaves one entry, so the package's activities are
        // replaced rather than appended.
        new AppListTask(context, PKG, 1).execute();
        new AppListTask(context, PKG, 1).execute();
        assertEquals(1, AppListManager.cachedApps.size());
        assertEquals(AirShowActivity.class.getName(), AppListManager.cachedApps.get(0).className);
        assertEquals("Air Show", AppListManager.cachedApps.get(0).label);
    }

    @Test
    public void refreshDropsStaleEntriesOfThePackageOnly() {
        // A class PKG no longer has, next to another package's entry that code 2 for PKG must
        // leave alone.
        AppListManager.cachedApps.add(entry(PKG, "com.gartalin.airshow.Gone"));
        AppListManager.cachedApps.add(entry("org.other", "org.other.Main"));
        new AppListTask(context, PKG, 2).execute();
        assertEquals(2, AppListManager.cachedApps.size());
        // The untouched entry keeps index 0 and the refreshed one follows it.
        assertEquals("org.other.Main", AppListManager.cachedApps.get(0).className);
        assertEquals(AirShowActivity.class.getName(), AppListManager.cachedApps.get(1).className);

        // A package without launcher activities loses every entry.
        AppListManager.cachedApps.add(entry("org.gone", "org.gone.Main"));
        new AppListTask(context, "org.gone", 2).execute();
        assertEquals(2, AppListManager.cachedApps.size());
    }

    @Test
    public void removeNeedsAPackageName() {
        AppListManager.cachedApps.add(entry(PKG, "a.A"));
        AppListManager.cachedApps.add(entry(PKG, "a.B"));
        // With a null package, code 3 removes nothing; with PKG it removes both seeded entries.
        new AppListTask(context, null, 3).execute();
        assertEquals(2, AppListManager.cachedApps.size());
        new AppListTask(context, PKG, 3).execute();
        assertTrue(AppListManager.cachedApps.isEmpty());
    }

    @Test
    public void tasksMatchOnlyByANamedPackage() {
        assertTrue(new AppListTask(context, PKG, 1).matches(new AppListTask(context, PKG, 3)));
        // Tasks with null packages never match, even with equal codes; tasks with the same named
        // package match whatever their codes.
        assertFalse(new AppListTask(context, null, 0).matches(new AppListTask(context, null, 0)));
        assertFalse(new AppListTask(context, PKG, 1).matches(new AppListTask(context, "org.other", 1)));
    }

    @Test
    public void actionNamesFollowTheirCodes() {
        // The index is the action code: 0, 1 and 4 all give "AppAdd", and 6 gives "".
        String[] names = { "AppAdd", "AppAdd", "AppUpdate", "AppRemove", "AppAdd", "AppRemoveAll", "" };
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], AppListManager.actionName(i));
        }
    }
}
