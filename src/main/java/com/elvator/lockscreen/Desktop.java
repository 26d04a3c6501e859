/*
 * Home-screen activity that shows pages of launch items in a MainLaunchView, speaks page names
 * through SpeakManager, and opens or edits items on click and long press. onCreate applies global
 * theme and timing settings, requests permissions, runs init, registers one BroadcastReceiver for
 * package, screen, phone-state and layout-change broadcasts, loads the saved layout, then polls
 * until the grid reports how many items fit a page. Static fields carry the speech service binder
 * and the screen and resume timestamps that the receiver, onResume and onWindowFocusChanged share
 * to decide when to speak. Other screens return here through launchToPage or launchFocused, whose
 * intent extras onNewIntent reads to show a page or reopen a folder.
 */
package com.elvator.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import lib.core.service.ISpeakService;
import lib.core.settings.TimingSettings;
import lib.permission.request.PermissionCallback;
import lib.permission.request.PermissionEvent;
import lib.permission.request.PermissionRequester;
import lib.permission.request.builder.RequestBuilder;
import lib.tracking.activity.ActivityTracker;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.DeviceConfig;
import com.elvator.common.SpeechHelper;
import com.elvator.common.SpeakManager;
import com.elvator.common.SystemInfo;
import com.elvator.desktop.AppInstallUninstallReceiver;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.bean.LauncheType;
import com.elvator.desktop.AppUtils;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.view.MainLaunchView;
import com.elvator.desktop.view.LaunchItemClickListener;
import com.elvator.support.Fusion;
import com.elvator.support.R;

import java.lang.reflect.Method;
import java.util.List;

public class Desktop extends TouchFormActivity implements LaunchItemClickListener, PermissionCallback {

	/**
	 * Set and cleared only by serviceConnection; onResume rebinds when it is null or its binder no
	 * longer answers a ping.
	 */
	public static ISpeakService service = null; 

    /**
     * Created when the class loads, so it posts to the thread that first uses Desktop; it runs the
     * press-count reset, the two-key chord check and the layout poll.
     */
    private static final Handler handler = new Handler();
    
	/**
	 * Written by the receiver on screen off and on, and read by refreshOnResume.
	 */
	private static boolean screenOff = false;
	private static long screenOnTime = 0;
	/**
	 * Set at the start of onResume so refreshOnResume can tell a fresh resume from a later focus
	 * change.
	 */
	private static long resumeTime = 0;

    private MainLaunchView launchView;
    /**
     * Mirrors the last onWindowFocusChanged value; refreshOnResume speaks only while it is true.
     */
    private boolean hasFocus = false;
    /**
     * The last clicked or long-pressed item; onActivityResult removes it when request code 2 comes
     * back without RESULT_OK.
     */
    private LaunchItem currentItem;

    @Override
	public void onLayoutDone() {
	}

	@Override
	public void onEventReceived(PermissionEvent e) {
	}
    
    /**
     * Saves and notifies before the page search so it runs on the updated layout. If focusItem is
     * on pages 1 and 3, the loop ends with toPage = 3. If the item is on none, the caller's toPage
     * is kept and indexOf gives focusIndex -1.
     */
    public static void launchToPage(Activity context, int toPage, LaunchItem focusItem) {
        LaunchManager.getInstance().saveAndNotify(context);
        // A move may have deleted an emptied page before toPage, so the page holding the item is shown.
        for (int page = 0; page < LaunchManager.getInstance().getPageCount(); page++) {
            if (LaunchManager.getInstance().getPageItems(page).contains(focusItem)) {
                toPage = page;
            }
        }
        
        List<LaunchItem> pageItems = LaunchManager.getInstance().getPageItems(toPage);
        
        Intent intent = new Intent(context, Desktop.class);
        intent.putExtra("toPage", toPage);
        intent.putExtra("focusIndex", pageItems.indexOf(focusItem));
        context.startActivity(intent);
    }
    
    /**
     * No toPage extra is sent, so onNewIntent takes its folder branch and reopens the selected
     * item in SubDesktop with focusIndex.
     */
    public static void launchFocused(Activity context, LaunchItem folderData, int focusIndex) {
        LaunchManager.getInstance().saveAndNotify(context);
        LaunchManager.getInstance().setSelectedItem(folderData);
    	Intent intent = new Intent(context, Desktop.class);
    	intent.putExtra("focusIndex", focusIndex);
    	context.startActivity(intent);
    }
    
	/**
	 * Reads the page description aloud only when the window has focus, the screen is on, more than
	 * 500 ms have passed since the last screen-on broadcast, and less
	 * than 500 ms have passed since the last onResume.
	 */
	private void refreshOnResume() {
		// Example: screen on at t = 0 and onResume at t = 800 gives 800 > 500 and 0 < 500, so the
		// page name is spoken. The same onResume at t = 300 stays silent because the screen came
		// on too recently.
		if (hasFocus && !screenOff && System.currentTimeMillis() - screenOnTime > 500 &&
				System.currentTimeMillis() - resumeTime < 500) {
			SpeakManager.getInstance().speak(LaunchManager.getInstance().getCurrentPageName());
		}
	}

    private void init() {
        // Set first because serviceConnection hands this context to SpeakManager whenever the
        // speech service connects.
        DeviceConfig.context = this;
        SpeakManager.getInstance().init(this);

        // The same pixel size goes to both SpeakManager and DeviceConfig, so the two share one
        // idea of the screen size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        SpeakManager.getInstance().setScreenSize(dm.widthPixels, dm.heightPixels);
        DeviceConfig.setScreenSize(dm.widthPixels, dm.heightPixels);
        
        // 开机刚开始的时候，启动锁屏服务
        if (SystemClock.elapsedRealtime() < 45 * 1000) {
            // elapsedRealtime counts from boot, so 45 * 1000 limits this to the first 45 s. The
            // package is named so the intent reaches only that package's service, and fromBoot
            // marks the start as boot-time.
            Intent intent = new Intent("com.elvator.lockscreen.LockScreenService");
            intent.setPackage("com.elvator.lockscreen.kc");
            intent.putExtra("fromBoot", true);
            startService(intent);
        }

        mEnterString = getString(R.string.app_name);
        mContextHelpString = getString(com.elvator.desktop.kc.R.string.desktop_h);
        
        desktopHelper = new SpeechHelper(getString(R.string.app_name), "desktop", this);
        
        // RoleManager is reached by reflection and asked for the home role only when AppUtils
        // finds no home app. Request code 3 has no case in onActivityResult, so the result only
        // passes to super. Any exception, including a missing class or method, is printed and the
        // desktop carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        	try {
	        	if (!AppUtils.hasHomeApp(this)) {
	        		Object roleManager = getSystemService(Context.ROLE_SERVICE);
	        	    Class<?> roleManagerClass = Class.forName("android.app.role.RoleManager");  
	        	    Method createRequestRoleIntent = roleManagerClass.getDeclaredMethod("createRequestRoleIntent", String.class);  
	        	    Intent intent = (Intent) createRequestRoleIntent.invoke(roleManager, "android.app.role.HOME");
	        		startActivityForResult(intent, 3);
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }

    }

	/**
	 * While setup is unfinished the item is kept and only an installing message is spoken. After
	 * setup it is removed, a shortcut or app message is announced by item type, and the layout is
	 * saved and notified.
	 */
	private void onItemMissing(LaunchItem data) {
        if (!AppUtils.isSetupDone()) {
            SpeakManager.getInstance().speak(getString(com.elvator.desktop.kc.R.string.app_is_being_instal));
            return;
        }

        String tip = data.getType() == LauncheType.ShorCut ? getString(com.elvator.desktop.kc.R.string.shortcut_is_no_long) : getString(com.elvator.desktop.kc.R.string.the_app_has_been_un);
        LaunchManager.getInstance().removeItem(data);
        SpeakManager.getInstance().announce(tip);
        LaunchManager.getInstance().saveAndNotify(this);
	}
	
    /**
     * One instance is registered under both filters in registerReceivers. pressCount lives in this
     * instance and counts system-dialog closes that carry no reason extra.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
    	private int pressCount = 0;
        
        // Both fullscreen helpers act only when Build.MANUFACTURER equals the fixed string and do
        // nothing on other devices.
        public void enterFullscreen() {
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                Desktop.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                Desktop.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        
        public void exitFullscreen() {
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                Desktop.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Desktop.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
		}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // Each reason-less close posts its own reset 1000 ms later. Closes at 0 and 600 ms
                // make pressCount 2 and send the sleep broadcast; closes at 0 and 1200 ms do not,
                // because the reset at 1000 ms cleared the first.
                String reason = intent.getStringExtra("reason");
                if (null == reason) {
                	++pressCount;
                	// 1000MS内的两下
                	handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							pressCount = 0;
						}
                	}, 1000);
                	if (pressCount == 2) {
                        Intent intentSleep = new Intent();
                        intentSleep.setAction("com.android.broadcast.SYSTEM_OPERATION");
                        intentSleep.putExtra("so",
                        		"sleep");
                        context.sendBroadcast(intentSleep);
                	}
                }
                return;
            }
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
                enterFullscreen();
                return;
            } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                // An idle phone state returns the window to fullscreen, and any other state
                // (ringing or in a call) leaves fullscreen.
                if (intent.getExtras().getString(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    enterFullscreen();
                    return;
                } else {
                    exitFullscreen();
                    return;
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            	screenOff = false;
            	screenOnTime = System.currentTimeMillis();
                exitFullscreen();
                return;
            } else if (action.equals("com.elvator.desktop.action.launchchanged")) {
            	// Shows the current page again from LaunchManager, so any change that sends this
            	// broadcast appears at once.
            	launchView.setItems(LaunchManager.getInstance().getCurrentPageItems(), LaunchManager.getInstance().getCurrentPageName());
                return;
            } else if (!action.equals(Intent.ACTION_PACKAGE_ADDED) && !action.equals(Intent.ACTION_PACKAGE_REMOVED)
                    && !action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                return;
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED) && 
            		intent.getDataString() != null) {
            	// A package data string has the form "package:<name>", so index 1 holds the
            	// package name.
            	String[] packageInfo = intent.getDataString().split(":");
            	// 安装了该包时，绑定其中的朗读服务
            	if (packageInfo != null && packageInfo.length >= 2 &&
            			TextUtils.equals(packageInfo[1], "com.elvator.phoneapp.kc")) {
                    Intent speakServiceIntent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
                    speakServiceIntent.setClassName("com.elvator.phoneapp.kc", 
                    		"com.elvator.phoneapp.SpeakServiceForApp");
                    // When bindService returns false, SpeakManager is given whatever service the
                    // static field holds, which may still be null.
                    if (!bindService(speakServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                        SpeakManager.getInstance().setService(service, Desktop.this, serviceConnection);
                    }
            	}
            }
            AppInstallUninstallReceiver.handlePackageChange(context, intent);
        }
    };

    /**
     * Turns the raw binder into an ISpeakService, stores it in the static field and passes it to
     * SpeakManager. On disconnect null is passed, so SpeakManager and onResume both see that no
     * service is bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Desktop.service = ISpeakService.Stub.asInterface(service);
            SpeakManager.getInstance().setService(Desktop.service, DeviceConfig.context, serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Desktop.service = null;
            SpeakManager.getInstance().setService(Desktop.service, DeviceConfig.context, serviceConnection);
        }
        
    };

    @Override
    public void onItemLongPress(LaunchItem data) {
        currentItem = data;
    	// 打开编辑页面
        EditActivity.openEditor(this, data);
    }

    /**
     * Any exception from launch is taken to mean the target is gone, so onItemMissing removes the
     * item once setup is done.
     */
    @Override
    public void onItemClick(LaunchItem data) {
        currentItem = data;
        try {
            data.launch(this);
        } catch (Exception e) {
            e.printStackTrace();
            onItemMissing(data);
        }
    }

    /**
     * Time the current Back plus Delete chord was first held, or 0 when no delayed check is
     * waiting.
     */
    private long keyDownTime = 0;
    /**
     * Lets onWindowFocusChanged skip initDefaultItems on the first focus, since the poll started
     * in onCreate already calls it.
     */
    private boolean firstFocus = true;
    private SpeechHelper desktopHelper;
    /**
     * Down state for Back and Delete only, keyed by key code; released keys are stored as false.
     */
    private final SparseBooleanArray keyStates = new SparseBooleanArray();
    private boolean longPressHandled = false;
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
        
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Each down and up is forwarded to the launch view before the chord logic runs, and
            // the event still goes on to super.
            launchView.dispatchKeyDown(event.getKeyCode(), event);
            
            
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
                keyStates.put(keyCode, true);
                // 判断是否同时按下了两个键
                if (keyStates.get(KeyEvent.KEYCODE_BACK, false) && keyStates.get(KeyEvent.KEYCODE_DEL, false)) {
                    // A zero keyDownTime means no check is pending, so holding both keys schedules
                    // only one delayed check, and none once this chord has switched, so the key's
                    // repeats do not switch again. The check clears keyDownTime whether or not it
                    // switched, and releasing either key cancels the switch by clearing the key
                    // state.
                    if (keyDownTime == 0 && !longPressHandled) {
                        keyDownTime = System.currentTimeMillis();
                        longPressHandled = false;
                        // 两键同时按住1秒后切换版本
                        handler.postDelayed(() -> {
                            long currentTime = System.currentTimeMillis();
                            if (keyStates.get(KeyEvent.KEYCODE_BACK, false) &&
                                    keyStates.get(KeyEvent.KEYCODE_DEL, false) &&
                            		!longPressHandled &&
                                    currentTime - keyDownTime >= 1000) {
                                // Switching sets version mode 0, makes sure the phone shortcuts
                                // exist, and shows and speaks a confirmation.
                                if (DeviceConfig.canSwitchVersion(this)) {
                                    DeviceConfig.setVersionMode(this, 0);
                                    LaunchManager.getInstance().ensurePhoneShortcuts(this);

                                    String msg = getString(com.elvator.desktop.kc.R.string.switch_to_4g_version);
                                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                                    Fusion.syncTTS(msg);
                                }
                                // Set even when switching is not allowed, so the held chord does
                                // nothing more until a key is released.
                                longPressHandled = true;
                            }
                            keyDownTime = 0;
                        }, 1000);
                    }
                }
            }
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
            launchView.dispatchKeyUp(event.getKeyCode(), event);
            
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
                // Releasing either key clears the chord state, so a check already posted finds a
                // key up and does not switch.
                keyStates.put(keyCode, false);
                keyDownTime = 0;
                longPressHandled = false;
            }
		}

		return super.dispatchKeyEvent(event);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1000 passes a successful result to desktopHelper. Code 2 treats any result other
		// than RESULT_OK as the last tapped item being missing. Other codes are ignored here.
		switch (requestCode) {
		case 1000:
			if (resultCode == RESULT_OK) {
				desktopHelper.handleResult();
			}
			break;
		case 2:
			if (resultCode != RESULT_OK) {
				onItemMissing(currentItem);
			}
			break;
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
        // super is never called, so Back never closes the desktop and only tries to collapse the
        // status bar. collapse is tried first and collapsePanels if that method does not exist;
        // every other failure is ignored.
        try {
        	try {
	            Object statusBar  = getSystemService("statusbar");
	            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
	            Method collapse = statusbarManager.getMethod("collapse");
	            collapse.invoke(statusBar);
        	} catch (NoSuchMethodException me) {
	            Object statusBar  = getSystemService("statusbar");
	            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
				Method collapse = statusbarManager.getMethod("collapsePanels");
				collapse.invoke(statusBar);
        	}
        } catch (Exception ex) {
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Global theme and timing values are set right after super.onCreate, before any views or
		// helpers are made.
		ListTouchFormActivity.LISTTOUCHFORMTHEME = ListTouchFormActivity.LISTTOUCHFORMTHEME_1;
		TimingSettings.shortInterval = 1000;
		TimingSettings.longInterval = 1500;
		
        // Runs only above API 16. Request code 110 reports to this activity, whose onEventReceived
        // does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            String[] permissions = {
            		Manifest.permission.WRITE_EXTERNAL_STORAGE,
            		Manifest.permission.READ_PHONE_STATE,
            		Manifest.permission.READ_SMS
            };
            RequestBuilder permissionManager = PermissionRequester.with(this);
            permissionManager.permissions(permissions);
            permissionManager.request(110, this);
        }
        
        // init comes before setContentView, so the speech setup and screen size are ready before
        // the view is built. loadLayout runs before setLaunchData so the view gets the saved
        // current page.
        init();
        
        registerReceivers();
        
        setContentView(com.elvator.desktop.kc.R.layout.launch_grid);
        launchView = findViewById(com.elvator.desktop.kc.R.id.app_layout);

        LaunchManager.getInstance().loadLayout(this);

        launchView.setLaunchData(this, LaunchManager.getInstance().getCurrentPageItems(), LaunchManager.getInstance().getCurrentPageName());

        firstFocus = true;
        // 等布局完成，获取到实际行列数后再激活
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A negative count means the grid has not been measured yet, so the check repeats
                // every 500 ms. Any count of 0 or more is accepted, and only then are the page
                // size and default items set.
                int itemCountPerScreen = launchView.getMaxVisibleItemCount();
                if (itemCountPerScreen < 0) {
                    handler.postDelayed(this, 500);
                } else {
                    LaunchManager.getInstance().setItemsPerPage(itemCountPerScreen);
                    LaunchManager.getInstance().initDefaultItems(Desktop.this);
                }
            }
        }, 500);
	}
	
	/**
	 * Package broadcasts carry a package: data URI, so their filter needs that scheme. The other
	 * actions carry no data, so they use a second filter without one. System-dialog closes are
	 * watched only when the device signature equals the fixed string.
	 */
	private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);        
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
        
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("com.elvator.desktop.action.launchchanged");
        if (SystemInfo.getDeviceSignature().equals("alps_TM1_ratech72_wet_rlk_lca")) {
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }
        registerReceiver(receiver, filter);
	}

	@Override
    protected void onDestroy() {
        // Runs before unregistering, and the receiver is unregistered even when unbinding throws.
        try {
        	// This unbinds whether or not the connection has arrived. Failures while unbinding, as
        	// for a connection never bound, are ignored so the receiver is still unregistered.
        	unbindService(serviceConnection);
        }
        catch (Exception e) {
        }
        if (receiver != null) {
        	unregisterReceiver(receiver);
        }
		super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // toPage wins when both extras are present. A missing focusIndex becomes -1.
        if (intent.hasExtra("toPage")) {
            int toPage = intent.getIntExtra("toPage", -1);
            int focusIndex = intent.getIntExtra("focusIndex", -1);
            launchView.showPage(toPage, focusIndex);
        } else if (intent.hasExtra("focusIndex")) {
            int focusIndex = intent.getIntExtra("focusIndex", -1);

            LaunchItem current = LaunchManager.getInstance().getSelectedItem();
            SubDesktop.startWithMode(this, SubDesktop.StartMode.FOLDER, current, focusIndex);
        }
    }
    
    private long lastPauseTime = 0;

    @Override
    public void onPause() {
        super.onPause();
        // Recorded so onResume can tell a pause followed almost at once by a resume.
        lastPauseTime = System.currentTimeMillis();
        ActivityTracker.onPause(this);
        launchView.cancelTip();
    }

    @Override
    public void onResume() {
    	// Set before refreshOnResume runs, so its 500 ms check passes within this call.
    	resumeTime = System.currentTimeMillis();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm.isScreenOn()) {
        	if (getWindow() != null) {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            	// The keyguard-dismiss flag is added only below Android O; from O on,
	            	// addFlags(0) changes nothing.
	            	getWindow().addFlags(0);
        		} else {
	            	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        		}
        	}

            refreshOnResume();
        }
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		super.onResume();
        
        // 刚暂停就恢复时回到第一页
        if (Math.abs(System.currentTimeMillis() - lastPauseTime) < 30 &&
                DeviceConfig.shouldReturnToFirstPage()) {
            // Example: a pause at t = 1000 and a resume at t = 1020 differ by 20 ms, under 30, so
            // the view returns to the first page if DeviceConfig allows it. lastPauseTime is then
            // set to 0, so a later resume with no new pause measures from 0 and does not reset.
            launchView.resetToFirstPage();
        }
        lastPauseTime = 0;
        ActivityTracker.onResume(this);
        
        // Also rebinds when the stored binder has died, not only when no service was ever
        // connected.
        if (service == null || !service.asBinder().pingBinder()) {
            SpeakManager.bindSpeakService(Desktop.this, serviceConnection);
        }
        desktopHelper.resume();
        SpeakManager.getInstance().reset();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	this.hasFocus = hasFocus;
    	// Gaining focus enforces fullscreen again and rechecks speaking. After the first focus,
    	// each later focus gain reruns initDefaultItems.
    	if (hasFocus) {
            refreshOnResume();
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    				WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		
    		if (!firstFocus) {
    			LaunchManager.getInstance().initDefaultItems(Desktop.this);
    		} else {
    			firstFocus = false;
    		}
    	}
    }

}
