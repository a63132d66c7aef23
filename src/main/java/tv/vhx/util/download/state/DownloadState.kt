package tv.vhx.util.download.state

/**
 * One download as DownloadManager reports it: its id, status, reason and bytes so far of the total.
 */
data class DownloadState(
    val downloadId: Long,
    val state: Int,
    val reason: Int,
    val bytesDownloaded: Long,
    val totalBytes: Long
)
