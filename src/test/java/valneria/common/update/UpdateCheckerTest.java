/*
 * Checks that UpdateChecker.isExEdition judges the edition by the context's package name alone:
 * the two cwmoneyex names count as that edition, including one with an extra segment, and the two
 * valneria names do not.
 */
package valneria.common.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    /**
     * Wraps the Robolectric application and overrides only getPackageName, so every other call
     * still reaches the real application context.
     */
    private static Context withPackage(final String packageName) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void theEditionFollowsThePackageName() {
        assertTrue(UpdateChecker.isExEdition(withPackage("com.lib.cwmoneyex")));
        assertTrue(UpdateChecker.isExEdition(withPackage("com.lib.cwmoneyex.cht")));
        assertFalse(UpdateChecker.isExEdition(withPackage("com.lib.valneria")));
        assertFalse(UpdateChecker.isExEdition(withPackage("com.sst.valneria")));
    }
}
