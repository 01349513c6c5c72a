/*
 * Posts and cancels the app's status notification, always under id 123, so each new message
 * replaces the one before it.
 */
package it.dralelia.supernfc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Utils {

    public static void eliminaNotifica(Context ctx) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(123);
    }


    /**
     * Tapping the notification opens MainActivity, and setAutoCancel dismisses it on that tap;
     * request code 0 with flags 0 lets repeated calls reuse the same PendingIntent.
     */
    public static void notificaMessaggio(String contenuto, Context ctx) {
            Log.d("Service", "Notifico " + contenuto);

            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
            // prepare intent which is triggered if the
            // notification is selected
            Notification.Builder builder = new Notification.Builder(ctx);

            Intent notificationIntent = new Intent(ctx,  MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
                    notificationIntent, 0);


            builder.setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle("SixsNFC")
                    .setContentText(contenuto);


                    Notification notification = builder.getNotification();

            nMgr.notify(123, notification);

        }
}
