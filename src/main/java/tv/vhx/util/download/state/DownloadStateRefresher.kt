/*
 * Polls Android's DownloadManager on its own background thread for the download ids a provider
 * supplies, and turns changes between polls into listener callbacks. Starting the thread creates a
 * Handler on its looper and looks up the cursor column positions once. Each REFRESH_STATES message
 * queries the rows, compares each with the previous snapshot, replaces that snapshot and posts
 * itself again a second later. Polling keeps going only while a pass returns rows without error;
 * after that, refresh() or a second start() resumes it. The provider must be set before the thread
 * starts, and callbacks run on the refresher thread.
 */
package tv.vhx.util.download.state

import android.app.DownloadManager
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog
import tv.vhx.extension.infoLog

/**
 * This is the class responsible for refreshing the state of the downloads and notify on state changes.
 * Please beware that, in order to work properly, an instance of DownloadListProvider must be provided first.
 */
object DownloadStateRefresher : HandlerThread("DownloadStateRefresher") {

    enum class ConnectionState {
        METERED,
        WIFI,
        NO_CONNECTION
    }

    /**
     * This interface represents a class that is responsible for providing a list of ids of the downloads
     * that will have their states refreshed.
     */
    interface DownloadListProvider {
        val downloadIds: LongArray
    }

    /**
     * This represents the listener for observing Download state changes.
     */
    interface DownloadStateListener {
        fun onDownloadStart(downloadState: DownloadState)
        fun onDownloadPause(downloadState: DownloadState)
        fun onDownloadComplete(downloadState: DownloadState)
        fun onDownloadFailure(downloadState: DownloadState)
        fun onProgressChange(downloadState: DownloadState)
    }

    /**
     * Delay in milliseconds between passes. It is re-armed only after a pass that read at least
     * one row.
     */
    private const val UPDATE_INTERVAL: Long = 1000

    /**
     * Values of Message.what that the handler below acts on; any other value is ignored.
     */
    private const val QUERY_INDEXES = 0x0
    private const val REFRESH_STATES = 0x1

    /**
     * Slots in the indexes array. Each slot holds the cursor column position of one
     * DownloadManager column.
     */
    private const val INDEX_ID = 0x0
    private const val INDEX_STATUS = 0x1
    private const val INDEX_REASON = 0x2
    private const val INDEX_BYTES = 0x3
    private const val INDEX_TOTAL = 0x4

    private val downloadManager: DownloadManager by lazy {
        createDownloadManager()
    }

    private val connectivityManager: ConnectivityManager by lazy {
        createConnectivityManager()
    }

    private var listener: DownloadStateListener? = null

    private lateinit var downloadListProvider: DownloadListProvider

    /**
     * Set only after a column lookup succeeds. A REFRESH_STATES message uses it to retry the
     * lookup when start-up found no ids or failed.
     */
    private var indexesFetched: Boolean = false

    /**
     * Column positions are resolved once and reused for every later cursor, so newDownloadState
     * assumes each query returns the same column layout.
     */
    private var indexes: IntArray = IntArray(5)

    /**
     * Stays null until onLooperPrepared runs, so calls to refresh() made before then post nothing.
     */
    private var handler: Handler? = null

    /**
     * Holds the states from the last pass that read rows, keyed by download id. Any error empties
     * it, so the next pass reports every download through onDownloadStart again.
     */
    private val downloadStates: MutableMap<Long, DownloadState> = mutableMapOf()

    /**
     * This gets the current connection state, representing metered, Wifi or no connection.
     */
    val connectionState: ConnectionState
        get() {
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            if (activeNetwork == null) {
                return ConnectionState.NO_CONNECTION
            }
            return when {
                !activeNetwork.isConnectedOrConnecting -> ConnectionState.NO_CONNECTION
                // Any connected network that is not Wi-Fi, whatever its type, is reported as
                // METERED.
                activeNetwork.type == ConnectivityManager.TYPE_WIFI -> ConnectionState.WIFI
                else -> ConnectionState.METERED
            }
        }

    @Suppress("ReturnCount")
    override fun start() {
        // The looper is non-null once the thread is running. Calling Thread.start a second time
        // would throw IllegalThreadStateException, so a repeat start() becomes an immediate
        // refresh instead.
        if (this.looper != null) {
            debugLog("[LOOPER] - Thread already started")
            this.handler?.sendEmptyMessage(REFRESH_STATES)
            return
        }
        debugLog("[LOOPER] - Starting thread")
        super.start()
    }

    /**
     * Runs on the new thread before it starts looping, so every message below is handled on this
     * thread.
     */
    override fun onLooperPrepared() {
        super.onLooperPrepared()
        handler = object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                msg.let {
                    when (it.what) {
                        QUERY_INDEXES -> {
                            this@DownloadStateRefresher.debugLog("[DOWNLOAD] Handling message QUERY_INDEXES")
                            queryIndexes()
                        }
                        REFRESH_STATES -> {
                            this@DownloadStateRefresher.debugLog("[DOWNLOAD] Handling message REFRESH_STATES")
                            if (!indexesFetched) {
                                this@DownloadStateRefresher.debugLog("[EMPTY INDEXES] - Should query indexes before start refreshing")
                                queryIndexes()
                            }
                            refreshStates()
                        }
                    }
                }
            }
        }
        // Only resolves the columns. No pass is scheduled here, so polling begins with the first
        // refresh() or a repeated start().
        queryIndexes()
    }

    private fun queryIndexes() {
        var cursor: Cursor? = null
        try {
            // The exception thrown here is caught by the generic catch below, so an unset provider
            // is only logged.
            if (!::downloadListProvider.isInitialized) {
                throw Exceptions.InvalidStateException("DownloadListProvider cannot be null. Maybe you forgot to call setDownloadListProvider()")
            }
            val ids = downloadListProvider.downloadIds
            // Returning early leaves indexesFetched false, so the next REFRESH_STATES message
            // tries the lookup again.
            if (ids.isEmpty()) {
                debugLog("[QUERYING] - Couldn't query indexes because no download id was provided.")
                return
            }

            infoLog("[INDEXES] - Querying for indexes...")
            val query = DownloadManager.Query().setFilterById(*ids)
            cursor = downloadManager.query(query)
            indexes[INDEX_ID] = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
            indexes[INDEX_STATUS] = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            indexes[INDEX_REASON] = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
            indexes[INDEX_BYTES] = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            indexes[INDEX_TOTAL] = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            indexesFetched = true
        } catch (ex: IllegalArgumentException) {
            debugLog("[QUERYING ERROR] - Empty id list", ex)
        } catch (ex: Exception) {
            debugLog("[QUERYING ERROR] - Error while refreshing", ex)
        } finally {
            debugLog("[QUERYING FINISHED] - Finished querying")
            cursor?.close()
        }
    }

    private fun refreshStates() {
        var cursor: Cursor? = null
        try {
            // If the provider was never set, this access throws. The generic catch then empties
            // the snapshot and stops the polling.
            val ids = downloadListProvider.downloadIds
            if (ids.isEmpty()) {
                debugLog("[REFRESHING] - No id's provided to refresh")
                return
            }

            infoLog("[REFRESHING] - Querying Android Download Manager...")

            val updated = mutableMapOf<Long, DownloadState>()
            // The connection is read once per pass, so every pending row in the pass gets a reason
            // from the same state.
            val currentConnection = connectionState
            val query = DownloadManager.Query().setFilterById(*ids)
            cursor = downloadManager.query(query)
            if (cursor.moveToFirst()) {
                do {
                    val newDownloadState = newDownloadState(cursor, currentConnection)
                    // A callback fires only when the row differs from the stored state. An unseen
                    // id reports start, a changed state goes through resolveAction, and an
                    // unchanged state with a different byte count reports progress. A row that
                    // differs in other fields only raises no callback.
                    if (downloadStates[newDownloadState.downloadId] != newDownloadState) {
                        val oldDownloadState = downloadStates[newDownloadState.downloadId]

                        if (oldDownloadState != null) {
                            if (oldDownloadState.state != newDownloadState.state) {
                                resolveAction(oldDownloadState, newDownloadState)
                            } else if (oldDownloadState.bytesDownloaded != newDownloadState.bytesDownloaded){
                                listener?.onProgressChange(newDownloadState)
                            }
                        } else {
                            listener?.onDownloadStart(newDownloadState)
                        }
                    }

                    // Successful or failed downloads stay tracked while the provider still returns
                    // them, so they are reported once and raise no further callbacks.
                    updated[newDownloadState.downloadId] = newDownloadState
                } while (cursor.moveToNext())

                // we maintain the state of the downloads in this list
                // to allow us to resolve the correct action on the future.
                downloadStates.clear()
                // The snapshot is replaced, not merged, so ids the provider stops returning are
                // dropped. If such an id comes back later, it is reported as started again.
                downloadStates.putAll(updated)
                // Every message that finishes a pass with rows posts its own follow-up. A
                // refresh() made while polling is active therefore adds a second chain of passes.
                handler?.sendEmptyMessageDelayed(REFRESH_STATES, UPDATE_INTERVAL)
            } else {
                // With no rows, no follow-up is posted and the existing snapshot is kept.
                debugLog("[REFRESHING] - cursor.moveToFirst() returned false")
            }
        } catch (ex: IllegalArgumentException) {
            debugLog("[REFRESHING ERROR] - Empty id list", ex)
            downloadStates.clear()
        } catch (ex: Exception) {
            debugLog("[REFRESHING ERROR] - Error while refreshing", ex)
            downloadStates.clear()
        } finally {
            debugLog("[REFRESH FINISHED] - Finished refresh")
            cursor?.close()
        }
    }

    /**
     * Builds one DownloadState from the cursor's current row, using the column positions cached by
     * queryIndexes.
     */
    private fun newDownloadState(cursor: Cursor, connState: ConnectionState): DownloadState {
        val id: Long = cursor.getLong(indexes[INDEX_ID])
        val status: Int = cursor.getInt(indexes[INDEX_STATUS])
        var reason: Int = cursor.getInt(indexes[INDEX_REASON])
        val bytes: Long = cursor.getLong(indexes[INDEX_BYTES])
        val total: Long = cursor.getLong(indexes[INDEX_TOTAL])
        // A pending download gets its reason from the current connection
        if (status == DownloadManager.STATUS_PENDING) {
            // The reason is replaced but the status stays pending. For example, a pending row on a
            // mobile network carries PAUSED_QUEUED_FOR_WIFI.
            reason = when (connState) {
                ConnectionState.WIFI -> DownloadManager.PAUSED_WAITING_TO_RETRY
                ConnectionState.NO_CONNECTION -> DownloadManager.PAUSED_WAITING_FOR_NETWORK
                ConnectionState.METERED -> DownloadManager.PAUSED_QUEUED_FOR_WIFI
            }
        }
        return DownloadState(id, status, reason, bytes, total)
    }

    private fun resolveAction(oldState: DownloadState, newState: DownloadState) {
        when {
            // Moving from pending to running counts as a start, and from paused to running as
            // progress. Every other change is resolved by the new state alone, so running to
            // pending, for example, raises no callback.
            oldState.state == DownloadManager.STATUS_PENDING && newState.state == DownloadManager.STATUS_RUNNING ->
                listener?.onDownloadStart(newState)
            oldState.state == DownloadManager.STATUS_PAUSED && newState.state == DownloadManager.STATUS_RUNNING ->
                listener?.onProgressChange(newState)
            else ->
                when (newState.state) {
                    DownloadManager.STATUS_SUCCESSFUL -> listener?.onDownloadComplete(newState)
                    DownloadManager.STATUS_FAILED -> listener?.onDownloadFailure(newState)
                    DownloadManager.STATUS_PAUSED -> listener?.onDownloadPause(newState)
                }
        }
    }

    /**
     * Sets the listener that will be responsible for observing download state Changes
     */
    fun setDownloadStateListener(listener: DownloadStateListener?) {
        // Read on the refresher thread during each pass. Passing null stops the callbacks while
        // polling goes on.
        this.listener = listener
    }

    /**
     * Sets the listener that will be responsible for providing the list of downloads to be refreshed
     */
    fun setDownloadListProvider(downloadListProvider: DownloadListProvider) {
        this.downloadListProvider = downloadListProvider
    }

    /**
     * Refreshes the state of the downloads.
     */
    fun refresh(delay: Long = 0) {
        // The delay is in milliseconds and defaults to 0, an immediate pass. The call does nothing
        // until the handler exists.
        handler?.sendEmptyMessageDelayed(REFRESH_STATES, delay)
    }

    private fun createConnectivityManager(): ConnectivityManager {
        return VHXApplication.context.getSystemService(ConnectivityManager::class.java)!!
    }

    private fun createDownloadManager(): DownloadManager {
        return VHXApplication.context.getSystemService(DownloadManager::class.java)!!
    }

    class Exceptions {
        /**
         * Used only by queryIndexes, whose own catch logs it, so it never reaches callers.
         */
        class InvalidStateException(reason: String) : Exception(reason)
    }
}
