package com.velmeria.iptv;

import static com.velmeria.iptv.TestApp.idle;
import static com.velmeria.iptv.TestApp.idleUntil;
import static org.junit.Assert.*;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    private MainActivity a;

    @Before
    public void start() {
        a = TestApp.startMain().get();
    }

    private Fragment open(int button, String tag) {
        a.menu_setting(null);
        click(find(a.findViewById(R.id.settingview), a.getString(button)));
        idle();
        return a.getFragmentManager().findFragmentByTag(tag);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static void click(View v) {
        assertTrue("enabled " + v, v.isEnabled());
        v.performClick();
        idle();
    }

    static ListView list(Fragment f, int id) throws Exception {
        ListView l = (ListView) f.getView().findViewById(id);
        idleUntil(() -> l.getAdapter() != null && l.getChildCount() == l.getAdapter().getCount(), 5000);
        return l;
    }

    @Test
    public void playlistList() throws Exception {
        long one = TestApp.playlist("One", true, "b", "http://h/b", "a", "http://h/a");
        TestApp.playlist("Two", false, "c", "http://h/c");
        Fragment plm = open(R.string.setting_playlist, "plm");
        ListView l = list(plm, R.id.list);
        idleUntil(() -> l.getCount() == 2, 5000);
        ListView l2 = list(plm, R.id.list);
        System.out.println(((TextView) l2.getChildAt(0).findViewById(R.id.listNumber)).getText());
        System.out.println(((TextView) l2.getChildAt(0).findViewById(R.id.listTimestamp)).getText());
        System.out.println(a._player);
    }
}
