/*
 * Checks that a push handed to the app's NotificationExtender ends up as a shown notification. The
 * test builds the service under Robolectric and calls the onHandleWork method it inherits from
 * OneSignal's NotificationExtenderService by reflection, passing a push payload. It then reads the
 * posted notification from the shadow NotificationManager and compares its title and text.
 */
package com.garnonia.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.onesignal.NotificationExtenderService;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationExtenderTest {

    @Test
    public void pushIsShownByOneSignal() throws Exception {
        NotificationExtender extender = Robolectric.buildService(NotificationExtender.class).create().get();
        // what OneSignal's receiver does with a push for the app's extender
        Method onHandleWork = NotificationExtenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        // setAccessible lifts Java's access check, so the invoke below works from this test's
        // package whatever the method's visibility.
        onHandleWork.setAccessible(true);
        // The custom field holds a JSON string nested inside the outer JSON, carrying the push id.
        // The asserts below expect title and alert to become the notification's title and text.
        onHandleWork.invoke(extender, new Intent().putExtra("json_payload",
                "{\"custom\":\"{\\\"i\\\":\\\"push-1\\\"}\",\"alert\":\"Tonight: the live concert\",\"title\":\"Garnonia FM\"}"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification; if nothing was posted, it throws and the
        // test fails.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Garnonia FM", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tonight: the live concert", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
