/*
 * Receives push notifications through the library's extender service and returns false without
 * processing any of them.
 */
package com.garnonia.player;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class NotificationExtender extends NotificationExtenderService
{
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult)
    {
        return false;
    }

}
