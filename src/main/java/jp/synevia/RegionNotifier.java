/*
 * Shows a store notification in one of two forms: an alert dialog over the Activity registered in
 * MyApplication, or a status bar notification that opens Splash. Both forms use the same message,
 * chosen from the content's control ID.
 */
package jp.synevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 店舗ジオフェンスのお知らせ/イベントを通知するクラス
 */
public class RegionNotifier {
    private static final String TAG = RegionNotifier.class.getSimpleName();

    private static final String CHANNEL_ID = "region";

    private Context mContext;

    public RegionNotifier(Context context) {
        mContext = context;
    }

    /**
     * メイン画面にダイアログで通知する（UIスレッドで表示）
     *
     * @param content 通知内容
     */
    public void dialog(RegionNotificationContent content) {
        // When no main screen is registered, the dialog is dropped rather than queued.
        final Activity activity = MyApplication.getInstance().getMainActivity();
        if (activity == null) {
            Log.d(TAG, "メイン画面がありません");
            return;
        }
        // The message is built here, so the posted Runnable only builds and shows the dialog.
        // runOnUiThread lets this method be called from any thread.
        final String message = getMessage(content);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * ステータスバーに通知する（タップでアプリを起動）
     *
     * @param content 通知内容
     */
    public void statusBar(RegionNotificationContent content) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists leaves that channel in place, so this call
        // can repeat before every notification.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                mContext.getString(R.string.region_channel_name), NotificationManager.IMPORTANCE_DEFAULT));

        // Using the shop ID as the request code gives each shop its own PendingIntent, instead of
        // one shared intent that FLAG_UPDATE_CURRENT would overwrite.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, content.getShopId(),
                new Intent(mContext, Splash.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(getMessage(content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The notification ID is the shop ID, so a second notification for shop 7 replaces the
        // first instead of adding another.
        manager.notify(content.getShopId(), notification);
    }

    /**
     * Any control ID other than 2, including 0, falls back to the news message.
     */
    private String getMessage(RegionNotificationContent content) {
        // control_id 1:通常おしらせ 2:今日のイベント
        return mContext.getString(content.getControlId() == 2 ? R.string.region_event : R.string.region_news);
    }
}
