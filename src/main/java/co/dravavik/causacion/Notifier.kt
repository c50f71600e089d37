package co.dravavik.causacion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Avisos del motor: un comprobante por revisar o una compra contabilizada. Tocarlo abre ese envío. */
object Notifier {
    private const val CHANNEL = "causacion"

    fun needsReview(ctx: Context, job: Job) = show(ctx, job.id.hashCode(),
        ctx.getString(R.string.notif_review_title),
        ctx.getString(R.string.notif_review_text, job.supplierLabel),
        Intent(ctx, ReviewActivity::class.java).putExtra("job", job.id))

    /** The text is the supplier (or, without one, the ERP's label) and the total. */
    fun booked(ctx: Context, job: Job) = show(ctx, job.id.hashCode() + 1,
        ctx.getString(R.string.notif_booked_title),
        job.supplierLabel.ifEmpty { job.message } + " · " + QueueActivity.money(job.total),
        Intent(ctx, SummaryActivity::class.java).putExtra("job", job.id))

    /** Without permission to notify it says nothing; the work goes on the same. */
    private fun show(ctx: Context, id: Int, title: String, text: String, open: Intent) {
        val manager = NotificationManagerCompat.from(ctx)
        if (!manager.areNotificationsEnabled()) return
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_DEFAULT))
        val tap = PendingIntent.getActivity(ctx, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        try {
            manager.notify(id, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS revoked between the check and the call.
        }
    }
}
