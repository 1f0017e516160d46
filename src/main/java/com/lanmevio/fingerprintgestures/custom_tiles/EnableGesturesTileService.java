/*
 * A Quick Settings tile that switches fingerprint gestures on or off and stores the choice as a
 * boolean under "key_enable_fingerprint_gestures" in the default shared preferences. A click flips
 * the tile between active and inactive, and setTileState then both redraws the tile and acts on
 * the choice. onStartListening re-applies the stored value each time the tile is shown, so a
 * stored true also launches StartFingerprintActivity again at that point. The preferences field is
 * set in onCreate and cleared in onDestroy, so the other callbacks rely on running between those
 * two.
 */
package com.lanmevio.fingerprintgestures.custom_tiles;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.lanmevio.fingerprintgestures.FingerprintService;
import com.lanmevio.fingerprintgestures.R;
import com.lanmevio.fingerprintgestures.StartFingerprintActivity;

public class EnableGesturesTileService extends TileService {

    private SharedPreferences preferences;

    /**
     * Active stores true and launches StartFingerprintActivity, while any other state stores false
     * and stops FingerprintService. NEW_TASK is required because a service, not an activity,
     * starts the activity.
     */
    private void setTileState(int state) {
        Tile tile = getQsTile();

        if (tile != null) {
            tile.setState(state);
            tile.updateTile();
        }

        if (state == Tile.STATE_ACTIVE) {
            this.startActivity(new Intent(this, StartFingerprintActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            preferences.edit().putBoolean("key_enable_fingerprint_gestures", true).apply();
        } else {
            preferences.edit().putBoolean("key_enable_fingerprint_gestures", false).apply();
            this.stopService(new Intent(this, FingerprintService.class));
        }
    }

    @Override
    public void onClick() {
        super.onClick();

        int newState = Tile.STATE_INACTIVE;
        Tile tile = getQsTile();

        // Only an inactive tile becomes active; active or unavailable both fall through to
        // inactive.
        if (tile.getState() == Tile.STATE_INACTIVE) {
            newState = Tile.STATE_ACTIVE;
        }

        setTileState(newState);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy() {
        preferences = null;
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        tile.setLabel(getString(R.string.fingerprint_gestures));
        tile.updateTile();
        boolean enableFingerprintGestures = preferences.getBoolean("key_enable_fingerprint_gestures", false);

        if (enableFingerprintGestures) {
            setTileState(Tile.STATE_ACTIVE);
        } else {
            setTileState(Tile.STATE_INACTIVE);
        }
    }
}
