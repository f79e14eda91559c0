/*
 * Runs the player screen. On create it binds the overlay views, reads the saved menu, channel and
 * group ids from private preferences, adds the player fragment and resolves the start channel's
 * stream URL from the database. Two countdown timers control the overlays: _displayPanel shows a
 * panel after a delay and _togglePanel hides one later, and most show paths also request the
 * banner through setBannerVisible. Drags and scrolls on the shift area step a per-channel shift
 * between -9 and +9 and write it to playlist_channels. Click handlers named in the layout open
 * list and editor fragments in a shared region, or change the current channel's row.
 */
package com.velmeria.iptv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import compat.PermissionHelper;

import adclient.AdSession;

import app.channels.ui.AllChannelsFragment;
import app.channels.ui.ChannelGroupFragment;
import app.channels.ui.ChannelsFragment;
import app.channels.ui.FavoritesFragment;
import app.channels.ui.GroupsFragment;
import app.channels.ui.ManualSetupFragment;
import app.channels.ui.PlayerFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.network.ads.BannerController;
import com.network.ads.InterstitialController;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Serves as touch listener for the player and shift area, as generic-motion listener for the
 * overlays, and as system UI listener for the decor view, so each callback first checks which view
 * sent the event.
 */
public class MainActivity extends Activity implements View.OnTouchListener, View.OnGenericMotionListener, View.OnSystemUiVisibilityChangeListener {

	/**
	 * Each fragment field is looked up again with findFragmentByTag right before use, and a new
	 * instance is made only when that lookup returns null.
	 */
	private ItemEditorFragment _renameFragment = null;
	private GroupListFragment _groupManagerFragment = null;	
	private ChannelSearchFragment _favoriteManagerFragment = null;
	private PlaylistListFragment _playlistListFragment = null;
	private ProgramListFragment _programListFragment = null;
	private UdpListFragment _udpListFragment = null;
	private ChannelEpgFragment _epgFragment = null;	
	private ChannelGroupFragment _channelGroupFragment = null;	
	private AllChannelsFragment _allChannelsFragment = null;
	private FavoritesFragment _favoritesFragment = null;	
	private GroupsFragment _groupsFragment = null;
	private ChannelsFragment _channelsFragment = null;
  public PlayerFragment _playerFragment = null;
	/**
	 * _togglePanel holds the pending auto-hide from scheduleHide and _displayPanel the pending
	 * delayed show from scheduleShow. A new schedule cancels the earlier timer of its kind.
	 */
	private CountDownTimer _togglePanel;
  private CountDownTimer _displayPanel;  
  /**
   * _showControls puts the system bars back into low-profile mode 1.5 seconds after they become
   * fully visible.
   */
  public CountDownTimer _showControls;
	/**
	 * _iptvDb lives as long as the activity and is closed in onDestroy. onCreate also opens and
	 * closes a second helper for the start lookup.
	 */
	private IptvDatabase _iptvDb = null;
  /**
   * _channelInfo is filled by refreshChannelInfo and menu_favorite. header_info and menu_rename
   * read its fields, so it must have been loaded before those handlers run.
   */
  private ProgramInfo _channelInfo = null;

	/**
	 * Each tag is used both when a fragment is added and when it is found again for reuse or
	 * removal, so changing a tag here changes both sides together.
	 */
	private String _tagRename = "cren";
  private String _tagGroups = "grm";
  private String _tagFavorites = "fvm";
  private String _tagPlaylists = "plm";
  private String _tagPrograms = "prm";
  private String _tagUdp = "urm";
  private String _tagEpg = "epg";   
  private String _tagChannelGroups = "gra";
  private String _tagAllMenu = "mall";
  private String _tagFavoritesMenu = "mfav";
  private String _tagGroupsMenu = "mgrp"; 
  private String _tagGroupChannelsMenu = "mgrpc";	
	/**
	 * Read from the 'setting' intent extra. onCreate casts its entries 0 and 1 to Object[] without
	 * checks, so the extra must hold at least two such arrays.
	 */
	private Object[] _adSettings;
  
	/**
	 * _adBox holds the banner. setBannerVisible makes it visible only after a banner has loaded
	 * and while an overlay asks for it.
	 */
	public LinearLayout _adBox; 
	public LinearLayout _playerView; 
	public SharedPreferences _sharedPref;
	public SharedPreferences.Editor _sharedEditor;
  public BannerController  _touchAd;
	public InterstitialController _screenAd;
	public AdSession adSession;
	/**
	 * _menuId picks which list scheduleShow case 1 opens, 0 to 3. A _channelId of 0 means there is
	 * no current channel, and the channel menu actions then do nothing.
	 */
	public int _menuId, _channelId, _groupId;

	/**
	 * _dateFormat is used for the header date and _timeFormat for programme start, end and next
	 * times. Both format in the default locale.
	 */
	private SimpleDateFormat _dateFormat = new SimpleDateFormat("EEE.d MMM. yyyy HH:mm"), _timeFormat = new SimpleDateFormat("HH:mm");
 
	/**
	 * _playlist comes from the 'custom' intent extra. setupAdController parses it as JSON and
	 * reads its 'banner' and 'interstitial' objects.
	 */
	private String _playlist;

    /**
     * _touchX is the x position where the last shift step happened. The next step needs the finger
     * to move more than 15 pixels from it.
     */
    private float _touchX = 0;
	/**
	 * _channelShift holds the current channel's shift, loaded by refreshChannelInfo and kept
	 * between -9 and 9 by the drag and scroll handlers.
	 */
	private int _channelShift = 0;
	/**
	 * _currentUrl holds the resolved stream URL of the start channel. The permission result
	 * handler plays it, and menu_delete clears it when no channels remain.
	 */
	public String _currentUrl = "";
	/**
	 * _isActiveStarted is passed to every getChannelInfo call. onCreate sets it before the start
	 * lookup, and menu_delete sets it again when the channel list becomes empty.
	 */
	public boolean _isActiveStarted = false;
	/**
	 * Once a banner loads, _adBoxLoaded stays true. _isOverlayVisible stores the last value passed
	 * to setBannerVisible, so a banner that loads late appears only if an overlay is still up.
	 */
	public boolean _adBoxLoaded = false;
	public boolean _isOverlayVisible = false;
  
    private LinearLayout _headerView;
    private ImageView _headerImg;
    private TextView _nameView;
    private TextView _channelName;
    private TextView _headerDate;
    private TextView _headerDesc;
    private TextView _headerStart;
    private TextView _headerEnd;
    private ProgressBar _headerProgress;
    private TextView _nextView;
    private LinearLayout _shiftView;
    private TextView _shiftLabel;
    private LinearLayout _infoView;
    private LinearLayout _footerView;
    private ImageView _favoriteImg;
    private LinearLayout _settingView;
    private TextView _infoTitle;
    private ScrollView _descScroll;
    private TextView _infoDesc;
    private LinearLayout _rateView;
    private View _screenView;
    private String _date;
    
	/**
	 * The order of steps matters. Views are bound before checkRate and the listeners use them. The
	 * intent extras must be read before the ad setup. _isActiveStarted is set before the start
	 * channel lookup that receives it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        _headerView = (LinearLayout) this.findViewById(R.id.headoverlay);
        _headerImg = (ImageView) this.findViewById(R.id.headlogo);
        _nameView = (TextView) this.findViewById(R.id.headname);
        _channelName = (TextView) this.findViewById(R.id.headtitle);
        _headerDate = (TextView) this.findViewById(R.id.headdate);
        _headerDesc = (TextView) this.findViewById(R.id.headdesc);
        _headerStart = (TextView) this.findViewById(R.id.headstart);
        _headerEnd = (TextView) this.findViewById(R.id.headend);
        _headerProgress = (ProgressBar) this.findViewById(R.id.headprogress);
        _nextView = (TextView) this.findViewById(R.id.headnext);
        _shiftView = (LinearLayout) this.findViewById(R.id.shiftarea);
        _shiftLabel = (TextView) this.findViewById(R.id.shiftlabel);
        _infoView = (LinearLayout) this.findViewById(R.id.infooverlay);
        _footerView = (LinearLayout) this.findViewById(R.id.footerview);
        _favoriteImg = (ImageView) this.findViewById(R.id.favoriteimg);
        _settingView = (LinearLayout) this.findViewById(R.id.settingview);
        _infoTitle = (TextView) this.findViewById(R.id.infotitle);
        _descScroll = (ScrollView) this.findViewById(R.id.infoscroll);
        _infoDesc = (TextView) this.findViewById(R.id.infodesc);
        _rateView = (LinearLayout) this.findViewById(R.id.ratearea);
		_adBox = (LinearLayout) findViewById(R.id.touchad);
		_playerView = (LinearLayout) findViewById(R.id.playerview);
        _screenView = getWindow().getDecorView();
        // Listening on the decor view lets onSystemUiVisibilityChange bring back low-profile mode
        // after the user reveals the bars.
        _screenView.setOnSystemUiVisibilityChangeListener(this); 
		_iptvDb = new IptvDatabase(this);
		// These activity-private preferences hold the last menu, channel and group ids, the rating
		// prompt state and the 'manual' flag.
		_sharedPref = getPreferences(Context.MODE_PRIVATE);
        _menuId = _sharedPref.getInt("menuid", 0);
		_channelId = _sharedPref.getInt("channelid", 0);
        _groupId = _sharedPref.getInt("groupid", 0);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		// Runs after _rateView is bound, since it may make the rating prompt visible.
		checkRate();
		_playerView.setOnTouchListener(this);
		_shiftView.setOnTouchListener(this);
		_shiftView.setOnGenericMotionListener(this);
		_headerView.setOnGenericMotionListener(this);
		_infoView.setOnGenericMotionListener(this);
        // Any program.download, program.xml or playlist.xml left in app storage is deleted on
        // every create.
        if (getFileStreamPath("program.download").exists()) getFileStreamPath("program.download").delete();
        if (getFileStreamPath("program.xml").exists()) getFileStreamPath("program.xml").delete();
 		if (getFileStreamPath("playlist.xml").exists()) getFileStreamPath("playlist.xml").delete();
		_adSettings = (Object[]) getIntent().getSerializableExtra("setting");
        _playlist = getIntent().getStringExtra("custom");		
        // The two sets are passed as varargs, so inside setupAdController sets[0] and sets[1] are
        // entries 0 and 1 of _adSettings.
        setupAdController(this, _adBox, _playlist, (Object[]) _adSettings[0], (Object[]) _adSettings[1]);
        // If the fragment manager already holds a player under the 'player' tag, that instance is
        // put back into playerframe. A new one is made only when the lookup finds none.
        _playerFragment = (PlayerFragment) getFragmentManager().findFragmentByTag("player");
        if (_playerFragment == null) _playerFragment = new PlayerFragment();
		getFragmentManager().beginTransaction().replace(R.id.playerframe, _playerFragment, "player").commit();
		_isActiveStarted = true;
		
        // The id that getChannelInfo returns replaces the saved _channelId, so the query below and
        // later handlers use that id.
        IptvDatabase db = new IptvDatabase(this); 
       	db.openReadable();       	
       	_channelId = db.getChannelInfo(_channelId, System.currentTimeMillis(), _isActiveStarted).id;
        // The query matches at most one row by id. If no row matches, _currentUrl stays empty.
        Cursor c = db.rawQuery("SELECT url FROM playlist_channels WHERE _id = "+_channelId);
       	if (c.getCount() > 0) if (c.moveToFirst()) {
           		// Without storage permission _currentUrl stays empty, so a later grant with request
           		// code 2048 has nothing to play.
           		if (_playerFragment.hasStoragePermission) _currentUrl = db.resolveUrl(c.getString(c.getColumnIndex("url"))); 
		}
       	c.close();
       	db.close();
       	// While the 'manual' preference is not true, the manual setup fragment is added to
       	// frmmanual on every create. onResume resumes the banner only while this fragment is
       	// present.
       	if (!_sharedPref.getBoolean("manual", false)) {
      		ManualSetupFragment setupFragment = (ManualSetupFragment) getFragmentManager().findFragmentByTag("manual");
        if (setupFragment == null) setupFragment = new ManualSetupFragment();
       	getFragmentManager().beginTransaction().add(R.id.frmmanual, setupFragment, "manual").commit();
       	} 
	}	
	
	/**
	 * Builds the banner and interstitial controllers on the UI thread. Any 'banner' or
	 * 'interstitial' object whose 'active' is false is dropped. With Play services available,
	 * slots are added from sets and the JSON is applied unchanged. Without them, only the JSON is
	 * applied, with a false 'loop' switched to true. Any exception from parsing or from the casts
	 * on sets ends the setup silently, so load is not reached.
	 */
	private void setupAdController(final Activity activity, final LinearLayout layout, final String settings, final Object[]... sets) {
		 		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				try {
				JSONObject jsonBanner = null, jsonInterstitial = null; 
				if (settings != null) {
					JSONObject jsonObject = new JSONObject(settings); 
					if (jsonObject.has("banner")) {
						jsonBanner = jsonObject.getJSONObject("banner");	
						// A config with no 'active' key is kept. Only an explicit false drops it.
						if (jsonBanner != null) if (jsonBanner.has("active")) if (!jsonBanner.getBoolean("active")) jsonBanner = null;
					}
					if (jsonObject.has("interstitial")) { 
						jsonInterstitial = jsonObject.getJSONObject("interstitial");
						if (jsonInterstitial != null) if (jsonInterstitial.has("active")) if (!jsonInterstitial.getBoolean("active")) jsonInterstitial = null;
					}	 	
				}
 		        // If JSON parsing above throws, these two stay null. This is why the lifecycle
 		        // methods check the controllers for null.
 		        _touchAd = new BannerController(activity, layout);
 		        _screenAd = new InterstitialController(activity);	
		        _screenAd.enableScreenOn();
				// The interstitial delay comes from the static
				// PlaylistManagerFragment.updateInterval.
				_screenAd.setDelay(PlaylistManagerFragment.updateInterval);
		        _touchAd.setListener(new BannerController.BannerListener() {
	 	            @Override
					public void onAdLoaded(int i) {
	 	            	_adBoxLoaded = true;
	 	            	if (_isOverlayVisible) setBannerVisible(true);
	 	            }
	 	            @Override
					public void onAdFailed(int i, String s) {			
	 	            }
		        });					
		        _screenAd.setListener(new InterstitialController.InterstitialListener() {
		        	@Override
					public void onAdClosed(int i) {					
		            }
		        	@Override
					public void onAdLoaded(int i) {					
		            }
		        	@Override
					public void onAdFailed(int i, String s) {					
		            }		            		        	
		        });		        
		        // The result of this check decides the path: network slots plus JSON config, or
		        // JSON config alone with looping forced on.
		        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
		        // sets[0] lists banner slots, sets[1] interstitial slots; the first entry enables the set
		        for (int i=0; i<sets.length; i++) if ((Boolean) sets[i][0]) {
		        	for (int j=1; j<sets[i].length; j++) {
				        Object[] banners = {null, new String[]{"YOUR_BANNER_AD_UNIT_ID"}, null};
				        Object[] interstitials = {null, new String[]{"YOUR_INTERSTITIAL_AD_UNIT_ID"}, null};
			            // Entries after the flag must be Integers from 1 to 3, which index the
			            // arrays above by slotType-1. For example, slotType 2 passes the String[] at
			            // index 1, and slotType 1 or 3 passes null. Any other value throws and stops
			            // the setup.
			            int slotType = (Integer) sets[i][j];
			            // Only i == 0 and i == 1 add slots. Entries of any further set are still
			            // cast but add nothing.
			            if (i == 0) _touchAd.addSlot(slotType, (Object[]) banners[slotType-1]);
			            else if (i == 1) _screenAd.addSlot(slotType, (Object[]) interstitials[slotType-1]);
		            }
		        }
		        if (jsonBanner != null) _touchAd.applyConfig(true, jsonBanner);
				if (jsonInterstitial != null) _screenAd.applyConfig(true, jsonInterstitial);
		        } else {
		        	if (jsonBanner != null) {
		        		// Only an explicit false 'loop' is rewritten. A config without the key is
		        		// applied as it is.
		        		if (jsonBanner.has("loop")) if (!jsonBanner.getBoolean("loop")) jsonBanner.put("loop", true);
		        		_touchAd.applyConfig(true, jsonBanner);
		        	}
		        	if (jsonInterstitial != null) { 
		        		if (jsonInterstitial.has("loop")) if (!jsonInterstitial.getBoolean("loop")) jsonInterstitial.put("loop", true);
		        		_screenAd.applyConfig(true, jsonInterstitial);
		        	}
		        }
		        // Only the banner is loaded in this method.
		        _touchAd.load();
				} catch (Exception e) {			
		        }
			}
		});
    }
		
	/**
	 * Opens the app's store page through the market scheme. If no activity handles it and
	 * ActivityNotFoundException is thrown, it opens the https page instead.
	 */
	private void openStoreListing() {
	    final Uri marketUri = Uri.parse("market://details?id=com.velmeria.iptv");
	    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
	    try {
	    	storeIntent.setData(marketUri);
	        startActivity(storeIntent);
	    } catch (ActivityNotFoundException e) {
	        storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.velmeria.iptv"));
	        startActivity(storeIntent);
	    }
	 }
	
	@Override
	public void onResume() {
		super.onResume();
        // Low-profile system UI is applied again on each resume.
        _screenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		// The banner is resumed here only while the manual setup fragment is present. In other
		// cases setBannerVisible decides when it runs.
		if (_touchAd != null) if (getFragmentManager().findFragmentByTag("manual") != null) _touchAd.resume();
		if (_screenAd != null) _screenAd.registerReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The banner is paused on every pause, whether or not it is showing.
		if (_touchAd != null) _touchAd.pause();
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (_touchAd != null) {
        	_touchAd.release();
        	_touchAd = null;
        }
        if (_screenAd != null) {
        	_screenAd.release();
        	_screenAd = null;
        }
        _iptvDb.close();
    }

	@Override
	public void onBackPressed() {
		// After the default back handling, System.exit ends the whole process.
		super.onBackPressed();
		System.exit(0);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.playerview) return _playerFragment.onTouch(view, event);
		if (view.getId() == R.id.shiftarea) {
  		    switch(event.getAction()) {
	           case MotionEvent.ACTION_DOWN:
	        	  // A delay of 0 only cancels the pending hide, so the header stays up while
	        	  // dragging.
	        	  scheduleHide(0, 0);
                  _touchX = event.getX();
	              break;
	           case MotionEvent.ACTION_CANCEL:
	           case MotionEvent.ACTION_UP:	              
	        	  // On release or cancel, a 5-second hide is scheduled and the shift is written to
	        	  // the channel row. refreshChannelInfo then reloads the header and reads the
	        	  // shift back.
	        	  scheduleHide(5000, 0);
	        	  _iptvDb.openWritable();
	      		  _iptvDb.execute("UPDATE playlist_channels SET shift = "+_channelShift+" WHERE _id = "+_channelId);
	      		  refreshChannelInfo();
	              break;
	           case MotionEvent.ACTION_MOVE:
	              // Moves above or below the view's height are ignored, so sliding off the strip
	              // does not change the shift.
	              if (view.getHeight() > event.getY() && event.getY() > 0) {
	                 if (_touchX+15<event.getX() && _channelShift != 9) {
	                    _channelShift += 1;
	                    _touchX = event.getX();
	                 }
	                 if (_touchX-15>event.getX() && _channelShift != -9) {
	                    _channelShift -= 1;
                        _touchX = event.getX();
	                 }
	                 // Positive values get a plus sign: 3 shows as +3, while 0 and -3 show as they
	                 // are.
	                 _shiftLabel.setText(_channelShift>0?"+"+String.valueOf(_channelShift):String.valueOf(_channelShift));
                  }
	              break;
	           default:
	           	  break;
	        }
  		}
		return true;
	}

	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		if (v.getId() == R.id.headoverlay || v.getId() == R.id.infooverlay || v.getId() == R.id.playerview) return true;
        if (event.getAction() == MotionEvent.ACTION_SCROLL && v.getId() == R.id.shiftarea) { 
        	scheduleHide(0, 0);
        	float axisValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (axisValue > 0) {
                if (_channelShift != 9) _channelShift += 1;
            } else {
                if (_channelShift != -9) _channelShift -=1;       
            }
            _shiftLabel.setText(_channelShift>0?"+"+String.valueOf(_channelShift):String.valueOf(_channelShift));
            scheduleHide(5000, 0);
            _iptvDb.openWritable();
      		_iptvDb.execute("UPDATE playlist_channels SET shift = "+_channelShift+" WHERE _id = "+_channelId);
      		refreshChannelInfo();
        }
		return false;
	}
	
	/**
	 * The box is shown only when a show is requested and a banner has loaded. In every other case
	 * the banner is paused and hidden. _isOverlayVisible keeps the requested value even while the
	 * box stays hidden, so onAdLoaded can show it later.
	 */
	public void setBannerVisible(boolean visible) {
		if ((visible) && (_adBoxLoaded)) {
			if (_touchAd != null) _touchAd.resume();
			_adBox.setVisibility(View.VISIBLE);
		}
		else {
			if (_touchAd != null) _touchAd.pause();
			_adBox.setVisibility(View.GONE);
		}
		_isOverlayVisible = visible;
	}

	/**
	 * Closes an open channel list and does nothing else. With no list open, it shows the header
	 * after 200 ms with a 5-second hide when no overlay, rating prompt, guide or group picker is
	 * up. Otherwise it hides every visible overlay and removes the guide and group picker
	 * fragments.
	 */
	public void toggleHeader() {
		_date = _dateFormat.format(System.currentTimeMillis());
		// Only the first character of the formatted date is upper-cased, so a lower-case day name
		// such as 'mon.' reads 'Mon.'.
		_headerDate.setText(_date.substring(0, 1).toUpperCase() + _date.substring(1));
		if (!closeFragments()) {
		    _epgFragment = (ChannelEpgFragment) getFragmentManager().findFragmentByTag(_tagEpg);
            _channelGroupFragment = (ChannelGroupFragment) getFragmentManager().findFragmentByTag(_tagChannelGroups);
			// The header appears only after the 200 ms delay, so the isShown checks below still
			// see it hidden in this call and do not close what was just scheduled.
			if (!_headerView.isShown() && !_infoView.isShown() && !_footerView.isShown() && !_settingView.isShown() && !_rateView.isShown() && _epgFragment == null && _channelGroupFragment == null) {
				scheduleShow(200, 0);
				scheduleHide(5000, 0);
                // Inside this branch the header is always hidden, so the channel info is always
                // reloaded before the delayed show.
                if (!_headerView.isShown()) refreshChannelInfo();
			}
			if (_headerView.isShown()) {
				_headerView.setVisibility(View.GONE);
				setBannerVisible(false);
				disableTogglePanel();
			}
			if (_infoView.isShown()) {
				_infoView.setVisibility(View.GONE);
				// The description is scrolled back to the top so the next info panel opens at its
				// start.
				_descScroll.fullScroll(ScrollView.FOCUS_UP);
				setBannerVisible(false);
				disableTogglePanel();
			}
			if (_footerView.isShown()) {
				_footerView.setVisibility(View.GONE);
			}
			if (_settingView.isShown()) {
				_settingView.setVisibility(View.GONE);
				setBannerVisible(false);
				disableTogglePanel();
			}
		    if (_epgFragment != null) {
		    	getFragmentManager().beginTransaction().remove(_epgFragment).commit();
				setBannerVisible(false);
		    }
            if (_channelGroupFragment != null) {
                getFragmentManager().beginTransaction().remove(_channelGroupFragment).commit();
				setBannerVisible(false);
            }
		}
    }

	/**
	 * Closes an open channel list. Otherwise, when no overlay or rating prompt is up, it opens the
	 * list chosen by _menuId after 100 ms. Any visible overlay is hidden in the same call.
	 */
	public void toggleChannelMenu() {
		if (!closeFragments()) {
			if (!_headerView.isShown() && !_infoView.isShown() && !_footerView.isShown() && !_settingView.isShown() && !_rateView.isShown()) {
				// The player view takes generic motion only while a list is open. closeFragments
				// detaches the listener again.
				_playerView.setOnGenericMotionListener(this);
				scheduleShow(100, 1);
			}
			if (_headerView.isShown()) {
				_headerView.setVisibility(View.GONE);
				setBannerVisible(false);
				disableTogglePanel();
			}
			if (_infoView.isShown()) {
				_infoView.setVisibility(View.GONE);
				setBannerVisible(false);
				disableTogglePanel();
			}
			if (_footerView.isShown()) {
				_footerView.setVisibility(View.GONE);
			}
			if (_settingView.isShown()) {
				_settingView.setVisibility(View.GONE);
				setBannerVisible(false);
				disableTogglePanel();
			}			
		}
	}
	
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		 // Only a change that leaves the bars fully visible restarts the timer back to low-profile
		 // mode.
		 if(visibility == View.SYSTEM_UI_FLAG_VISIBLE) disableToggleSystem(); 
	}
	
	/**
	 * Removes each of the four channel-list fragments found by tag, hides the banner and detaches
	 * the player's generic-motion listener. Returns true when at least one was found, and the
	 * toggle methods then stop without touching other overlays.
	 */
	public boolean closeFragments() {
  		_allChannelsFragment = (AllChannelsFragment) getFragmentManager().findFragmentByTag(_tagAllMenu);
        _favoritesFragment = (FavoritesFragment) getFragmentManager().findFragmentByTag(_tagFavoritesMenu);
        _groupsFragment = (GroupsFragment) getFragmentManager().findFragmentByTag(_tagGroupsMenu);
        _channelsFragment = (ChannelsFragment) getFragmentManager().findFragmentByTag(_tagGroupChannelsMenu);                          
		if (_allChannelsFragment != null || _favoritesFragment != null || _groupsFragment != null || _channelsFragment != null) {
			if (_allChannelsFragment != null) getFragmentManager().beginTransaction().remove(_allChannelsFragment).commit();
			if (_favoritesFragment != null) getFragmentManager().beginTransaction().remove(_favoritesFragment).commit();
			if (_groupsFragment != null) getFragmentManager().beginTransaction().remove(_groupsFragment).commit();
			if (_channelsFragment != null) getFragmentManager().beginTransaction().remove(_channelsFragment).commit();
			setBannerVisible(false);
 	        _playerView.setOnGenericMotionListener(null);
			return true;
		}
		return false;
	}
	
	/**
	 * An empty logo name shows the name as text with the "l_none" drawable. Otherwise the
	 * text is cleared and the drawable is looked up by that name. logo must not be null.
	 */
	public void setChannelLogo(Context context, String logo, String name, TextView nameView, ImageView logoView) {
		nameView.setText(logo.isEmpty()?name:"");
	    // getIdentifier returns 0 when no drawable has that name.
	    logoView.setImageResource(context.getResources().getIdentifier(logo.isEmpty()?"l_none":logo, "drawable", context.getPackageName()));
	}

	/**
	 * While 'showRate' is true, shows the rating prompt at most once every 48 hours. The first
	 * call only records the time. Later calls compare the current time with lastRun + 172,800,000
	 * ms. For example, a lastRun two days and one minute ago shows the prompt and resets lastRun
	 * to now.
	 */
	private void checkRate() {
        if (_sharedPref.getBoolean("showRate", true)) {
			long lastRun = _sharedPref.getLong("lastRun", 0);
			if (lastRun == 0) {
				(_sharedEditor = _sharedPref.edit()).putLong("lastRun", System.currentTimeMillis()).commit();
			} else {
				if (System.currentTimeMillis() > lastRun + (48L * 60L * 60L * 1000L)) {
			        (_sharedEditor = _sharedPref.edit()).putLong("lastRun", System.currentTimeMillis()).commit();
					_rateView.setVisibility(View.VISIBLE);
				}
			}
		}
    }
	
	/**
	 * Runtime checks apply from Android 6.0 (API 23). On earlier versions the permission is
	 * granted at install time, so the method returns true.
	 */
	public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one-permission results are handled: 1024 opens the settings panel, and 2048 plays
        // _currentUrl if it is set.
        if (grantResults.length==1) if (grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 1024) _settingView.setVisibility(View.VISIBLE);
                if (requestCode == 2048) if (!_currentUrl.equals("")) _playerFragment.play(_currentUrl, true);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
		
	// panel: 0 shows the header, 1 opens the channel menu, 2 the group picker, 3 the program guide
	private void scheduleShow(long t, final int panel) {
    	// Cancelling first means a newer request replaces one still pending, so only the latest
    	// panel appears. A delay of 0 cancels without scheduling anything.
    	if (_displayPanel != null) _displayPanel.cancel();
        if (t != 0) {
        	// The timer ignores its ticks and acts only in onFinish.
        	_displayPanel = new CountDownTimer(t, 1000) {
        		public void onTick(long millisUntilFinished) { }
	            public void onFinish() {
	               switch (panel) {
	           	   case 0:
	           		   _headerView.setVisibility(View.VISIBLE);
	           		   setBannerVisible(true);
	    			   break;
	           	   case 1:
	 	        	  int m = _menuId;
				      // Values of _menuId outside 0 to 3 add no fragment, though the banner is
				      // still requested.
				      if (m == 0) {
				        	_allChannelsFragment = (AllChannelsFragment) getFragmentManager().findFragmentByTag(_tagAllMenu);
                            if (_allChannelsFragment == null) _allChannelsFragment = new AllChannelsFragment();
                            // replace removes any fragment already added to the playerview
                            // container before adding the list.
                            getFragmentManager().beginTransaction().replace(R.id.playerview, _allChannelsFragment, _tagAllMenu).commit();
				      }
				      if (m == 1) {
				        	_favoritesFragment = (FavoritesFragment) getFragmentManager().findFragmentByTag(_tagFavoritesMenu);
                            if (_favoritesFragment == null) _favoritesFragment = new FavoritesFragment();
	                        getFragmentManager().beginTransaction().replace(R.id.playerview, _favoritesFragment, _tagFavoritesMenu).commit();
                      }		        		         		       
				      if (m == 2) {
				        	_groupsFragment = (GroupsFragment) getFragmentManager().findFragmentByTag(_tagGroupsMenu);
                            if (_groupsFragment == null) _groupsFragment = new GroupsFragment();
	                        getFragmentManager().beginTransaction().replace(R.id.playerview, _groupsFragment, _tagGroupsMenu).commit();
			          }
				      if (m == 3) {
				        	_channelsFragment = (ChannelsFragment) getFragmentManager().findFragmentByTag(_tagGroupChannelsMenu);
                            if (_channelsFragment == null) _channelsFragment = new ChannelsFragment();
                            getFragmentManager().beginTransaction().replace(R.id.playerview, _channelsFragment, _tagGroupChannelsMenu).commit();
                      }
				      setBannerVisible(true);
	        	      break;
                   case 2:
				        	_channelGroupFragment = (ChannelGroupFragment) getFragmentManager().findFragmentByTag(_tagChannelGroups);
                            // The group picker is created for the current _channelId only when
                            // none is found by tag. A found instance keeps the id it was built
                            // with.
                            if (_channelGroupFragment == null) _channelGroupFragment = ChannelGroupFragment.newInstance(_channelId);
                            getFragmentManager().beginTransaction().add(R.id.frmrgn, _channelGroupFragment, _tagChannelGroups).commit();
				        	// Cancelling the auto-hide stops the header timer from hiding the
				        	// banner while the picker is open.
				        	disableTogglePanel();
				            break;
                   case 3:
				        	_epgFragment = (ChannelEpgFragment) getFragmentManager().findFragmentByTag(_tagEpg);
                            if (_epgFragment == null) _epgFragment = new ChannelEpgFragment();
                            getFragmentManager().beginTransaction().add(R.id.frmrgn, _epgFragment, _tagEpg).commit();
				            break;
	               default:
	            	   break;
	               }
	            }
            };
            _displayPanel.start();
        }
    }
	
	/**
	 * An empty click handler. Clicks routed here have no effect.
	 */
	public void none(View view) {}
    
	/**
	 * Replaces the header with the info panel, filled from _channelInfo, and hides that panel
	 * after 25 seconds.
	 */
	public void header_info(View view) {
		_infoTitle.setText(_channelInfo.title);
		_infoDesc.setText(_channelInfo.desc);
		_headerView.setVisibility(View.GONE);
		_footerView.setVisibility(View.GONE);
		_infoView.setVisibility(View.VISIBLE);
		scheduleHide(25000, 1);
	}

    /**
     * Each press toggles the footer and restarts the 5-second hide, so the header stays up longer.
     */
    public void header_more(View view) {
        _footerView.setVisibility(_footerView.isShown()?View.GONE:View.VISIBLE);                    
	    scheduleHide(5000, 0);
	}

	/**
	 * The guide opens after 150 ms only when a playlist is active. Without one, the header and
	 * footer are hidden and the banner is turned off.
	 */
	public void header_program(View view) {
		_headerView.setVisibility(View.GONE);
		_footerView.setVisibility(View.GONE);
		if (_iptvDb.hasActivePlaylist()) {
			scheduleShow(150, 3);
		} else {
			setBannerVisible(false);
 		}
        disableTogglePanel();
	}
		
    /**
     * With storage permission, the settings panel opens for 8 seconds. Without it, a request with
     * code 1024 is sent. If granted, onRequestPermissionsResult shows the panel with no auto-hide.
     */
    public void menu_setting(View view) {
		_headerView.setVisibility(View.GONE);
		_footerView.setVisibility(View.GONE);
		if (hasStoragePermission()) {
			_settingView.setVisibility(View.VISIBLE);
			scheduleHide(8000, 2);
		} else PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);
	}
		
    /**
     * This handler and the next four each hide the settings panel, add their own fragment to
     * frmrgn under its own tag and cancel the pending auto-hide.
     */
    public void setting_group(View view) {
		_settingView.setVisibility(View.GONE);
        _groupManagerFragment = (GroupListFragment) getFragmentManager().findFragmentByTag(_tagGroups);
        if (_groupManagerFragment == null) _groupManagerFragment = new GroupListFragment();
		getFragmentManager().beginTransaction().add(R.id.frmrgn, _groupManagerFragment, _tagGroups).commit();
        disableTogglePanel();
    }

	public void setting_playlist(View view) {
		_settingView.setVisibility(View.GONE);
        _playlistListFragment = (PlaylistListFragment) getFragmentManager().findFragmentByTag(_tagPlaylists);
        if (_playlistListFragment == null) _playlistListFragment = new PlaylistListFragment();
		getFragmentManager().beginTransaction().add(R.id.frmrgn, _playlistListFragment, _tagPlaylists).commit();
        disableTogglePanel();
	}

	public void setting_favorite(View view) {
		_settingView.setVisibility(View.GONE);
		_favoriteManagerFragment = (ChannelSearchFragment) getFragmentManager().findFragmentByTag(_tagFavorites);
        if (_favoriteManagerFragment == null) _favoriteManagerFragment = new ChannelSearchFragment();
		getFragmentManager().beginTransaction().add(R.id.frmrgn, _favoriteManagerFragment, _tagFavorites).commit();
		disableTogglePanel();
	}

    public void setting_program(View view) {
		_settingView.setVisibility(View.GONE);
		_programListFragment = (ProgramListFragment) getFragmentManager().findFragmentByTag(_tagPrograms);
        if (_programListFragment == null) _programListFragment = new ProgramListFragment();
		getFragmentManager().beginTransaction().add(R.id.frmrgn, _programListFragment, _tagPrograms).commit();
        disableTogglePanel();
    }
    
	public void setting_udp(View view) {
		_settingView.setVisibility(View.GONE);
		_udpListFragment = (UdpListFragment) getFragmentManager().findFragmentByTag(_tagUdp);
        if (_udpListFragment == null) _udpListFragment = new UdpListFragment();
		getFragmentManager().beginTransaction().add(R.id.frmrgn, _udpListFragment, _tagUdp).commit();
		disableTogglePanel();
	}
	
	/**
	 * Opens the store page and hides the banner without changing the rating prompt preferences.
	 */
	public void setting_rate(View view) {
		_settingView.setVisibility(View.GONE);
		openStoreListing();
		setBannerVisible(false);
		disableTogglePanel();
	}
	
    /**
     * Flips the stored favorite value between '1' and '0'. Any value other than '1' becomes '1'.
     * The channel is then reloaded so the star shows the new state.
     */
    public void menu_favorite(View view) {
    	if (_channelId != 0) {
    		_iptvDb.openWritable();    	
    		_iptvDb.execute("UPDATE playlist_channels SET favorite = CASE favorite WHEN '1' THEN '0' ELSE '1' END WHERE _id = "+_channelId);
    		_channelInfo = _iptvDb.getChannelInfo(_channelId, System.currentTimeMillis(), _isActiveStarted);
    		_favoriteImg.setImageResource(_channelInfo.favorite == 1 ? R.drawable.favoron : R.drawable.favoroff);
    	}
    }

	/**
	 * The group picker shows after 150 ms and is built for the current _channelId.
	 */
	public void menu_group(View view) {
    	if (_channelId != 0) {
    		_headerView.setVisibility(View.GONE);
    		_footerView.setVisibility(View.GONE);
    		scheduleShow(150, 2);	
    		disableTogglePanel();
    	}
    }

    public void menu_rename(View view) {
    	if (_channelId != 0) {
    		_headerView.setVisibility(View.GONE);
    		_footerView.setVisibility(View.GONE);
    		_renameFragment = (ItemEditorFragment) getFragmentManager().findFragmentByTag(_tagRename);
    		// The editor takes its name from _channelInfo, so that must be loaded for the current
    		// channel. An editor already found by tag is reused with the values it was created
    		// with.
    		if (_renameFragment == null) _renameFragment = ItemEditorFragment.newInstance(_channelInfo.name, _channelId);
    		getFragmentManager().beginTransaction().add(R.id.frmrgn, _renameFragment, _tagRename).commit();
    		disableTogglePanel();
    	}
    }
	
    /**
     * Deletes the current channel and may pick another one. j is the position findActiveRow
     * reports before the delete and k the position after it. Only when k is -1 is a new channel
     * chosen, at position j, clamped to the last row. For example, deleting row 4 of 10 plays the
     * new row 4. Deleting row 9 of 10 plays row 8. If j was -1, row 0 is played.
     */
    public void menu_delete(View view) {
		if (_channelId != 0) {
			_headerView.setVisibility(View.GONE);
			_footerView.setVisibility(View.GONE);
			_iptvDb.getReadableDatabase();
			// Both queries list channels of active playlists in name order, so positions before
			// and after the delete can be compared.
			Cursor c = _iptvDb.rawQuery("SELECT ch._id,ch.url FROM playlist_channels ch LEFT JOIN playlist_manager plm WHERE plm.active = 1 AND ch.playlistid = plm._id ORDER BY ch.name ASC");
	    	int j = _playerFragment.findActiveRow(c, false);
	    	c.close();
    		_iptvDb.getWritableDatabase();
    		_iptvDb.execute("DELETE FROM playlist_channels WHERE _id = "+_channelId);
    	    _iptvDb.getReadableDatabase();
    	    c = _iptvDb.rawQuery("SELECT ch._id,ch.url FROM playlist_channels ch LEFT JOIN playlist_manager plm WHERE plm.active = 1 AND ch.playlistid = plm._id ORDER BY ch.name ASC");
	    	int k = _playerFragment.findActiveRow(c, false);
    	    // If k is not -1, the delete leaves playback unchanged.
    	    if (k == -1) {
    	      if (c.getCount() > 0) {
	    		// the row after the deleted one now sits at its old position
	    		int l = j;    		
	    		if (c.getCount() <= j+1) l = c.getCount()-1;
	    		if (l < 0) l = 0;
	            c.moveToPosition(l);
	            // The new id is stored in _channelId and in preferences so the next start opens
	            // this channel.
	            _channelId = c.getInt(c.getColumnIndex("_id"));
	        	(_sharedEditor = _sharedPref.edit()).putInt("channelid", _channelId).commit();
	            _playerFragment.play(_iptvDb.resolveUrl(c.getString(c.getColumnIndex("url"))), true);
    	      } else {
    	    	// An emptied list stops playback and clears _currentUrl, and the start flag is set
    	    	// again.
    	    	_isActiveStarted = true;
    	    	_currentUrl = "";
    	    	_playerFragment.stopPlayback(true);
    	      }
    	    }
    		c.close();
    		disableTogglePanel();
    	}
    }
	
	public void menu_exit(View view) {
		// Ends the process at once, without the normal finishing of the activity.
		System.exit(0);
	}

	/**
	 * Hides the prompt, turns it off for good and opens the store page.
	 */
	public void rate(View view) {
		_rateView.setVisibility(View.GONE);
		(_sharedEditor = _sharedPref.edit()).putBoolean("showRate", false).commit();
		openStoreListing();
   	}
	
	/**
	 * Hides the prompt and starts the 48-hour wait again from now.
	 */
	public void later(View view) {
		_rateView.setVisibility(View.GONE);
		(_sharedEditor = _sharedPref.edit()).putLong("lastRun", System.currentTimeMillis()).commit();
	}
	
	/**
	 * Hides the prompt and turns it off for good without opening the store.
	 */
	public void never(View view) {
		_rateView.setVisibility(View.GONE);
		(_sharedEditor = _sharedPref.edit()).putBoolean("showRate", false).commit();
	}
	
    /**
     * Loads the current channel and its programme data, then fills the header, star, shift strip
     * and progress bar. The returned id replaces _channelId. An id of 0 hides the shift strip and
     * skips shift and progress. Progress counts 10-second units: a programme from 20:00 to 21:00
     * gives a max of 360, and at 20:15 the progress is 90.
     */
    private void refreshChannelInfo() {
    	_iptvDb.openReadable();
    	_channelInfo = _iptvDb.getChannelInfo(_channelId, System.currentTimeMillis(), _isActiveStarted);
    	_channelId = _channelInfo.id;
    	_shiftView.setVisibility(_channelId != 0 ? View.VISIBLE : View.GONE);
    	_headerProgress.setVisibility(View.GONE);
		setChannelLogo(this, _channelInfo.logo, _channelInfo.name, _nameView, _headerImg);
		_channelName.setText(_channelInfo.name);
		_headerDesc.setText(_channelInfo.title); 			
		// A start of 0 or less means there is no programme data, so both times stay empty. The end
		// time also depends on start.
		_headerStart.setText(_channelInfo.start > 0 ? _timeFormat.format(_channelInfo.start) : "");
		_headerEnd.setText(_channelInfo.start > 0 ? _timeFormat.format(_channelInfo.end) : "");
		// The next-programme line is filled only when nextStart is positive.
		_nextView.setText(_channelInfo.nextStart > 0 ? getResources().getString(R.string.menu_duration)+" - "+_timeFormat.format(_channelInfo.nextStart)+" "+_channelInfo.nextTitle : "");		
	    _favoriteImg.setImageResource(_channelInfo.favorite == 1 ? R.drawable.favoron : R.drawable.favoroff);
	    if (_channelId != 0) {
			_shiftLabel.setText(_channelInfo.shift > 0 ? "+"+String.valueOf(_channelInfo.shift) : String.valueOf(_channelInfo.shift));
	    	// _channelShift takes the stored value so the next drag or scroll starts from it.
	    	_channelShift = _channelInfo.shift;
    	    if (_channelInfo.start > 0) {
    	    	_headerProgress.setVisibility(View.VISIBLE);
    	    	_headerProgress.setMax((int) (_channelInfo.end-_channelInfo.start)/10000);
    	    	_headerProgress.setProgress((int) (System.currentTimeMillis()-_channelInfo.start)/10000);
    	    }
	    }
	}

	private void disableTogglePanel() {
        // Cancels the pending auto-hide, if any, so the overlays stay until another path closes
        // them.
        if (_togglePanel != null) _togglePanel.cancel();
    }

	private void disableToggleSystem() {
        // Each call replaces the earlier timer, so only the latest 1.5-second countdown brings
        // back low-profile mode.
        if (_showControls != null) _showControls.cancel();
        _showControls = new CountDownTimer(1500, 1000) {
      	    public void onTick(long millisUntilFinished) {}
      	    public void onFinish() {
      	    	_screenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
      	    }
       }.start();
    }
    
    // panel: 0 hides the header, 1 the info panel, 2 the settings panel
    private void scheduleHide(long t, final int panel) {
        // Only one hide can be pending at a time, so a hide for one panel replaces a pending hide
        // for another. A delay of 0 only cancels.
        disableTogglePanel();
        if (t != 0) {
            _togglePanel = new CountDownTimer(t, 1000) {
              	@Override
          	    public void onTick(long millisUntilFinished) {}
              	@Override
          	    public void onFinish() {
              		switch (panel) {
              		case 0:
	                    _headerView.setVisibility(View.GONE);
	              	    _footerView.setVisibility(View.GONE);
					    // Hiding the header also hides the footer and turns off the banner.
					    setBannerVisible(false);
					    break;
              		case 1:
              			_infoView.setVisibility(View.GONE);
              			// The info text scrolls back to the top here as well, so the panel reopens
              			// at its start.
              			_descScroll.fullScroll(ScrollView.FOCUS_UP);
              			setBannerVisible(false);
              			break;
              		case 2:
              			_settingView.setVisibility(View.GONE);
              			setBannerVisible(false);
              			break;
              		default:
              			break;
              		}
              	}
            }.start();
        }
    }

}
