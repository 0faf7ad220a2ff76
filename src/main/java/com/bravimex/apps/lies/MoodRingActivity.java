/*
 * Runs a one-screen novelty scanner: holding a finger on the scan plate plays a sweeping bar
 * animation with sound and vibration, then, after a pause, shows a random readout built from
 * string resources or a custom response the user typed. Two flags drive the scan: touch-down moves
 * from idle to scanning, the end of the animation moves to calculating, and showResults returns to
 * idle, while lifting the finger during scanning aborts. A settings panel, opened by a button or
 * the menu key, holds the speed radio buttons and the custom text, both saved in the "prefs"
 * SharedPreferences file, plus links that are hidden when their string resource is "0". Banner and
 * video ads are built in onResume and released in onPause, and a loaded video ad reveals a button
 * in the panel.
 */
package com.bravimex.apps.lies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;

import java.util.Random;

/**
 * Implements the ad SDK's AdListener so the ad objects built in onResume can call back into this
 * activity.
 */
public class MoodRingActivity extends Activity implements AdListener{
    /**
     * True from touch-down until the animation ends or the scan is aborted; when both flags are
     * false the scanner is idle.
     */
    private boolean isScanning = false;
    /**
     * True only during the two-second pause between the end of the animation and showResults; it
     * blocks new scans, and abortScan ignores it, so lifting the finger then does nothing.
     */
    private boolean isCalculating = false;
    /**
     * Mirrors whether the settingsBar panel is visible; toggleSettings is the only place that
     * changes it.
     */
    private boolean menuOpen = false;
    /**
     * Read again at the start of each scan rather than in onCreate, because a view reports zero
     * height until it has been laid out.
     */
    private int scanHeight;
    private Vibrator vibrator;
    private Typeface tf;
    private RelativeLayout fullBar;
    private RelativeLayout scanArea;
    private ImageView powerLight;
    private ImageView fingerPrint;
    private ImageView fingerClear;
    private ImageView ivShare;
    private TextView statusBox;
    /**
     * Only one player exists at a time; each new sound releases the old one before creating its
     * replacement.
     */
    private MediaPlayer mp; 
    private TranslateAnimation topToBottom;
    /**
     * Used as the animation repeat count, so it is always one less than the number of bar sweeps;
     * the radio buttons store 8, 3 or 1, and 3 is the default.
     */
    private int scanSpeed = 3;
    private AdView mAdView;
    private AdManager mManager;
    private ApeAppsPromotion aap;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Makes the hardware volume keys change the media volume while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        tf = Typeface.createFromAsset(this.getAssets(), "fonts/opensans.ttf");
        aap = new ApeAppsPromotion(this,getString(R.string.app_name),getString(R.string.rate_url));
        
        //Setup Buttons & Stuff
        fullBar = (RelativeLayout) findViewById(R.id.rlScanBar);
        scanArea = (RelativeLayout) findViewById(R.id.rlPics);
        scanArea.setOnTouchListener(scanplateTouched);
        powerLight = (ImageView) findViewById(R.id.imPower);
        fingerPrint = (ImageView) findViewById(R.id.imPrint);
        fingerClear = (ImageView) findViewById(R.id.imPrintclr);
        ivShare = (ImageView) findViewById(R.id.ivShare);
        statusBox = (TextView) findViewById(R.id.textView1);
        statusBox.setTypeface(tf);
        statusBox.setText(getString(R.string.instruction_string));
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Shares the share_url text through a system chooser using a plain-text ACTION_SEND
        // intent.
        ivShare.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String shareURL = getString(R.string.share_url);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent,"Share " + getString(R.string.app_name) + " via:"));
            }});
        
        // These setup steps run last because they use views from the layout inflated above.
        setupSettings();
        setupCustomBox();
        setupSpeedSetting();
    }
    
    public void onDestroy() {
    	// The vibrator is cancelled inside a try block so that a failure there cannot stop the
    	// player release and super.onDestroy from running.
    	try {
    		vibrator.cancel();
    	} catch(Exception e) {
    	}
    	if(mp != null) {mp.release();}
    	super.onDestroy();
	}
	
	@Override
    public void onPause() {
		try {
			vibrator.cancel();
		} catch(Exception e) {
			
		}
		// The ad objects are released and set to null so that onResume builds fresh ones after
		// every pause.
		if(mAdView != null) {
			mAdView.release();
			mAdView = null;
		}
		if(mManager != null) {
			mManager.release();
			mManager = null;
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// A mobfox_id of "0" turns off all ads, so neither the banner nor the video manager is
		// created.
		if(!getString(R.string.mobfox_id).contentEquals("0")) {
			RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adLayout);
			// Clears any earlier banner from the container so a newly built AdView is not stacked
			// beside it.
			adLayout.removeAllViews();
			if(mAdView == null) {
        		mAdView = new AdView(this, "http://my.mobfox.com/request.php", getString(R.string.mobfox_id), false, true);
        		mAdView.setAdListener(this);
            	adLayout.addView(mAdView);
        	}
			if(mManager == null) {
				mManager = new AdManager(this, "http://my.mobfox.com/vrequest.php", getString(R.string.mobfox_id), false);
				mManager.setListener(this);
				// The video ad only loads here; the promo button that shows it appears later, in
				// adLoadSucceeded.
				mManager.requestAd();
			}
		}
		super.onResume();
	}
	
	private void playVideoAd() {
		// Reached only through the promo button's click handler, which adLoadSucceeded sets up.
		mManager.showAd();
	}
	
	private void setupSpeedSetting() {
		SharedPreferences myPrefs = this.getSharedPreferences("prefs",MODE_PRIVATE);
	    // The stored value picks the radio button to check: 8 checks radio0, 3 checks radio1 and 1
	    // checks radio2; any other value leaves none checked.
	    scanSpeed = myPrefs.getInt("speedSetting", 3);
	    RadioButton b0 = (RadioButton) findViewById(R.id.radio0);
        RadioButton b1 = (RadioButton) findViewById(R.id.radio1);
        RadioButton b2 = (RadioButton) findViewById(R.id.radio2);
		switch(scanSpeed) {
	    	case 8: b0.setChecked(true); break;
	    	case 3: b1.setChecked(true); break;
	    	case 1: b2.setChecked(true); break;
	    }
		// One listener serves all three buttons and switches on the id of the button that changed.
		OnCheckedChangeListener radioButtonListener = new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	switch(buttonView.getId()) {
		    	// Checking a button in a group also unchecks the one before it, so each change
		    	// fires twice; the isChecked test lets only the newly checked button write the
		    	// setting.
		    	case R.id.radio0: if(isChecked) {
		    		SharedPreferences app_preferences = MoodRingActivity.this.getSharedPreferences("prefs",MODE_PRIVATE);
		            SharedPreferences.Editor editor = app_preferences.edit();
		            editor.putInt("speedSetting", 8);
		            editor.commit();
		    		scanSpeed = 8;
		    	}
		    	break;
		    	case R.id.radio1: if(isChecked) {
		    		SharedPreferences app_preferences = MoodRingActivity.this.getSharedPreferences("prefs",MODE_PRIVATE);
		            SharedPreferences.Editor editor = app_preferences.edit();
		            editor.putInt("speedSetting", 3);
		            editor.commit();
		    		scanSpeed = 3;
		    	}
		    	break;
		    	case R.id.radio2: if(isChecked) {
		    		SharedPreferences app_preferences = MoodRingActivity.this.getSharedPreferences("prefs",MODE_PRIVATE);
		            SharedPreferences.Editor editor = app_preferences.edit();
		            editor.putInt("speedSetting", 1);
		            editor.commit();
		    		scanSpeed = 1;
		    	}
		    	break;
		    	}
		    	
		    }
		};
		// The listeners are attached after the restored button is checked, so restoring the
		// setting does not write it back to the preferences.
		b0.setOnCheckedChangeListener(radioButtonListener);
		b1.setOnCheckedChangeListener(radioButtonListener);
		b2.setOnCheckedChangeListener(radioButtonListener);
	}
	
	private void setupCustomBox() {
		EditText customResponse = (EditText) findViewById(R.id.editText1);
		SharedPreferences myPrefs = this.getSharedPreferences("prefs",MODE_PRIVATE);
	    // "0" means nothing has been saved yet, so a custom text of exactly "0" is not restored
	    // into the box.
	    String customText = myPrefs.getString("customText", "0");
	    if(!customText.contentEquals("0")) {
	    	// The text is restored before the watcher is attached, so restoring it does not
	    	// trigger a save.
	    	customResponse.setText(customText);
	    }
	    customResponse.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			// Every keystroke commits the whole current text, so the saved value always matches
			// the box.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				SharedPreferences app_preferences = MoodRingActivity.this.getSharedPreferences("prefs",MODE_PRIVATE);
	            SharedPreferences.Editor editor = app_preferences.edit();
	            editor.putString("customText", s.toString());
	            editor.commit();
			}
	    });
	}
	
	private void setupSettings() {
		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.baseLayout);
		// Tapping the background closes the settings panel only if it is open; otherwise the tap
		// does nothing.
		baseLayout.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			if(menuOpen) {toggleSettings();}}});
		ImageView settingsToggle = (ImageView) findViewById(R.id.ivSettings);
		settingsToggle.setOnClickListener(new OnClickListener() {public void onClick(View v) {toggleSettings();}});
		
		ImageView ivDiscussions = (ImageView) findViewById(R.id.settings_discussions);
		// For this link and the video and upgrade links below, a string resource of "0" hides the
		// item.
		if(getString(R.string.discussions_category).contentEquals("0")) {
			ivDiscussions.setVisibility(View.GONE);
		} else {
			ivDiscussions.setOnClickListener(new OnClickListener() {public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.discussions_category)));
				startActivity(intent);
			}});
		}
		
		ImageView ivPromoVideo = (ImageView) findViewById(R.id.settings_promovideo);
		// Hidden at start; adLoadSucceeded shows it once a video ad has loaded.
		ivPromoVideo.setVisibility(View.GONE);
		
		ImageView ivFacebook = (ImageView) findViewById(R.id.settings_facebook);
		ivFacebook.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.facebook_page)));
			startActivity(intent);
		}});
		
		ImageView ivTwitter = (ImageView) findViewById(R.id.settings_twitter);
		ivTwitter.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.twitter_page)));
			startActivity(intent);
		}});
		
		ImageView ivGplus = (ImageView) findViewById(R.id.settings_gplus);
		ivGplus.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.gplus_page)));
			startActivity(intent);
		}});
		
		ImageView ivYoutube = (ImageView) findViewById(R.id.settings_youtube);
		ivYoutube.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.youtube_channel)));
			startActivity(intent);
		}});
		
		ImageView ivVideo = (ImageView) findViewById(R.id.settings_video);
		if(getString(R.string.youtube_video).contentEquals("0")) {
			ivVideo.setVisibility(View.GONE);
		} else {
			ivVideo.setOnClickListener(new OnClickListener() {public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.youtube_video)));
				startActivity(intent);
			}});
		}
		
		ImageView ivMarket = (ImageView) findViewById(R.id.settings_apemarket);
		ivMarket.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.more_apps_url)));
			startActivity(intent);
		}});
		
		ImageView ivWebapps = (ImageView) findViewById(R.id.settings_webapps);
		ivWebapps.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.studio-portal.example/browser-tools/"));
			startActivity(intent);
		}});
		
		ImageView ivUpgrade = (ImageView) findViewById(R.id.settings_upgrade);
		if(getString(R.string.premium_url).contentEquals("0")) {
			ivUpgrade.setVisibility(View.GONE);
		} else {
			ivUpgrade.setOnClickListener(new OnClickListener() {public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.premium_url)));
				startActivity(intent);
			}});
		}
	}
	
	/**
	 * A finger press on the plate starts a scan, and lifting the finger or touching outside aborts
	 * it.
	 */
	private OnTouchListener scanplateTouched = new OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
	    	Log.println(Log.INFO, "Scanner Core", Integer.toString(event.getAction()));
	    	switch(event.getAction()) {
	    	case MotionEvent.ACTION_OUTSIDE: abortScan();
	    		return true;
	    	case MotionEvent.ACTION_UP: {abortScan();
	    		return true;}
	    	case MotionEvent.ACTION_DOWN: beginScan();
	    		return true;
	    	}
	        // Returns false for all other events, such as moves, so they are not consumed here.
	        return false;
	    }
	};
	
	private void abortScan() {
		// Acts only while scanning, so a scan whose animation has already finished still goes on
		// to its results.
		if(isScanning) {
			// The flag is cleared before clearAnimation, so if the animation's end callback fires,
			// it sees isScanning false and does not start the results.
			isScanning = false;
			isCalculating = false;
			fingerPrint.setVisibility(View.GONE);
			fingerClear.setVisibility(View.GONE);
			// mp is not null here, because beginScan always creates a player before isScanning can
			// be true.
			mp.stop();
		    mp.release();
			mp = MediaPlayer.create(this, R.raw.error);
			mp.start();
			fullBar.clearAnimation();
			powerLight.setImageResource(R.drawable.pwr_off);
			vibrator.cancel();
			statusBox.setText(getString(R.string.abort_message));
			fullBar.setVisibility(View.GONE);
		}
	}
	
	//Start the scan process
	private void beginScan() {
		//Return if currently doing anything
		if(isScanning || isCalculating) {return;}
		// Both flags are checked above, so a second press during a scan or during the calculating
		// pause is ignored.
		isScanning = true;
		//Setup ui for scan
		fingerPrint.setVisibility(View.VISIBLE);
		fingerClear.setVisibility(View.VISIBLE);
		// ImageView.setAlpha(int) uses a 0–255 scale, so 100 leaves the print partly transparent.
		fingerPrint.setAlpha(100);
		scanHeight = scanArea.getHeight();
		fullBar.setVisibility(View.VISIBLE);
		//Get and configure animation (Animate the scanning bar)
		topToBottom = new TranslateAnimation(0, 0, 10, scanHeight - 50);
		topToBottom.setDuration(500);
		// Each sweep lasts 500 ms, and reverse mode sends the bar back up on alternate sweeps;
		// with scanSpeed 3 there are 4 sweeps, so about 2 s, while 8 gives 4.5 s and 1 gives 1 s.
		topToBottom.setRepeatCount(scanSpeed);
		topToBottom.setRepeatMode(Animation.REVERSE);
		topToBottom.setFillBefore(false);
		topToBottom.setAnimationListener(animationListener);
		fullBar.startAnimation(topToBottom);
		//Turn power light on & start playing sound
		powerLight.setImageResource(R.drawable.pwr_on);
		// Releases any player left from an earlier abort or finished scan before creating the
		// scanning sound.
		if(mp != null) {mp.release();}
		mp = MediaPlayer.create(this, R.raw.scanning);
		mp.start();
	}
	
	private Animation.AnimationListener animationListener = new AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			// The flag tells a completed sweep apart from an aborted one, since an aborted scan
			// has already cleared isScanning.
			if(isScanning) {
				//Scan actually completed
				isCalculating = true;
				isScanning = false;
				mp.stop();
			    mp.release();
				mp = MediaPlayer.create(MoodRingActivity.this, R.raw.done);
				mp.start();
				//Make light green & insert calculating message
				powerLight.setImageResource(R.drawable.pwr_green);
				statusBox.setText(getString(R.string.calculating_message));
				//Cancel vibrator
				vibrator.cancel();
				fullBar.setVisibility(View.GONE);
				//Start calculate phase pause
				Handler handler = new Handler(); 
			    // Results appear after a 2000 ms pause, and isCalculating blocks new scans until
			    // showResults clears it.
			    handler.postDelayed(new Runnable() { 
			         public void run() { 
			        	 showResults();
			         } 
			    }, 2000); 	
			}
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {
			statusBox.setText(getString(R.string.progress_message));
			//Start repeating vibration
			 long[] pattern = {0, 100, 0};
			 vibrator.vibrate(pattern, 0);
		}
	};
	
	private void showResults() {
		isScanning = false;
		isCalculating = false;
		fingerPrint.setVisibility(View.GONE);
		fingerClear.setVisibility(View.GONE);
		fullBar.setVisibility(View.GONE);
		powerLight.setImageResource(R.drawable.pwr_off);
		String theReadout = getString(R.string.results_pre);
		// The readout is built in "###"-separated segments: each results_array segment has a
		// matching text in results_post at the same index, so results_post needs at least as many
		// segments as results_array.
		String[] allPost = getString(R.string.results_post).split("###");
		String[] allResults = getString(R.string.results_array).split("###");
		for(int i=0;i<allResults.length;i++) {
			String[] resultsList = allResults[i].split(",");
			String theResult;
			try {
				int bottomNumber = Integer.parseInt(resultsList[0]);
				int topNumber = Integer.parseInt(resultsList[1]);
				// A segment of two integers gives a value in that inclusive range; for "1,5",
				// Math.random() times 5 truncates to 0–4, and adding 1 gives 1–5.
				int randomInt = bottomNumber + (int)(Math.random() * ((topNumber - bottomNumber) + 1));
				theResult = Integer.toString(randomInt);
				// With pad_zeroes set to "Y", single-digit values get a leading zero, so 7 shows
				// as "07".
				if(getString(R.string.pad_zeroes).contentEquals("Y") && randomInt < 10) {
					theResult = "0" + theResult;
				}
			} catch (Exception e) {
				Random random = new Random();
				int randomInt = random.nextInt(resultsList.length);
				theResult = resultsList[randomInt];
			}
			// Gives results_pre, then for each segment a space, the value, a space and its post
			// text.
			theReadout += " " + theResult + " " + allPost[i];
		}
		CheckBox useCustom = (CheckBox) findViewById(R.id.checkBox1);
	    EditText customResponse = (EditText) findViewById(R.id.editText1);
	    // A checked custom box with non-blank text replaces the random readout, which is built
	    // anyway.
	    if(useCustom.isChecked() && customResponse.getText().toString().trim().length() > 0) {
	    	statusBox.setText(customResponse.getText().toString().trim() + "\n"  + getString(R.string.rescan_message));
	    } else {
	    	statusBox.setText(theReadout + "\n"  + getString(R.string.rescan_message));
	    }
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
	    // The menu key always toggles the panel, and the back key only closes it when it is open;
	    // both return true so the system does not act on them too.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	toggleSettings();
	    } else if (keyCode == KeyEvent.KEYCODE_BACK && menuOpen) {
	    	toggleSettings();
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	private void toggleSettings() {
		ScrollView svSettings = (ScrollView) findViewById(R.id.settingsBar);
    	if(menuOpen) {
    		svSettings.setVisibility(View.GONE);
    		menuOpen = false;
    	} else {
    		svSettings.setVisibility(View.VISIBLE);
    		menuOpen = true;
    		// Each time the panel opens, it is scrolled back to the top, so it does not reopen
    		// where it was left.
    		svSettings.fullScroll(ScrollView.FOCUS_UP);
    		svSettings.smoothScrollTo(0, 0);
    	} 
	}
	public void adClicked() {
		
	}
	public void adClosed(Ad ad, boolean completed) {
		
	}
	/**
	 * Shows the promo-video button only when ads are enabled and the manager still exists and
	 * reports a loaded ad, because the manager is null again after onPause.
	 */
	public void adLoadSucceeded(Ad ad) {
		ImageView ivPromoVideo = (ImageView) findViewById(R.id.settings_promovideo);
		if(getString(R.string.mobfox_id).contentEquals("0")) {
			ivPromoVideo.setVisibility(View.GONE);
		} else {
			if(mManager != null && mManager.isAdLoaded()) {
				ivPromoVideo.setVisibility(View.VISIBLE);
				ivPromoVideo.setOnClickListener(new OnClickListener() {public void onClick(View v) {
					playVideoAd();
				}});
			}
		}
	}
	public void adShown(Ad ad, boolean succeeded) {
		
	}
	public void noAdFound() {
		
	}
}
