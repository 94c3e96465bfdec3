/*
 * Hands LicenseChecker.hasValidLicense2 a licence bundle whose data names this activity's package
 * and the same device number as extraImei, paired with a signature the key in SdkConstants did not
 * make, and expects false. The bare Robolectric activity only supplies a context and a package
 * name.
 */
package net.renvifen.hamiapps.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    @Test
    public void aLicenceTheManagerDidNotSignIsRefused() {
        assertNotNull(SdkConstants.licensePublicKey);
        Bundle extras = new Bundle();
        extras.putString(SdkConstants.extraLicenseData, "PACKAGE_NAME=" + activity.getPackageName() + "&IMEI=123456789012345&LICENSE_TYPE=0");
        extras.putString(SdkConstants.extraLicenseSignature, "302c02140123456789abcdef0123456789abcdef0123456702140123456789abcdef0123456789abcdef01234567");
        extras.putString(SdkConstants.extraImei, "123456789012345");
        assertFalse(LicenseChecker.hasValidLicense2(activity, extras));
    }
}
