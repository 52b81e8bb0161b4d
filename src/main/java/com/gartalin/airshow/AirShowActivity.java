/*
 * Hosts the main screen as a ViewFlipper that holds the photo, video, audio, APK and document
 * views, whose displayed child follows playState.viewType. networkListener is registered with the
 * service's clientManager, mediaBridge and serverManager in onResume and removed in onPause.
 * applyMediaState takes each new MediaDescriptor and compares it with a snapshot of playState to
 * decide which players stop and which child to show, and for some sources it defers the switch to
 * switchViewTask. Around that, the activity shows the local IP address and a QR code, restarts or
 * exits the process on flags read in onResume, and offers static helpers for toasts, the IP
 * address and a bundled APK's version code.
 */
package com.gartalin.airshow;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.gartalin.airshare.ApkUtils;
import com.gartalin.airshare.FileUtils;
import com.gartalin.airshare.NetworkDetector;
import com.gartalin.airshare.NetworkStateListener;
import com.gartalin.libs.NativeWrapper;

import java.io.File;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.Objects;

public class AirShowActivity extends Activity implements View.OnClickListener {

	private ViewFlipper viewFlipper;
	PlaybackControl playerControl;
    ASPhotoView photoView;
    ASVideoView videoView;
    ASAudioView audioView;
    ShareFileView apkView;
    ShareFileView documentView;
    /**
     * mediaType and source are -1 when nothing is recorded, and viewType doubles as the
     * ViewFlipper child index, with 0 being the idle child.
     */
    MediaDescriptor playState = new MediaDescriptor();

    boolean networkReady;
    ServiceCallback networkListener = new ServiceCallback(this);

	long lastResumeTime;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, including the copy that restartApp schedules, see
		// this intent rather than the one that created the activity.
		setIntent(intent);
		handleIntentExtras(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (!NativeWrapper.verify()) finish();
		AirShowService.start(this, true);
        NetworkDetector.registerCallback(getApplicationContext(), connectionListener);
		handleIntentExtras(getIntent());
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		setContentView(R.layout.activity_air_show);
		viewFlipper = (ViewFlipper)findViewById(R.id.main_view_flipper);
        photoView = (ASPhotoView)findViewById(R.id.photo_view);
        videoView = (ASVideoView)findViewById(R.id.as_video_view);
        audioView = (ASAudioView)findViewById(R.id.audio_view);
        apkView = (ASApkView)findViewById(R.id.apk_view);
        documentView = (ASDocumentView)findViewById(R.id.document_view);
		findViewById(R.id.main_setting).setOnClickListener(this);
		findViewById(R.id.main_exit).setOnClickListener(this);
		findViewById(R.id.main_refresh).setOnClickListener(this);
        videoView.setErrorListener(new ActivityErrorCallback(this));
        audioView.setErrorListener(new ActivityErrorListener(this));
        networkReady = NetworkDetector.isNetworkConnected(this);

        // This receiver stays registered until onDestroy, unlike the manager listeners, which
        // follow onResume and onPause.
        IntentFilter ethernetFilter = new IntentFilter("android.net.conn.ETHERNET_STATE_CHANGED");
        ethernetFilter.addAction("android.net.conn.ETHERNET_DONGLE_IN");
        ethernetFilter.addAction("android.net.conn.ETHERNET_DONGLE_OUT");
        registerReceiver(mReceiver, ethernetFilter);
	}

	private boolean refreshPending = false;
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_setting:
			openSettings();
			break;
		case R.id.main_exit:
            finish();
			break;
		case R.id.main_refresh:
			// Every refresh press refreshes clientManager and puts serverManager online.
			// mediaBridge gets refresh when refreshPending is set, which also clears the flag, and
			// wakeLastThread otherwise.
			if (refreshPending) {
				refreshPending = false;
	            AirShowService.mediaBridge.refresh();
			} else {
	            AirShowService.mediaBridge.wakeLastThread();
			}
			AirShowService.clientManager.refresh();
			AirShowService.serverManager.setOnline(true, true);
			break;
		}
	}

    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // enlarge the toast text, where the toast has a view of its own
        if (toast.getView() != null) {
            TextView tv = (TextView)toast.getView().findViewById(android.R.id.message);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); 
            tv.setPadding(20, 20, 20, 20);
        }
        toast.show();
    }

    public static boolean isDismissAllowed(Context context) {
        // An absent dismiss_allow setting counts as allowed, because the default passed here is 1.
        return Settings.System.getInt(context.getContentResolver(), "dismiss_allow", 1) != 0;
    }

	/**
	 * Milliseconds before switchViewTask runs after a deferred request from source 0 or 1.
	 */
	private static final int SWITCH_DELAY = 2500;
	/**
	 * The three flip methods differ only in their animation pair: onViewTypeChanged uses this one
	 * when returning to child 0, flipToChildAlt when leaving child 0, and flipToChildOther between
	 * two non-zero children.
	 */
	private void flipToChild(int child) {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_enter_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_enter_out));
		viewFlipper.setDisplayedChild(child);
	}

	private void flipToChildAlt(int child) {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_back_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_back_out));
		viewFlipper.setDisplayedChild(child);
	}

	private void flipToChildOther(int child) {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_other_in));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_other_out));
		viewFlipper.setDisplayedChild(child);
	}

	void restartApp() {
		showToast(this, getString(R.string.app_restarting));
		unregisterListeners();
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0,
														 new Intent(getIntent()), 0);
		// The alarm fires 2700 ms from now with a copy of the current intent, which is 700 ms
		// after the ExitProcessRunnable posted for 2000 ms; listeners are detached before either
		// is scheduled.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2700, intent);
		mHandler.postDelayed(new ExitProcessRunnable(this), 2000);
	}

    private NetworkStateListener connectionListener = new ActivityConnectivityListener(this);
    private BroadcastReceiver mReceiver = new EthernetStateReceiver(this);

	Runnable switchViewTask = new RefreshRunnable(this);

	/**
	 * Pairs with unregisterListeners, which removes the same three listeners and then calls
	 * releaseClients.
	 */
	private void attachListeners() {
		AirShowService.initClients(getApplicationContext());
		AirShowService.clientManager.addListener(networkListener);
		AirShowService.mediaBridge.addListener(networkListener);
		AirShowService.serverManager.addListener(networkListener);
		apkView.setCallback(AirShowService.serverManager);
		documentView.setCallback(AirShowService.serverManager);
	}

	private void stopPlayers(MediaDescriptor state) {
		// Does nothing when mediaType or source is negative, as it is after a reset; otherwise
		// both players and all three managers stop for that mediaType.
		if (state.mediaType >= 0 && state.source >= 0) {
            videoView.stop(true);
            audioView.stop(true);
			AirShowService.clientManager.stopMedia(state.mediaType);
            AirShowService.serverManager.stopMedia(state.mediaType);
            AirShowService.mediaBridge.stopMedia(state.mediaType);
		}
	}

	Handler mHandler = new Handler();

	private void stopOutdatedPlayers(MediaDescriptor first, MediaDescriptor second) {
        if (first.mediaType >= 0 && first.source >= 0 &&
            first.viewType != 0) {
			if (first.source == 1) {
				boolean differentUser = (first.source != second.source);
				boolean differentMedia = (first.mediaType != second.mediaType);
				// This is true when either the source or the mediaType differs. For example, with
				// first at source 1 and mediaType 3, a second request from source 1 for mediaType
				// 3 calls videoView.stop(false) and leaves clientManager alone.
				boolean stopMedia = differentUser || (differentUser == false && differentMedia);
				if (stopMedia) {
					AirShowService.clientManager.stopMedia(first.mediaType);
				}
                if (first.mediaType == 3) {
                    videoView.stop(stopMedia);
                } else if (first.mediaType == 1) {
                    audioView.stop(stopMedia);
                }
			} else if (first.source == 2) {
				boolean differentUser = (first.source != second.source);
				boolean differentMedia = (first.mediaType != second.mediaType);
				boolean stopMedia = differentUser || (differentUser == false && differentMedia);
                if (first.mediaType == 3) {
                    videoView.stop(stopMedia);
                } else if (first.mediaType == 1) {
                    audioView.stop(stopMedia);
                }
			} else {
				// For any other source only the source is compared, and mediaType 0 reaches
				// mediaBridge only when the source changed.
				boolean differentUser = (first.source != second.source);
                if (first.mediaType == 3) {
                    videoView.stop(differentUser);
                } else if (first.mediaType == 1 ||
                           first.mediaType == 2) {
                    audioView.stop(differentUser);
                } else if (first.mediaType == 0) {
                    if (differentUser) {
                        AirShowService.mediaBridge.stopMedia(first.mediaType);
                    }
                }
			}

		}
	}

	private void updatePlayers(MediaDescriptor first, MediaDescriptor second) {
        // Unlike stopOutdatedPlayers, this acts on the incoming descriptor. For source 1 or 2 the
        // matching player always stops with hasNext true, and source 1 also stops clientManager.
        // Other sources are compared against first, and mediaType 4 or 6 closes the APK or
        // document view.
        if (second.mediaType >= 0 && second.source >= 0) {
            if (second.source == 1) {
				AirShowService.clientManager.stopMedia(second.mediaType);
                if (second.mediaType == 3) {
                    videoView.stop(true);
                } else if (second.mediaType == 1) {
                    audioView.stop(true);
                }
            } else if (second.source == 2) {
                if (second.mediaType == 3) {
                    videoView.stop(true);
                } else if (second.mediaType == 1) {
                    audioView.stop(true);
                }
			} else {
				boolean differentUser = (second.source != first.source);
                if (second.mediaType == 3) {
                    videoView.stop(differentUser);
                } else if (second.mediaType == 1 ||
                           second.mediaType == 2) {
                    audioView.stop(differentUser);
                } else if (second.mediaType == 0) {
                    if (differentUser) {
                        AirShowService.mediaBridge.stopMedia(second.mediaType);
                    }
                } else if (second.mediaType == 4) {
                    apkView.closeIfVisible();
                } else if (second.mediaType == 6) {
                    documentView.closeIfVisible();
                }
			}
		}
	}

    private boolean startedFromService = false;
	void onViewTypeChanged(int viewTypeFirst, int viewTypeSecond) {
		// viewTypeFirst is the previous child and viewTypeSecond the new one. Moving to 0 clears
		// playState and then either finishes, when launched by the service, or flips back. Leaving
		// 0 flips to playState.viewType, which applyMediaState has just set to the new value.
		if (viewTypeFirst == viewTypeSecond) {
			if (viewTypeSecond == 0) {
                playState.mediaType = -1;
                playState.source = -1;
			}
		} else {
			if (viewTypeSecond == 0) {
                MediaDescriptor tmp = new MediaDescriptor();
                tmp.mediaType = -1;
                tmp.source = -1;
                tmp.viewType = 0;
				playState.copyFrom(tmp);
                if (startedFromService) {
                    finish();
                } else {
                    flipToChild(viewTypeSecond);
                }
            } else if (viewTypeFirst == 0) {
				flipToChildAlt(playState.viewType);
			} else {
                flipToChildOther(viewTypeSecond);
			}
		}
	}

	void applyMediaState(MediaDescriptor descriptor, boolean alreadyHalted) {
		MediaDescriptor copy = new MediaDescriptor(playState);

		// alreadyHalted chooses between cancelling any pending switch and running
		// stopOutdatedPlayers, or running updatePlayers. The view changes only when halted or when
		// the source is unchanged; otherwise playState stays as it was.
		if (alreadyHalted) {
			mHandler.removeCallbacks(switchViewTask);
			stopOutdatedPlayers(copy, descriptor);
		} else {
			updatePlayers(copy, descriptor);
		}

		if (alreadyHalted || copy.source == descriptor.source) {
			// Maps mediaType 3 to viewType 2, 0 to 1, 4 to 4, 6 to 5, and 1 or 2 to 3; any other
			// mediaType keeps the descriptor's own viewType.
			if (descriptor.mediaType == 3) {
                descriptor.viewType = 2;
			} else if (descriptor.mediaType == 0) {
                descriptor.viewType = 1;
            } else if (descriptor.mediaType == 4) {
                descriptor.viewType = 4;
            } else if (descriptor.mediaType == 6) {
                descriptor.viewType = 5;
            } else if (descriptor.mediaType == 1 ||
                       descriptor.mediaType == 2) {
                descriptor.viewType = 3;
			}

			if (alreadyHalted == false) {
				// Sources 0 and 1 defer the switch: removing the callback before posting keeps a
				// single pending task, and playState takes the descriptor now without a flip.
				// Other sources force viewType 0. For example, with playState at source 2 and
				// viewType 2, a source 2 request leads to onViewTypeChanged(2, 0).
				if (descriptor.source == 0 ||
					descriptor.source == 1) {
					mHandler.removeCallbacks(switchViewTask);
					mHandler.postDelayed(switchViewTask, SWITCH_DELAY);
					playState.copyFrom(descriptor);
					return;
				} else {
                    descriptor.viewType = 0;
                }
			}

			// playState is updated before onViewTypeChanged, because that method reads
			// playState.viewType when leaving child 0.
			playState.copyFrom(descriptor);
			onViewTypeChanged(copy.viewType, descriptor.viewType);
		}
	}

    /**
     * Besides the listeners, this releases the service clients and the network callback; it runs
     * from restartApp and exitCompletely, not from onPause.
     */
    private void unregisterListeners() {
		AirShowService.clientManager.removeListener(networkListener);
		AirShowService.mediaBridge.removeListener(networkListener);
		AirShowService.serverManager.removeListener(networkListener);
        AirShowService.releaseClients();
        NetworkDetector.unregisterCallback(getApplicationContext(), connectionListener);
    }

	private void exitCompletely() {
		showToast(this, getString(R.string.app_exiting));
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The alarm is cancelled only when a service instance exists. Clearing the flag keeps the
		// next onResume from running exitCompletely again.
		if (AirShowService.getInstance() != null) AirShowService.getInstance().cancelAlarm(0L, alarmManager);
		AirShowPrefs.setFlag(this, "exit_completely", false);
		unregisterListeners();
        mHandler.postDelayed(new ProcessKillRunnable(this), 2500);
	}

	@Override
	protected void onDestroy() {
        Log.d("AirShowActivity", "onDestroy");
        unregisterReceiver(mReceiver);
        NetworkDetector.unregisterCallback(getApplicationContext(), connectionListener);
        super.onDestroy();
	}

	@Override
	protected void onResume() {
        Log.d("AirShowActivity", "onResume");
		super.onResume();
		lastResumeTime = 0;
        // The exit flag is checked before the config-changed flag, and each branch clears its own
        // flag so that it acts only once.
        if (AirShowPrefs.getFlag(this, "exit_completely")) {
            exitCompletely();
		} else if (AirShowPrefs.isConfigChanged(this)) {
			AirShowPrefs.setConfigChanged(this, false);
            restartApp();
        } else {
			// The normal path gives photoView the object returned by getDmr and replays pending
			// events to networkListener before registering it with the managers.
			photoView.nativeLib = AirShowService.mediaBridge.getDmr();
            AirShowService.dispatchPending(networkListener);
			attachListeners();
            AirShowService.detachAudioView();
            refreshIpInfo();
		}
	}

	@Override
	protected void onPause() {
        Log.d("AirShowActivity", "onPause");
		super.onPause();
        // Video always stops when the activity leaves the foreground. The audio view is handed to
        // the service only when playState.mediaType is 1; otherwise null is passed.
        videoView.stop(true);
        mHandler.removeCallbacks(switchViewTask);
		AirShowService.clientManager.removeListener(networkListener);
		AirShowService.mediaBridge.removeListener(networkListener);
		AirShowService.serverManager.removeListener(networkListener);
        AirShowService.attachAudioView(playState.mediaType == 1 ? audioView : null);
	}

    @Override
    public void onBackPressed() {
        // At child 0 the default back handling runs. Elsewhere the players stop; when launched by
        // the service, playState is reset before leaving, and otherwise
        // onViewTypeChanged(viewType, 0) resets it and flips back.
        if (playState.viewType == 0) {
            super.onBackPressed();
        } else {
            stopPlayers(playState);
            if (startedFromService) {
                MediaDescriptor tmp = new MediaDescriptor();
                tmp.mediaType = -1;
                tmp.source = -1;
                tmp.viewType = 0;
                playState.copyFrom(tmp);
                super.onBackPressed();
            } else {
                onViewTypeChanged(playState.viewType, 0);
            }
        }
    }

	AudioManager mAudioManager;

	private void openSettings() {
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e("AirShowActivity", e.getMessage());
		}
	}

    private static boolean isDhcpMode(Context ctx) {
        String dhcp = Settings.System.getString(ctx.getContentResolver(), "eth_use_static_ip");
        // An absent setting or "0" counts as DHCP mode; any other value does not.
        if (dhcp == null || dhcp != null && dhcp.equals("0")) {
            return true;
        }
        return false;
    }

    public static String getLocalIpAddress(Context ctx) {
        // pair holds the IPv4 address at index 0 and its network interface at index 1.
        Object[] pair = FileUtils.getLocalInetAddress();
        String ipaddr = null;
        if (pair != null && pair[0] != null) {
			Inet4Address ia = (Inet4Address)pair[0];
            NetworkInterface iface = (NetworkInterface)pair[1];
            if (ia != null) ipaddr = ia.getHostAddress().toString();
            if (iface != null) {
                String name = iface.getName();
                // For an interface whose name contains "eth" in DHCP mode, the system property
                // replaces the interface address. A result of "ok" returns dhcp.eth0.ipaddress,
                // and any other result returns null even though an address was found.
                if (name != null && name.contains("eth") && isDhcpMode(ctx)) {
                    String result = SystemProperties.get("dhcp.eth0.result");
                    if (result != null && result.equalsIgnoreCase("ok")) {
                        ipaddr = SystemProperties.get("dhcp.eth0.ipaddress", null);
                    } else {
                        ipaddr = null;
                    }
                }
            }
        }
        return ipaddr;
    }

	final void refreshIpInfo() {
		TextView vi = (TextView)findViewById(R.id.main_info_ip);
		boolean valid = false;
		String fmtIp = "";
        String ipAddress = getLocalIpAddress(getApplicationContext());
		if (ipAddress != null) {
			valid = true;
		}

		// Make QR code
        if (valid) {
            fmtIp = getString(R.string.main_fmt_ip, "http://" + ipAddress);
            ImageView qrView = (ImageView)findViewById(R.id.imageview_qr_ip);
            // The QR text is the address URL followed by the APK file name, or by a bare slash
            // when no APK is found, drawn at 100 by 100.
            Bitmap bitmap = QrCodeGenerator.encode("http://" + ipAddress + "/" + Objects.toString(findAirShareApkName(), ""),
                                                   100, 100);
            if (bitmap != null) {
                qrView.setVisibility(View.VISIBLE);
                qrView.setImageBitmap(bitmap);
            } else {
                qrView.setVisibility(View.GONE);
            }
        } else {
            ImageView qrView = (ImageView)findViewById(R.id.imageview_qr_ip);
            qrView.setVisibility(View.GONE);
        }

		// With no address, fmtIp stays empty, the QR view is hidden and the network label turns
		// red.
		vi.setText(getString(R.string.main_ip, fmtIp));

		vi = (TextView)findViewById(R.id.main_info_network);
        if (valid) {
            vi.setText(R.string.network_connected);
            vi.setTextColor(Color.WHITE);
        } else {
            vi.setText(R.string.network_not_connected);
            vi.setTextColor(Color.RED);
        }
	}

	public static PackageParser.Package parseApkPackage(String path) {
        return ApkUtils.parseApk(Uri.fromFile(new File(path)));
    }

	public static String findAirShareApkName() {
		File aircontrolDir = new File("/system/wmtapp/aircontrol");
		// Returns the first listed name that ends in "apk" and contains the required substring;
		// File.list promises no order, so with several matches the choice is not fixed. Returns
		// null when the directory is absent or nothing matches.
		if (aircontrolDir.isDirectory()) {
			String[] files = aircontrolDir.list();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					String file = files[i];
					if (file.endsWith("apk") && file.contains("AirShare")) {
						return file;
					}
				}
			}
		}
		return null;
	}

    private static PackageParser.Package airShareApk;
    public static int getAirShareVersionCode() {
        int versionCode = 0;
        // The parsed package is cached in airShareApk. A missing file or a failed parse leaves it
        // null, which returns 0 and retries on the next call.
        if (airShareApk == null) {
            String fileName = findAirShareApkName();
            if (fileName == null) {
                Log.w("AirShowActivity", "getAirShareVersionCode error ----> AirShare apk not exist");
                return versionCode;
            }

            String apkPath = "/system/wmtapp/aircontrol/" + fileName;
            airShareApk = parseApkPackage(apkPath);
        }
        if (airShareApk != null) {
            versionCode = airShareApk.mVersionCode;
        } else {
            Log.w("AirShowActivity", "getAirShareVersionCode error ----> parse AirShare apk error");
        }
        return versionCode;
    }

    private void handleIntentExtras(Intent intent) {
        // An absent extra counts as false; the value is read again for every new intent.
        startedFromService = intent.getBooleanExtra("start_from_service", false);
    }

}
