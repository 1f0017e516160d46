/*
 * Shows a panel of eight direction buttons around a center button, where each direction slot is
 * tied to a stored preference key whose string value selects an action. onCreate wires the buttons
 * in buttonIds order, pairs them by index with panelKeys, sets each icon from preferences, places
 * the card, and plays a circular reveal on a fresh launch. Tapping a direction button hands its
 * stored value to FingerprintService, or opens the editor in MainActivity if the slot is unset. A
 * long press always opens the editor, and the center button opens MainActivity. The activity
 * finishes when it stops or when the background is tapped.
 */
package com.lanmevio.fingerprintgestures.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lanmevio.fingerprintgestures.FingerprintService;
import com.lanmevio.fingerprintgestures.GestureSetting2;
import com.lanmevio.fingerprintgestures.R;
import com.lanmevio.fingerprintgestures.util.FingerprintApiDetector;
import com.lanmevio.fingerprintgestures.util.SystemActions;

import java.util.ArrayList;
import java.util.Arrays;

public class IconTouchPanelActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener{
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Index i here matches index i in buttonIds. Entry 0, "center", is never read as a preference,
     * because setButtonIcon skips it and the center click never reaches runAction.
     */
    private String[] panelKeys = {"center", "key_icon_touch_panel_1", "key_icon_touch_panel_2", "key_icon_touch_panel_3", "key_icon_touch_panel_4", "key_icon_touch_panel_5", "key_icon_touch_panel_6", "key_icon_touch_panel_7", "key_icon_touch_panel_8"};
    private int[] buttonIds = {R.id.buttonCenter, R.id.buttonTop, R.id.buttonTopRight, R.id.buttonRight, R.id.buttonBottomRight, R.id.buttonBottom, R.id.buttonBottomLeft, R.id.buttonLeft, R.id.buttonTopLeft};
    /**
     * Filled in buttonIds order, so buttons.indexOf(view) is also the view's index in panelKeys;
     * for example, buttonTopRight is at index 2 and maps to "key_icon_touch_panel_2".
     */
    private ArrayList<ImageButton> buttons = new ArrayList<>();
    /**
     * Parallel to actionNames: the index of a stored value in actionNames picks the
     * GestureSetting2 whose icon is shown.
     */
    private ArrayList<GestureSetting2> actions;
    private ArrayList<String> actionNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_touch_panel);

        activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        buttons.clear();
        for (int id: buttonIds)
            buttons.add((ImageButton) findViewById(id));

        actions = GestureSetting2.getDefaultSettings(activity);
        actionNames = GestureSetting2.getKeys(actions);

        for (int i=0; i<buttons.size(); i++) {
            ImageButton button = buttons.get(i);
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);

            setButtonIcon(button, panelKeys[i]);
        }

        findViewById(R.id.root_layout).setOnClickListener(this);
        final CardView cardView = (CardView) findViewById(R.id.cardView);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
        // Moves the card to the bottom centre when the stored flag is true, otherwise it stays
        // centred.
        params.gravity = prefs.getBoolean("icon_touch_panel:move_to_bottom", false) ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
        cardView.setLayoutParams(params);

        // Only a fresh launch plays the reveal; a recreation from saved state shows the card
        // straight away.
        if (savedInstanceState == null) {
            // Hidden until the first layout pass, because revealView needs the card's measured
            // width and height.
            cardView.setVisibility(View.INVISIBLE);
            ViewTreeObserver viewTreeObserver = cardView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        revealView(cardView);
                        // The listener removes itself so the reveal runs once, using the older
                        // method name below Jelly Bean.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            cardView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else
                            cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }

        SystemActions.closeSystemDialogs(activity);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means every later opening is a fresh launch, so the reveal plays
        // again.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonTopLeft:
            case R.id.buttonTop:
            case R.id.buttonTopRight:
            case R.id.buttonLeft:
            case R.id.buttonRight:
            case R.id.buttonBottomLeft:
            case R.id.buttonBottom:
            case R.id.buttonBottomRight:
                runAction(panelKeys[buttons.indexOf(view)]);
                break;
            case R.id.buttonCenter:
                startActivity(new Intent(activity, MainActivity.class));
                break;
            case R.id.root_layout:
                finish();
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.buttonTopLeft:
            case R.id.buttonTop:
            case R.id.buttonTopRight:
            case R.id.buttonLeft:
            case R.id.buttonRight:
            case R.id.buttonBottomLeft:
            case R.id.buttonBottom:
            case R.id.buttonBottomRight:
                editAction(panelKeys[buttons.indexOf(view)]);
                return true;
        }
        return false;
    }

    private void revealView(ViewGroup viewGroup) {
        // For a 300x200 card, the centre is (150,100) and the radius is 300, which covers the
        // corners since the half-diagonal is about 180.
        int cx = viewGroup.getWidth() / 2;
        int cy = viewGroup.getHeight() / 2;

        float finalRadius = Math.max(viewGroup.getWidth(), viewGroup.getHeight());
        Animator anim = ViewAnimationUtils.createCircularReveal(viewGroup, cx, cy, 0, finalRadius);
        anim.setDuration(500);
        // Made visible just before start, so the clip grows from zero radius instead of the card
        // staying invisible.
        viewGroup.setVisibility(View.VISIBLE);
        anim.start();
    }

    private void setButtonIcon(ImageButton button, String key) {
        // The center button keeps the icon from the layout.
        if (!key.equals("center")) {
            boolean tintIcon = false;
            // "none" gets the fingerprint icon tinted gray. "app" gets the package's launcher
            // icon, untinted. "app_shortcut" gets an icon from another package's resources,
            // untinted, or a generic tinted icon when the resource data is missing. Any other
            // value gets its action's icon tinted with the primary colour.
            String value = prefs.getString(key, "none");
            int iconTint = Color.GRAY;
            Drawable icon = null;
            switch (value) {
                case "none":
                    tintIcon = true;
                    break;
                case "app":
                    String appPackage = prefs.getString(key+":app", null);
                    if (appPackage != null) {
                        try {
                            icon = getPackageManager().getApplicationIcon(appPackage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "app_shortcut":
                    String packageName = prefs.getString(key+":app_shortcut:icon_resource:package", null);
                    String resource = prefs.getString(key+":app_shortcut:icon_resource:resource", null);
                    if (packageName != null && resource != null) {
                        try {
                            Resources res = getPackageManager().getResourcesForApplication(packageName);
                            // With null type and package, the name must be fully qualified; an
                            // unknown name gives 0, then getDrawable throws NotFoundException,
                            // which is caught and leaves icon null.
                            int resId = res.getIdentifier(resource, null, null);
                            icon = res.getDrawable(resId);
                        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                        }
                    } else {
                        icon = ContextCompat.getDrawable(activity, R.drawable.ic_open_in_new_black_24dp);
                        tintIcon = true;
                    }
                    break;
                default:
                    // Relies on the stored value being one of the default action keys.
                    icon = ContextCompat.getDrawable(activity, actions.get(actionNames.indexOf(value)).getIconRes());
                    tintIcon = true;
            }
            // A loaded icon switches the tint to the primary colour. A null icon falls back to the
            // fingerprint drawable, which keeps gray only when tintIcon is set; a failed "app"
            // lookup therefore shows it untinted.
            if (icon != null)
                iconTint = ContextCompat.getColor(activity, R.color.colorPrimary);
            else
                icon = ContextCompat.getDrawable(activity, R.drawable.ic_fingerprint_black_24dp);
            button.setImageDrawable(icon);
            if (tintIcon)
                button.setColorFilter(iconTint);
            else
                button.clearColorFilter();
        }
    }

    private void runAction(String key) {
        // A slot with no stored value reads as "none" and sends the user to the editor instead of
        // running anything.
        String value = PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "none");
        if (value.equals("none")) {
            editAction(key);
        } else {
            switch (value) {
                // For these values the panel finishes before the service starts; other values
                // leave it open until onStop.
                case "back":
                case "scroll_down":
                case "scroll_up":
                case "toggle_split_screen":
                    finish();
                    break;
            }
            // The service receives the slot key, its stored value, and the detected fingerprint
            // API.
            Intent serviceIntent = new Intent(activity, FingerprintService.class);
            serviceIntent.putExtra("action_key", key);
            serviceIntent.putExtra("action_value", value);
            serviceIntent.putExtra("fingerprintSDK", FingerprintApiDetector.getFingerprintApi(activity));
            startService(serviceIntent);
        }
    }

    private void editAction(String key) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("showIconTouchPanel", true);
        intent.putExtra("iconTouchPanelKey", key);
        // Passes the slot's position in panelKeys, for example 3 for "key_icon_touch_panel_3".
        intent.putExtra("iconTouchPanelCount", Arrays.asList(panelKeys).indexOf(key));
        startActivity(intent);
        Log.i("IconTouchPanelActivity", "Edit action: " + key);
    }
}
