/*
 * Static helpers that write an audio-attributes value or a heads-up content view straight into the
 * public fields of an android.app.Notification.
 */
package androidx.core.app;

import android.app.Notification;
import android.media.AudioAttributes;
import android.widget.RemoteViews;

public final /* synthetic */ class NotificationCompat$$ExternalSyntheticApiModelOutline2 {
    /**
     * The argument's static type selects which field is written.
     */
    public static /* synthetic */ void m(Notification notification, AudioAttributes audioAttributes) {
        notification.audioAttributes = audioAttributes;
    }

    /**
     * Any earlier heads-up view is replaced; passing null leaves the field null.
     */
    public static /* synthetic */ void m(Notification notification, RemoteViews remoteViews) {
        notification.headsUpContentView = remoteViews;
    }
}
