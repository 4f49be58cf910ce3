/*
 * Receives push messages, copies their data fields into shared static slots, and turns each one
 * into a system notification that opens SplashActivity carrying the right record id, unless it is
 * a comment for the task whose comments are open. onMessageReceived must run first for each
 * message: it fills the companion fields and notId, which showNotification then reads to choose
 * the extras, the request code and the notification id. A task comment that does produce a
 * notification is also appended to a JSON list kept in the NotificationData preferences through
 * addNotificationData, and may trigger a local count broadcast.
 */
package com.solvotor.extam.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solvotor.extam.R
import com.solvotor.extam.data.FirebaseNotificationData
import com.solvotor.extam.fragment.TaskFragment
import com.solvotor.extam.fragment.TaskListFragment
import com.solvotor.extam.ui.SplashActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = MyFirebaseMessagingService::class.java.simpleName
    /**
     * Used both by the builder and by the channel created on Android O and later, so the two must
     * stay equal; on those versions a notification posted to a channel that does not exist is not
     * shown.
     */
    private val CHANNEL_ID = "EXTAM"
    /**
     * Set in onCreate, which the system calls before any message callback, so onMessageReceived
     * can use it.
     */
    private lateinit var broadcaster: LocalBroadcastManager
    /**
     * In-memory copy of the stored task-comment list; it is replaced by the stored JSON before
     * each append, so entries saved by earlier service instances are kept.
     */
    private var notificationDataArrayList = ArrayList<FirebaseNotificationData>()
    /**
     * Random for each message and used as both the PendingIntent request code and the notification
     * id, so a new message does not replace an earlier notification or its intent unless two
     * random values happen to match.
     */
    private var notId: Int = 0

    /**
     * Process-wide slots overwritten by every message: each data key is read each time, so a
     * missing key becomes null instead of keeping the earlier message's value. The title and
     * message are only set when the message has a notification part.
     */
    companion object {
        var notificationTaskId: String? = null
        var notificationCommentType: String? = null
        var notificationFromUserId: String? = null
        var notificationAccountId: String? = null
        var notificationType: String? = null
        var notificationProjectId: String? = null
        var notificationVendorId: String? = null
        var notificationCustomerId: String? = null
        var notificationTaskCommentId: String? = null
        var notificationFileUrl: String? = null
        var notificationTaskTitle: String? = null
        var notificationTaskMessage: String? = null
        var notificationExpenseId: String? = null
        var notificationTransferId: String? = null
        var notificationVendorPaymentId: String? = null
    }

    override fun onCreate() {
        super.onCreate()
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        notId = Random().nextInt()
        notificationTaskId = remoteMessage.getData()["TaskId"]
        notificationCommentType = remoteMessage.getData()["CommentType"]
        notificationFromUserId = remoteMessage.getData()["FromUserId"]
        notificationAccountId = remoteMessage.getData()["AccountId"]
        notificationProjectId = remoteMessage.getData()["ProjectId"]
        notificationVendorId = remoteMessage.getData()["VendorId"]
        notificationCustomerId = remoteMessage.getData()["CustomerId"]
        notificationType = remoteMessage.getData()["NotificationType"]
        notificationTaskCommentId = remoteMessage.getData()["TaskCommentId"]
        notificationFileUrl = remoteMessage.getData()["FileUrl"]
        notificationExpenseId = remoteMessage.getData()["ExpenseId"]
        notificationTransferId = remoteMessage.getData()["TransferId"]
        notificationVendorPaymentId = remoteMessage.getData()["VendorPaymentId"]


        // Messages with only a data part stop here and produce no notification, broadcast or
        // stored entry, although the data fields above are still updated.
        if (remoteMessage.notification != null) {
            notificationTaskTitle = remoteMessage.notification!!.title
            notificationTaskMessage = remoteMessage.notification!!.body

            val userData: SharedPreferences = applicationContext.getSharedPreferences(
                "USER_DATA",
                Context.MODE_PRIVATE
            )
            // Clears the LOCK flag unless the stored pin is the literal string "null"; a missing
            // pin gives null, which differs from "null", so the flag is cleared then too.
            if (userData.getString("APP_LOCK_PIN", null) != "null") {
                val editor: SharedPreferences.Editor = userData.edit()
                editor.putBoolean("LOCK", false)
                editor.apply()
            }
            // The type string picks the branch, and values outside 0 to 14 match nothing, so no
            // notification is shown. Every branch except 3 only notifies; which record a tap opens
            // is decided in showNotification.
            when (Integer.parseInt(notificationType!!)) {
                0 -> {
                    showNotification( remoteMessage.notification?.title,remoteMessage.notification?.body)
                }
                1 -> {
                    showNotification( remoteMessage.notification?.title,remoteMessage.notification?.body)
                }
                2 -> {
                    showNotification( remoteMessage.notification?.title,remoteMessage.notification?.body)
                }
                3 -> {
                    // The comments of this task are open: hand the comment over instead of notifying
                    if (TaskFragment.onCommentsTaskId == Integer.parseInt(notificationTaskId!!)) {
                        // The local broadcast under the action MyData carries every field of the
                        // comment, with title and body read from the message itself, and no
                        // notification is shown for it.
                        val intent = Intent("MyData")
                        intent.putExtra("notificationTaskId", notificationTaskId)
                        intent.putExtra("notificationCommentType", notificationCommentType)
                        intent.putExtra("notificationFromUserId", notificationFromUserId)
                        intent.putExtra("notificationAccountId", notificationAccountId)
                        intent.putExtra("notificationType", notificationType)
                        intent.putExtra("notificationTaskCommentId", notificationTaskCommentId)
                        intent.putExtra("notificationTaskTitle", remoteMessage.notification?.title)
                        intent.putExtra("notificationTaskMessage", remoteMessage.notification?.body)
                        intent.putExtra("notificationFileUrl", notificationFileUrl)
                        broadcaster.sendBroadcast(intent)

                    } else {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )

                        // The task id is sent as MyCountData only while
                        // TaskListFragment.updateNotificationCount is true.
                        if (TaskListFragment.updateNotificationCount) {
                            val intent = Intent("MyCountData")
                            intent.putExtra("notificationTaskId", notificationTaskId)
                            broadcaster.sendBroadcast(intent)

                        }
                        // Reloads the saved list first: if nothing is saved the in-memory list is
                        // kept, and if the JSON parses to null an empty list is used. For example,
                        // two stored entries plus this message leave three, which
                        // addNotificationData writes back.
                        val storedNotifications = application.getSharedPreferences("NotificationData", Context.MODE_PRIVATE).getString("notification", null)
                        if (storedNotifications != null) notificationDataArrayList = Gson().fromJson<ArrayList<FirebaseNotificationData>>(storedNotifications, object : TypeToken<ArrayList<FirebaseNotificationData>>() {}.type) ?: ArrayList()
                        // The entry is keyed by notId, the same id the shown notification got, and
                        // its last argument is stored as false.
                        notificationDataArrayList.add(
                            FirebaseNotificationData(
                                notId,
                                notificationTaskId,
                                notificationAccountId,
                                notificationFromUserId,
                                notificationType,
                                false
                            )
                        )
                        addNotificationData()
                    }
                }
                4 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                5 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                6 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                7 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                8 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                9 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                10 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                11 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                12 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                13 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
                14 -> {
                        showNotification(
                            remoteMessage.notification?.title,
                            remoteMessage.notification?.body
                        )
                }
            }
        }
    }

    /**
     * Builds the tap intent from the companion fields filled by onMessageReceived, so it must only
     * run after those hold the current message.
     */
    private fun showNotification(title: String?, message: String?) {
        val intent: Intent
        intent = Intent(this, SplashActivity::class.java)
        // NotificationId holds the record to open for this type, or "0" for types 0, 1, 9, 13 and
        // 14.
        when (Integer.parseInt(notificationType!!)) {
            0 -> {
                intent.putExtra("NotificationId", "0")
            }
            1 -> {
                intent.putExtra("NotificationId", "0")
            }
            2 -> {
                intent.putExtra("NotificationId", notificationAccountId)
            }
            3 -> {
                intent.putExtra("NotificationId", notificationTaskId)
            }
            4 -> {
                intent.putExtra("NotificationId", notificationTaskId)
            }
            5 -> {
                intent.putExtra("NotificationId", notificationProjectId)
            }
            6 -> {
                intent.putExtra("NotificationId", notificationExpenseId)
            }
            7 -> {
                intent.putExtra("NotificationId", notificationTransferId)
            }
            8 -> {
                intent.putExtra("NotificationId", notificationVendorPaymentId)
            }
            9 -> {
                intent.putExtra("NotificationId", "0")
            }
            10 -> {
                intent.putExtra("NotificationId", notificationVendorId)
            }
            11 -> {
                intent.putExtra("NotificationId", notificationCustomerId)
            }
            12 -> {
                // The vendor payment wins when both ids exist; with neither, the intent gets no
                // NotificationId or Type extra.
                if (notificationVendorPaymentId != null) {
                    intent.putExtra("NotificationId", notificationVendorPaymentId)
                    intent.putExtra("Type", "VendorPayment")
                } else if (notificationExpenseId != null) {
                    intent.putExtra("NotificationId", notificationExpenseId)
                    intent.putExtra("Type", "Expense")
                }
            }
            13 -> {
                intent.putExtra("NotificationId", "0")
            }
            14 -> {
                intent.putExtra("NotificationId", "0")
            }
        }
        // These three extras are added for every type.
        intent.putExtra("FromUserId", notificationFromUserId)
        intent.putExtra("AccountId", notificationAccountId)
        intent.putExtra("NotificationType", notificationType)

        // Android 12 and later require an explicit mutability flag, hence FLAG_IMMUTABLE there,
        // while older versions use one-shot with current extras. The distinct notId request codes
        // keep each message's extras apart.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this,
                notId,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            );
        } else {
            PendingIntent.getActivity(
                this,
                notId,
                intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            );
        }


        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        var builder: NotificationCompat.Builder? = null
        // A non-empty file URL makes the notification carry that image; otherwise it shows text
        // only.
        if (notificationFileUrl != null && !notificationFileUrl.isNullOrEmpty()) {
            val futureTarget: FutureTarget<Bitmap> = Glide.with(this)
                .asBitmap()
                .load(notificationFileUrl)
                .submit()

            // get() blocks until Glide finishes loading, which is allowed here because message
            // callbacks run off the main thread. Any load failure leaves bitmap null, and the
            // notification is still built.
            val bitmap: Bitmap? = try { futureTarget.get() } catch (e: Exception) { null }
            // The second setStyle replaces the BigTextStyle, so the expanded view shows the
            // picture instead of the long text.
            builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(message)
                )
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setLargeIcon(bitmap)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)

            // Ends the Glide request once the bitmap has been taken.
            Glide.with(this).clear(futureTarget)

        } else {

            builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(message)
                )
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)

        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; creating one that already exists keeps the existing
        // channel and its user settings, so repeating it for each message changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // Posted under notId, so each message adds its own notification instead of replacing the
        // previous one.
        notificationManager.notify(notId, builder.build())
    }

    /**
     * Writes the whole list as one JSON string under the key notification, which the reload in
     * onMessageReceived reads back. apply makes the change visible in memory at once and writes it
     * to disk later.
     */
    private fun addNotificationData() {
        val sharedPreferences: SharedPreferences = application.getSharedPreferences(
            "NotificationData",
            Context.MODE_PRIVATE
        )
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString("notification", Gson().toJson(notificationDataArrayList))
        editor.apply()
    }
}
