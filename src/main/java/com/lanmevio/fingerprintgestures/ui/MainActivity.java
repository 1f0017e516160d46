package com.lanmevio.fingerprintgestures.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;

import com.lanmevio.fingerprintgestures.FingerprintService;
import com.lanmevio.fingerprintgestures.GestureSetting;
import com.lanmevio.fingerprintgestures.GestureSettingListener;
import com.lanmevio.fingerprintgestures.R;
import com.lanmevio.fingerprintgestures.util.AccessibilityDialog;
import com.lanmevio.fingerprintgestures.util.FingerprintApiDetector;

/**
 * The launcher: hosts the main settings and the screens they open, the ad banner, and the link to
 * the running FingerprintService, which hears of every settings change.
 */
public class MainActivity extends AppCompatActivity implements GestureSettingListener, FragmentManager.OnBackStackChangedListener {

    private CustomAdView customAdView;
    private Messenger serviceMessenger;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState == null) {
            int fingerprintApi = FingerprintApiDetector.getFingerprintApi(this);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fingerprintSupported", fingerprintApi == 1 || fingerprintApi == 2);
            MainPreferenceFragment fragment = new MainPreferenceFragment();
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
        onBackStackChanged();

        bindService(new Intent(this, FingerprintService.class), serviceConnection, BIND_AUTO_CREATE);

        customAdView = (CustomAdView) findViewById(R.id.customAdView);
        customAdView.loadAd();

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("showAccessibilityDialog", false))
            AccessibilityDialog.createDialog(this);
        if (intent.getBooleanExtra("showIconTouchPanel", false)) {
            String title = getString(R.string.icon_touch_panel) + " " + intent.getIntExtra("iconTouchPanelCount", 0);
            showGestureActions(new GestureSetting(title, intent.getStringExtra("iconTouchPanelKey")), title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        customAdView.resume();
    }

    @Override
    protected void onPause() {
        customAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        customAdView.destroy();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    public void showGestureActions(Preference preference) {
        String title = String.valueOf(preference.getTitle());
        showGestureActions(new GestureSetting(title, preference.getKey()), title);
    }

    private void showGestureActions(GestureSetting gestureSetting, String title) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("gestureSetting", gestureSetting);
        bundle.putString("fragmentTitle", title);
        showFragment(new GestureActionsFragment(), bundle);
    }

    public void showProfiles(Preference preference) {
        Bundle bundle = new Bundle();
        bundle.putString("fragmentTitle", String.valueOf(preference.getTitle()));
        showFragment(new ProfilesFragment(), bundle);
    }

    private void showFragment(Fragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    /**
     * The action bar shows the title of the fragment on top, and Up while one is stacked.
     */
    @Override
    public void onBackStackChanged() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        setTitle(fragment instanceof TitleProvider ? ((TitleProvider) fragment).getFragmentTitle() : getString(R.string.app_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onGestureSelected(GestureSetting gestureSetting) {
        onSettingChanged(gestureSetting.getAction());
    }

    /**
     * Tells the running FingerprintService that the setting under key has changed.
     */
    public void onSettingChanged(String key) {
        if (serviceMessenger != null) {
            Message message = Message.obtain(null, 1);
            Bundle data = new Bundle();
            data.putString("key", key);
            message.setData(data);
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
