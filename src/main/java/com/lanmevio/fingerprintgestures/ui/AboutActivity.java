/*
 * Shows the app's about screen as a preference list and lets the user donate through in-app
 * billing. onCreate puts AboutFragment in the content area. It opens the donate dialog when the
 * launching intent carries the "showDonateDialog" extra, and onNewIntent does the same for an
 * instance that is already running. It then creates the BillingProcessor. The dialog turns the
 * checked radio button into one of four product ids and starts a purchase. The billing callbacks
 * consume a finished donation, thank the user and clear purchasePending, which decides whether a
 * billing error is shown. onActivityResult passes purchase results to the processor, and onDestroy
 * releases it.
 */
package com.lanmevio.fingerprintgestures.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.lanmevio.fingerprintgestures.GestureHeader;
import com.lanmevio.fingerprintgestures.GestureSetting2;
import com.lanmevio.fingerprintgestures.R;

import java.util.Locale;

public class AboutActivity extends BaseActivity {

    /**
     * Created once by setupBilling at the end of onCreate; the dialog's Donate button and
     * onDestroy check it for null before using it.
     */
    BillingProcessor billingProcessor;

    /**
     * Checked both by the donate preference and by the dialog's Donate button; it starts true and
     * onBillingInitialized sets it true.
     */
    boolean billingReady = true;

    /**
     * Labels for the four radio buttons, where index 0 to 3 goes with donate_option_1 to
     * donate_option_4; they are only display text and are not read from the billing service.
     */
    private static String[] prices = new String[]{"€0.99", "€1.99", "€4.99", "€9.99"};

    private final static String TAG = AboutActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment fills the window's root content container, so the about preferences are the
        // whole screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new AboutFragment()).commit();

        // The dialog may open before setupBilling runs, because its button looks at
        // billingProcessor only when it is clicked, by which time onCreate has finished.
        if (getIntent().getBooleanExtra("showDonateDialog", false)) {
            showDonateDialog();
        }

        setupBilling();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This runs when the running instance gets a new intent; without it the extra would be
        // ignored whenever the activity is already open.
        if (intent.getBooleanExtra("showDonateDialog", false)) {
            showDonateDialog();
        }

    }



    /**
     * Registers callbacks that the processor invokes later, so the flags they change are updated
     * asynchronously from the dialog that set them.
     */
    private void setupBilling() {
        billingProcessor = new BillingProcessor(this,
                "YOUR_BASE64_LICENSE_KEY",
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onProductPurchased(String productId, TransactionDetails details) {

                        // Cleared before the switch, so any finished purchase ends the pending
                        // state, even one with an unknown product id.
                        purchasePending = false;
                        switch (productId) {
                            case "donate_option_1":
                            case "donate_option_2":
                            case "donate_option_3":
                            case "donate_option_4":
                                // Consuming the donation lets the same product be bought again;
                                // ids other than these four are left as they are, with no message.
                                billingProcessor.consumePurchase(productId);
                                showMessage(R.string.donate_thank_you_message);
                                break;
                        }
                    }

                    @Override
                    public void onBillingError(int errorCode, Throwable error) {
                        // A toast appears only for errors that follow a Donate tap; errors at
                        // other times are silent.
                        if (purchasePending) {
                            Toast.makeText(AboutActivity.this, R.string.purchase_error, Toast.LENGTH_SHORT).show();
                        }
                        purchasePending = false;
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {

                    }

                    @Override
                    public void onBillingInitialized() {
                        billingReady = true;
                        // Initialisation also drops any pending state left from before.
                        purchasePending = false;

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to a purchase flow; other
        // results go to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.i(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {

        if (billingProcessor != null) {
            // Releases the processor's resources before the activity is destroyed.
            billingProcessor.release();
        }
        super.onDestroy();
    }

    /**
     * Set true just before a purchase starts and cleared by each billing callback except
     * onPurchaseHistoryRestored; onBillingError reads it to decide whether to show a toast.
     */
    boolean purchasePending = false;

    private void showDonateDialog() {

        // Inflated with no parent because the dialog attaches it; the final reference lets the
        // click listener read the radio group when it is tapped.
        final View view = getLayoutInflater().inflate(R.layout.donate_layout, null);

        RadioButton radioButton1 = (RadioButton) view.findViewById(R.id.donate_option_1);
        // donate_value is a format string that takes the price label, so the first button shows it
        // filled with prices[0].
        radioButton1.setText(getString(R.string.donate_value, prices[0]));
        RadioButton radioButton2 = (RadioButton) view.findViewById(R.id.donate_option_2);
        radioButton2.setText(getString(R.string.donate_value, prices[1]));
        RadioButton radioButton3 = (RadioButton) view.findViewById(R.id.donate_option_3);
        radioButton3.setText(getString(R.string.donate_value, prices[2]));
        RadioButton radioButton4 = (RadioButton) view.findViewById(R.id.donate_option_4);
        radioButton4.setText(getString(R.string.donate_value, prices[3]));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppDialog);

        dialogBuilder.setTitle(R.string.donate)
                .setMessage(R.string.donate_info_message)
                .setPositiveButton(R.string.donate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // If billing is not ready the user sees purchase_error, and
                        // purchasePending stays false.
                        if (billingProcessor != null && billingReady) {

                            purchasePending = true;

                            RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup_donate);
                            // With no option checked, getCheckedRadioButtonId returns -1, no case
                            // matches and no purchase starts.
                            switch (group.getCheckedRadioButtonId()) {
                                case R.id.donate_option_1:
                                    purchase("donate_option_1");
                                    break;
                                case R.id.donate_option_2:
                                    purchase("donate_option_2");
                                    break;
                                case R.id.donate_option_3:
                                    purchase("donate_option_3");
                                    break;
                                case R.id.donate_option_4:
                                    purchase("donate_option_4");
                                    break;
                            }
                        } else {
                            showMessage(R.string.purchase_error);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setView(view)
                .create().show();
    }

    /**
     * One long toast serves both the thank-you and the error messages.
     */
    private void showMessage(int stringResID) {
        Toast.makeText(this, stringResID, Toast.LENGTH_LONG).show();
    }

    private void purchase(String productID) {
        // The purchase flow starts from this activity, so its result comes back through
        // onActivityResult.
        billingProcessor.purchase(this, productID);
    }

    /**
     * Static nested, so the system can recreate it on its own; it reaches its host through
     * getActivity and casts it to AboutActivity, which means it only works inside that activity.
     */
    public static class AboutFragment extends BasePreferenceFragment {

        private Activity hostActivity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Cached here for the click listeners and onCreateView.
            hostActivity = getActivity();

            addPreferencesFromResource(R.xml.preferences_about);

            findPreference("key_donate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AboutActivity activity = ((AboutActivity) hostActivity);

                    // When billing is not ready the tap does nothing, but it still returns true so
                    // the click counts as handled.
                    if (activity.billingReady) {
                        activity.showDonateDialog();
                    }

                    return true;
                }
            });

            findPreference("key_special_thanks").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(hostActivity, SpecialThanksActivity.class));
                    return true;
                }
            });

            // The summary is built as HTML with "\n" marking line breaks, and each one becomes
            // <br/> at the end, because HTML parsing would otherwise fold the newlines into
            // spaces.
            Preference preference = findPreference("about_fingerprint_gestures");

            preference.setTitle(R.string.app_info_fingerprint_gestures);

            StringBuilder builder = new StringBuilder();
            builder.append("\n");
            builder.append("<b>").append(getString(R.string.requirements)).append(": ").append(getString(R.string.android_NUMBER, "6.0+")).append(" / ").append(getString(R.string.samsung)).append(" ").append(getString(R.string.android_NUMBER, "5.0+")).append("</b>");
            builder.append("\n\n");
            builder.append(getString(R.string.fingerprint_actions_google_pixel)).append(" ").append(getString(R.string.gestures_details));
            builder.append("\n\n");
            builder.append(getString(R.string.scroll_to_check_notifications)).append(" ").append(getString(R.string.scroll_through_apps)).append(" ").append(getString(R.string.press_sensor_to_sleep)).append(" ").append(getString(R.string.and_so_much_more));

            builder.append("\n\n");
            builder.append("<b><font color=#9C27B0>").append(getString(R.string.available_actions)).append("</font></b>");
            builder.append("\n");

            // Adds one bullet line per default setting, using its display name, and skips
            // GestureHeader instances.
            for (GestureSetting2 setting : GestureSetting2.getDefaultSettings(hostActivity)) {
                if (!(setting instanceof GestureHeader)) {
                    builder.append("<font color=#9C27B0>").append("•").append("</font>").append(" ").append(setting.getDisplayName()).append("\n");
                }
            }

            builder.append("\n");
            builder.append("<b><font color=#9C27B0>").append(getString(R.string.requirements)).append("</font></b>");
            builder.append("\n");
            builder.append("<font color=#9C27B0>").append("•").append("</font>").append(" ");
            builder.append("<b>").append(getString(R.string.marshmallow)).append("+</b>: ").append(getString(R.string.android_device_with_fingerprint_sensor)).append(" ").append(getString(R.string.supported_if_manufacturer_implemented_google_fingerprint_api));
            builder.append("\n");
            builder.append("<font color=#9C27B0>").append("•").append("</font>").append(" ");

            // For the "iw" language code a prefix is written inside the bold run before the
            // lollipop name; other languages get the name alone.
            if (Locale.getDefault().getLanguage().equals("iw")) {
                builder.append("<b>").append("ב-").append(getString(R.string.lollipop)).append("+</b>: ");
            }else{
                builder.append("<b>").append(getString(R.string.lollipop)).append("+</b>: ");
            }

            builder.append(getString(R.string.s_is_also_supported, getString(R.string.samsung_pass_api))).append(" ").append(getString(R.string.not_supported_on_all_devices)).append(" ").append(getString(R.string.requirements)).append(": ").append(getString(R.string.samsung)).append(" ").append(getString(R.string.device)).append(" & ").append(getString(R.string.samsung_pass_api));
            builder.append("\n");
            builder.append("<font color=#9C27B0>").append("•").append("</font>").append(" ").append(getString(R.string.need_root_details));

            // Every newline, including the leading one, becomes a <br/> before Html.fromHtml turns
            // the markup into styled text.
            preference.setSummary(Html.fromHtml(builder.toString().replaceAll("\\n", "<br/>")));

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Needs the host to be an AppCompatActivity with a support action bar; it turns on the
            // up arrow.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            ((AppCompatActivity) hostActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            return view;
        }
    }


}
