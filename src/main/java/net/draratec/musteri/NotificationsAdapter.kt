/*
 * Keeps its own copy of the stored notifications and binds each one to a card row showing title,
 * body and a formatted time. submitList replaces the whole list and rebinds every row. removeAt
 * drops a single row and tells RecyclerView about that one removal only. Like any adapter change,
 * both must run on the main thread.
 */
package net.draratec.musteri

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Saklanan bildirimleri (en yenisi ustte) kart olarak listeler. */
class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.Holder>() {
    private val items = ArrayList<StoredNotification>()
    /**
     * Two-digit day and month, four-digit year and 24-hour time, formatted with a Turkish locale.
     * One instance is shared by every bind on the main thread.
     */
    private val timeFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("tr", "TR"))

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.notificationTitle)
        val body: TextView = view.findViewById(R.id.notificationBody)
        val time: TextView = view.findViewById(R.id.notificationTime)
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list stay
     * invisible here until the next submit.
     */
    fun submitList(list: List<StoredNotification>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun removeAt(position: Int) {
        // Positions such as -1 or items.size are ignored instead of throwing. The row and the
        // store can then disagree without crashing the adapter.
        if (position !in items.indices) return
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.body.text = item.body
        // A timestamp of zero or below counts as unknown and leaves the time line blank.
        holder.time.text = if (item.timestampMs > 0L) {
            timeFormat.format(Date(item.timestampMs))
        } else {
            ""
        }
    }
}
