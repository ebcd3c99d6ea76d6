/*
 * Checks the rules WidgetTokenStore keeps. A save is refused unless the expiry parses and the
 * origin is http or https, and an expired token reads as null. The stored API URL keeps only
 * scheme, host and port, and clearIfCurrent clears only a matching token.
 */
package app.zendato.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTokenStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savesOnlyReadableExpiryAndHttpOrigin() {
        assertFalse(WidgetTokenStore.save(context, "t", "tomorrow", "https://api.example"));
        assertFalse(WidgetTokenStore.save(context, "t", "2099-01-01T00:00:00Z", "ftp://api.example"));
        assertTrue(WidgetTokenStore.needsToken(context));

        assertTrue(WidgetTokenStore.save(context, "t", "2099-01-01T00:00:00Z", "http://127.0.0.1:8080/app/"));
        assertFalse(WidgetTokenStore.needsToken(context));
        assertEquals("t", WidgetTokenStore.readToken(context));
        assertEquals("http://127.0.0.1:8080", WidgetTokenStore.apiUrl(context));
    }

    @Test
    public void expiredTokenReadsAsNone() {
        // An expiry with an offset is accepted; midnight at +02:00 is 22:00 UTC the day before,
        // long past.
        assertTrue(WidgetTokenStore.save(context, "old", "2000-01-01T00:00:00+02:00", "https://api.example"));
        assertNull(WidgetTokenStore.readToken(context));
        assertTrue(WidgetTokenStore.needsToken(context));
    }

    @Test
    public void clearIfCurrentSparesANewerToken() {
        WidgetTokenStore.save(context, "new", "2099-01-01T00:00:00Z", "https://api.example");
        WidgetTokenStore.clearIfCurrent(context, "old");
        assertEquals("new", WidgetTokenStore.readToken(context));
        WidgetTokenStore.clearIfCurrent(context, "new");
        assertNull(WidgetTokenStore.readToken(context));
        // Clearing the current token removes the API URL with it.
        assertNull(WidgetTokenStore.apiUrl(context));
    }
}
