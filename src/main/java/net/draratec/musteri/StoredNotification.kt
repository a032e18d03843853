package net.draratec.musteri

/** Bildirim listesinde saklanan tek bir kayit. */
data class StoredNotification(
    val title: String,
    val body: String,
    val timestampMs: Long,
    val read: Boolean,
    val msgId: String,
)
