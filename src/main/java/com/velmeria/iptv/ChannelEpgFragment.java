/*
 * Shows a guide view (EpgShow) for the channels of the active playlist and switches the player
 * when a channel or program is tapped. onCreate opens a readable IptvDatabase, and onCreateView
 * then hands EpgShow that database, a channel cursor, the main activity's current channel id and
 * its _isActiveStarted flag. Both click callbacks store the tapped id in the main activity and in
 * the "channelid" setting, then play the URL that the database resolves. A program tap also
 * removes the fragment tagged "epg" and closes the drawer. onDestroy closes the database, releases
 * the view and calls setSearchEnabled(true), undoing the setSearchEnabled(false) from onCreate.
 */
package com.velmeria.iptv;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// Channel guide fragment, displays EPG timelines of current playlist
public class ChannelEpgFragment extends PlaylistManagerFragment implements EpgShow.EpgLoadListener, EpgShow.EpgClickListener {

    /**
     * Created in onCreate, which runs before onCreateView, so it is open by the time queryChannels
     * runs.
     */
    private IptvDatabase database = null;
    private EpgShow epgView;
    private TextView messageView;
    private ImageView logoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fpl_epg, container, false);
        epgView = (EpgShow) view.findViewById(R.id.epg_show);
        epgView.setEpgLoadListener(this);
        epgView.setEpgClickListener(this);
        // The channel cursor goes straight to EpgShow and no reference is kept here.
        epgView.setData(database, queryChannels(), getMainActivity()._channelId, getMainActivity()._isActiveStarted);
        logoView = (ImageView) view.findViewById(R.id.head_logo);
        messageView = (TextView) view.findViewById(R.id.head_header);
        logoView.setImageResource(R.drawable.icon_nav_epg);
        messageView.setText(R.string.main_drawer_channeltv_title);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verifySignature();
        setSearchEnabled(false);
        database = new IptvDatabase(getActivity());
        database.openReadable();
    }

    // Get list of channels for current playlist
    private Cursor queryChannels() {
        // The WHERE on plm.active turns the playlist join into a filter, so only channels of the
        // active playlist appear. The program_manager join does not depend on the channel, so each
        // row gets the _id of an active program_manager row as programid.
        String query = "SELECT ch._id,ch.logo,ch.name,ch.namelow,ch.url,ch.shift,plm.name as playlistname,prm._id as programid FROM playlist_channels ch LEFT JOIN program_manager prm ON prm.active = 1 LEFT JOIN playlist_manager plm ON ch.playlistid = plm._id WHERE plm.active = 1 AND ch.playlistid = plm._id ORDER BY ch.name ASC";
        return database.rawQuery(query);
    }

    // Set new channel to player when another channel is clicked
    @Override
    public void onChannelClick(int channelId, String channelUrl) {
        getMainActivity()._channelId = channelId;
        saveIntSetting("channelid", channelId);
        // The id is saved before play is called, so the stored setting matches the stream just
        // started.
        getMainActivity()._playerFragment.play(database.resolveUrl(channelUrl), true);
    }

    // If timeline program is clicked switch to stream player
    @Override
    public void onProgramClick(int channelId, String channelUrl) {
        getMainActivity()._channelId = channelId;
        saveIntSetting("channelid", channelId);
        getMainActivity()._playerFragment.play(database.resolveUrl(channelUrl), true);
        // Hide epg overlay
        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("epg")).commit();
        closeDrawer();
    }

    // Make epg overlay mostly transparent after loading
    @Override
    public void onDrawn() {
        getView().setAlpha(0.93f);
        // Removing the listener stops later redraws from calling onDrawn again.
        epgView.setEpgLoadListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (database != null) {
            database.close();
        }

        epgView.release();

        setSearchEnabled(true);
    }
}
