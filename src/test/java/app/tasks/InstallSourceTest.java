/*
 * Checks that a known store installer name maps to APP_STORE, a null installer to DEVELOPER, and
 * APP_STORE prints as "4".
 */
package app.tasks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InstallSourceTest {

    @Test
    public void anInstallerMeansTheAppStore() {
        assertEquals(InstallSource.APP_STORE, InstallSource.fromInstallerName("com.android.vending"));
        assertEquals(InstallSource.DEVELOPER, InstallSource.fromInstallerName(null));
        assertEquals("4", InstallSource.APP_STORE.toString());
    }
}
