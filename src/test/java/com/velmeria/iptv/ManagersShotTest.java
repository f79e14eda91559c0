package com.velmeria.iptv;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagersShotTest {
    MainActivity a;

    void shot(String name) throws Exception {
        for (int i = 0; i < 30; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(10); }
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/mgr/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    Fragment f(String tag) { TestApp.idle(); return a.getFragmentManager().findFragmentByTag(tag); }

    void run(String p) throws Exception {
        long id = TestApp.playlist("Home list", true, "Первый канал", "http://h/1", "BBC One (HD)", "http://h/2", "Sport 1", "http://h/3");
        TestApp.playlist("Second", false, "c", "http://h/c");
        TestApp.sql("INSERT INTO group_manager (name,namelow,date) VALUES ('News','news',0)");
        TestApp.sql("INSERT INTO udp_manager (name,port,date,active) VALUES ('192.168.1.1','4022',0,1)");
        TestApp.sql("UPDATE playlist_channels SET favorite = 1");
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        new File(Environment.getExternalStorageDirectory(), "tv.m3u").createNewFile();
        a = TestApp.startMain().get();
        a.menu_setting(null); shot(p + "0settings");
        a.setting_playlist(null); shot(p + "1plm");
        f("plm").getView().findViewById(R.id.addButton).performClick(); shot(p + "2plmadd");
        f("plmadd").getView().findViewById(R.id.browse).performClick(); shot(p + "3picker");
        f("plmdlg").getView().findViewById(R.id.cancelButton).performClick(); TestApp.idle();
        f("plmadd").getView().findViewById(R.id.cancel).performClick(); TestApp.idle();
        android.widget.ListView l = (android.widget.ListView) f("plm").getView().findViewById(R.id.list);
        l.performItemClick(l.getChildAt(0), 0, 0); shot(p + "4plshow");
        f("plshow").getView().findViewById(R.id.chadd).performClick(); shot(p + "5chadd");
        f("chadd").getView().findViewById(R.id.cancel).performClick();
        f("plshow").getView().findViewById(R.id.cancel).performClick(); TestApp.idle();
        a.menu_setting(null); a.setting_group(null); shot(p + "6grm");
        f("grm").getView().findViewById(R.id.foot_close).performClick(); TestApp.idle();
        a.menu_setting(null); a.setting_favorite(null); shot(p + "7fvm");
        f("fvm").getView().findViewById(R.id.foot_close).performClick(); TestApp.idle();
        a.menu_setting(null); a.setting_udp(null); shot(p + "8urm");
        f("urm").getView().findViewById(R.id.addButton).performClick(); shot(p + "9umradd");
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land")
    public void tv() throws Exception { run("tv"); }

    @Test
    public void phone() throws Exception { run("ph"); }
}
