package com.ixsarix.sonoteca

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.ixsarix.sonoteca.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Host side: the media session service runs and binds as on a device, for the engine's controller.
 * Destroy the returned controller after the test (the session registry outlives the test's app).
 */
fun hostPlaybackService(app: Application): ServiceController<PlaybackService> {
    val controller = Robolectric.buildService(PlaybackService::class.java).create()
    val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    return controller
}

/**
 * Host side: the device's media store (the "media" provider), kept in a SQLite table with the
 * columns the app writes and queries, each row's bytes in a file of its own.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.cacheDir, "mediastore").apply { mkdirs() }
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, media_type INTEGER DEFAULT 0)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values)
        val mime = v.getAsString(MediaStore.MediaColumns.MIME_TYPE).orEmpty()
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, if (mime.startsWith("video")) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
        return ContentUris.withAppendedId(uri, db.insert("files", null, v))
    }

    private fun where(uri: Uri, selection: String?) = uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" } ?: selection

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("files", projection, where(uri, selection), args, null, null, sort)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update("files", values, where(uri, selection), args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        db.delete("files", where(uri, selection), args).also { File(dir, uri.lastPathSegment.orEmpty()).delete() }

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull() ?: throw FileNotFoundException(uri.toString())
        if (db.query("files", null, "_id = $id", null, null, null, null).use { it.count } == 0) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(dir, "$id"), ParcelFileDescriptor.parseMode(mode))
    }
}

fun hostMediaStore() = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)

/** Host side: the device has a network with internet, and the app hears about it. */
fun hostOnline(app: Application) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    val network = cm.activeNetwork ?: ShadowNetwork.newInstance(1)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
}

/**
 * Runs the main looper (and so the view model's coroutines), letting the device's clock move, until
 * [done] holds, for at least [seconds] of real time. Time is counted in sleeps: under Robolectric
 * System.currentTimeMillis is the device's clock, which jumps when the UI settles.
 */
fun runUntil(seconds: Int = 60, done: () -> Boolean): Boolean {
    repeat(seconds * 50) {
        if (done()) return true
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(20)
    }
    return done()
}

/**
 * Host side: a device has one Application per process, but the view model factory keeps the first
 * one it saw in a static; each test's new app must take its place.
 */
fun hostFreshViewModels() {
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
