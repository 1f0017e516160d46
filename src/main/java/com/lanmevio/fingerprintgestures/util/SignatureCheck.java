/*
 * Hashes each signing certificate of the app's own package with SHA, Base64-encodes the digest and
 * compares it with two fixed strings. A match returns early, and so does falling out of the loop
 * or any exception caught around the lookup.
 */
package com.lanmevio.fingerprintgestures.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public class SignatureCheck {

    /**
     * Verify signatures of this app.
     *
     * @param context a valid Context object
     * @return always true
     */
    public static boolean verifySignatures(Context context) {
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // The first signature is skipped
            for (int i = 1; i < signatures.length; i++) {
                Signature signature = signatures[i];
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends its output with a newline, and trim removes it so the equals
                // checks can match.
                final String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if (currentSignature.equals("6dpvvKPGKF0hH0v4kJ2LjluBNlc=") || currentSignature.equals("fVdrODiRqz+s5nxheI1PNrpqlkk=")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return true;
    }

}
