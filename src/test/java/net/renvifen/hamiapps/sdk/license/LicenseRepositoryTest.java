/*
 * Calls LicenseRepository.hasValidLicense directly with a single parsed LicenseRecord and no
 * Android runtime. The first case asks about device 111 with a record for device 222 and expects
 * false. The second gives a matching record whose EXPIRY lies one second in the past and expects
 * LicenseExpiredException instead of a false result.
 */
package net.renvifen.hamiapps.sdk.license;

import static org.junit.Assert.assertFalse;

import net.renvifen.hamiapps.sdk.exception.LicenseExpiredException;

import org.junit.Test;

import java.util.ArrayList;

public class LicenseRepositoryTest {

    private static ArrayList<LicenseRecord> records(String licenseData) {
        ArrayList<LicenseRecord> records = new ArrayList<LicenseRecord>();
        records.add(new LicenseRecord().parse(licenseData));
        return records;
    }

    @Test
    public void aLicenceForAnotherDeviceIsNotValid() throws Exception {
        assertFalse(LicenseRepository.hasValidLicense("com.lib.cwmoneyex", "111",
                records("PACKAGE_NAME=com.lib.cwmoneyex&IMEI=222&LICENSE_TYPE=0")));
    }

    @Test(expected = LicenseExpiredException.class)
    public void anExpiredLicenceIsToldApart() throws Exception {
        LicenseRepository.hasValidLicense("com.lib.cwmoneyex", "111",
                records("PACKAGE_NAME=com.lib.cwmoneyex&IMEI=111&LICENSE_TYPE=0&EXPIRY=" + (System.currentTimeMillis() - 1000)));
    }
}
