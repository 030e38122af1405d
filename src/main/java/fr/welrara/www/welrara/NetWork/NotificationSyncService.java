/*
 * Runs each alarm's sync on the IntentService worker thread: a NetworkToolKit built for this
 * intent posts the stored access token to the notifications route, and its parse hook collects
 * each entry of the notifications array into a local list while other keys go to the common
 * handler. startNetworkAccess runs synchronously here, so the list is complete when it is read.
 * Entries for which isUserRelevant is true are then handed to NotificationManager, and tapping one
 * opens MainActivity.
 */
package fr.welrara.www.welrara.NetWork;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.JsonReader;

import fr.welrara.www.welrara.Activities.MainActivity;
import fr.welrara.www.welrara.Entities.Entity_BetList;
import fr.welrara.www.welrara.Entities.Entity_Notification;
import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.R;
import fr.welrara.www.welrara.UrlPostParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Started by AlarmReceiver: fetches the user's notifications and posts those that concern them,
 * then stops.
 */
public class NotificationSyncService extends IntentService {
    public NotificationSyncService() {
        // The name only labels the worker thread that IntentService creates.
        super("NotificationSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One list per alarm, so a second intent handled by the same service posts only its own.
        final ArrayList<Entity_Notification> notifications = new ArrayList<>();
        NetworkToolKit ntk = new NetworkToolKit(this) {
            @Override
            protected Integer requestQuery(Hashtable<String, String> options) {
                UrlPostParams post = new UrlPostParams();
                // The token comes from the same GLOBAL preference key that the app's other
                // requests use; an absent one is posted as an empty string.
                post.add("access_token", getSharedPreferences("GLOBAL", MODE_PRIVATE).getString("CONNECTION_TOKEN", ""));
                try {
                    // Neither the options nor the mode are used: every run of this toolkit goes to
                    // the notifications route.
                    return downloadUrl(Globals.WEB_URL_HTTPS + Globals.API + "/notifications", post);
                } catch (IOException e) {
                    e.printStackTrace();
                    return RESULT_FAILED;
                }
            }

            @Override
            protected boolean parseInputStream_hook(InputStream in) {
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        // Only notifications is read here; any other top-level key updates the
                        // shared globals or is skipped.
                        if (key.equals("notifications")) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                notifications.add(parseNotification(reader));
                            }
                            reader.endArray();
                        } else {
                            parseInputStream_regular(key, reader, "NotificationSyncService");
                        }
                    }
                    reader.endObject();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
        ntk.initTrustManager();
        // requestQuery ignores the mode and the options, and null options become empty ones. The
        // result is not read: what is posted depends only on the list, which stays empty when
        // there is no network or the reply is refused.
        ntk.startNetworkAccess(0, null);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for (Entity_Notification notification : notifications) {
            if (notification.isUserRelevant()) {
                // The notification id is the system's id, so a later notification with the same id
                // replaces the one on screen.
                manager.notify(notification.id, buildNotification(notification));
            }
        }
    }

    private Entity_Notification parseNotification(JsonReader reader) throws IOException {
        Entity_Notification notification = new Entity_Notification(this);
        reader.beginObject();
        while (reader.hasNext()) {
            // Unknown fields are skipped, so extra server keys do not break the parse; fields
            // never sent keep the entity's defaults.
            switch (reader.nextName()) {
                case "id":
                    notification.id = reader.nextInt();
                    break;
                case "mode":
                    notification.mode = reader.nextInt();
                    break;
                case "notification_time":
                    notification.notification_time = reader.nextString();
                    break;
                case "bet_list":
                    notification.betList = new Entity_BetList(null);
                    notification.betList.parseInputStream_to_Entity(reader);
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return notification;
    }

    private android.app.Notification buildNotification(Entity_Notification notification) {
        // The title needs the parsed bet_list; it joins the competition name and the list name
        // with a dash.
        String title = notification.betList.getCompetitionName() + " - " + notification.betList.name;
        String text = "Les résultats sont disponibles.";
        // Only MODE_CLOSE_WARNING changes the text; every other mode shows the results message.
        if (notification.mode == Entity_Notification.MODE_CLOSE_WARNING) {
            text = "Le pari ferme bientôt : pronostiquez !";
        }
        // The notification id is also the request code, so each notification keeps its own pending
        // intent; FLAG_UPDATE_CURRENT refreshes one that already exists for that id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notification.id,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }
}
