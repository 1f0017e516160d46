package com.lanmevio.fingerprintgestures;

import static com.lanmevio.fingerprintgestures.Host.app;
import static com.lanmevio.fingerprintgestures.Host.idle;
import static com.lanmevio.fingerprintgestures.Host.startedActivities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.lanmevio.fingerprintgestures.ui.AboutActivity;
import com.lanmevio.fingerprintgestures.ui.CustomAdView;
import com.lanmevio.fingerprintgestures.ui.HelpActivity;
import com.lanmevio.fingerprintgestures.ui.MainActivity;
import com.lanmevio.fingerprintgestures.ui.SpecialThanksActivity;
import com.lanmevio.fingerprintgestures.util.SignatureCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutAndAdsTest {

    private final List<String> buyRequests = new ArrayList<>();

    /** A store that takes the billing library's bind and refuses every purchase as unavailable. */
    private void refusingStore() {
        IInAppBillingService store = (IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInAppBillingService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getBuyIntent")) {
                        buyRequests.add((String) args[2]);
                        Bundle refused = new Bundle();
                        refused.putInt("RESPONSE_CODE", 3);
                        return refused;
                    }
                    return method.getReturnType() == int.class ? 0 : null;
                });
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return store;
            }
        };
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), binder);
    }

    private static AboutActivity openAbout(Intent intent) {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent.setClass(app(), AboutActivity.class)).setup().get();
        idle();
        return about;
    }

    private static PreferenceFragment fragment(android.app.Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void donate(AlertDialog dialog, int option) {
        ((RadioButton) dialog.findViewById(option)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aboutListsTheActionsAndOpensSpecialThanksAndDonate() {
        AboutActivity about = openAbout(new Intent());
        PreferenceFragment info = fragment(about);

        String summary = info.findPreference("about_fingerprint_gestures").getSummary().toString();
        assertTrue(summary.contains("Requirements: Android 6.0+ / Samsung Android 5.0+"));
        for (GestureSetting2 setting : GestureSetting2.getDefaultSettings(about))
            assertEquals(setting.getDisplayName(), !(setting instanceof GestureHeader), summary.contains("• " + setting.getDisplayName() + "\n"));
        // The whole summary is laid out: its last line ends with the last requirement, unclipped.
        Layout shown = ((TextView) info.getView().findViewById(android.R.id.summary)).getLayout();
        int last = shown.getLineCount() - 1;
        assertTrue(shown.getText().subSequence(shown.getLineStart(last), shown.getLineEnd(last)).toString().endsWith(about.getString(R.string.need_root_details)));
        assertEquals(0, shown.getEllipsisCount(last));

        info.findPreference("key_special_thanks").performClick(info.getPreferenceScreen());
        assertEquals(List.of(SpecialThanksActivity.class.getName()), startedActivities());
        Robolectric.buildActivity(SpecialThanksActivity.class).setup();

        info.findPreference("key_donate").performClick(info.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Donate €0.99", ((RadioButton) dialog.findViewById(R.id.donate_option_1)).getText());
        assertEquals("Donate €9.99", ((RadioButton) dialog.findViewById(R.id.donate_option_4)).getText());
        donate(dialog, R.id.donate_option_2);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void donateAsksTheStoreForItsProductAndShowsItsRefusal() {
        refusingStore();
        AboutActivity about = openAbout(new Intent().putExtra("showDonateDialog", true));
        assertNull(ShadowToast.getLatestToast());

        donate((AlertDialog) ShadowDialog.getLatestDialog(), R.id.donate_option_3);

        assertEquals(List.of("donate_option_3"), buyRequests);
        assertEquals("The purchase could not be completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(about.isFinishing());
    }

    @Test
    public void reportedPurchaseIsThanked() throws Exception {
        AboutActivity about = openAbout(new Intent());
        Field processor = AboutActivity.class.getDeclaredField("billingProcessor");
        Field handler = BillingProcessor.class.getDeclaredField("eventHandler");
        processor.setAccessible(true);
        handler.setAccessible(true);

        ((BillingProcessor.IBillingHandler) handler.get(processor.get(about))).onProductPurchased("donate_option_1", null);

        assertEquals("Thank you for your donation!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpBuildsItsSummaries() {
        PreferenceFragment help = fragment(Robolectric.buildActivity(HelpActivity.class).setup().get());

        assertEquals("Set the taps to Scroll up (Root) and Scroll down (Root). Works well in Gmail, Chrome and WhatsApp.",
                help.findPreference("key_a_cool_way_to_scroll").getSummary());
        assertEquals("Can Fingerprint Gestures mess up my device?", help.findPreference("key_can_it_mess_up_my_device").getTitle());
        assertTrue(help.findPreference("key_error_api").getSummary().toString()
                .startsWith("Fingerprint Gestures chooses between the Google fingerprint API and the Samsung Pass API automatically."));
    }

    @Test
    public void bannerShowsAnAdFollowsTheActivityAndItsPremiumViewOpensDonate() {
        Host.bindableService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CustomAdView banner = controller.get().findViewById(R.id.customAdView);
        View premium = banner.findViewById(R.id.premiumView);

        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, premium.getVisibility());
        assertEquals(1, ((android.view.ViewGroup) banner.findViewById(R.id.adViewLayout)).getChildCount());
        controller.pause().resume().pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView"))
            calls.add(item.msg);
        assertEquals(List.of("resume", "pause", "resume", "pause", "destroy"), calls);
        // The premium check leaves no billing connection bound once the activity has unbound its service.
        assertEquals(List.of(), shadowOf(app()).getBoundServiceConnections());

        premium.performClick();
        Intent donate = shadowOf(app()).getNextStartedActivity();
        assertTrue(donate.getBooleanExtra("showDonateDialog", false));
        openAbout(donate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static CustomAdView banner(String adSize, String adUnitId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        CustomAdView banner = new CustomAdView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adSize, adSize).addAttribute(R.attr.adUnitId, adUnitId).build());
        banner.loadAd();
        return banner;
    }

    @Test
    public void failedLoadShowsThePremiumViewAndALoadErrorIsReported() {
        CustomAdView failed = banner("SMART_BANNER", "");
        assertEquals(View.VISIBLE, failed.findViewById(R.id.premiumView).getVisibility());

        banner("BANNER", "main_banner");
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("FirebaseCrash").get(0);
        assertEquals("Error loading the AdRequest!", report.throwable.getMessage());
        // Without an ad size in the layout the load is reported the same way.
        new CustomAdView(Robolectric.buildActivity(MainActivity.class).get(), Robolectric.buildAttributeSet().build()).loadAd();
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseCrash").size());
    }

    @Test
    public void signatureCheckAnswersForTheInstalledApp() {
        assertTrue(SignatureCheck.verifySignatures(app()));
    }
}
