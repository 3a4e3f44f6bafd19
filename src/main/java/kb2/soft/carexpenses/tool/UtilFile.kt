/*
 * Provides file helpers. They list files by extension, copy file to file, from a content URI or
 * stream to stream, create and delete files, read text lines and trim an extension from a name.
 * Several of them report failure by returning false or an empty list instead of throwing, while
 * stream2file and the stream copy throw IOException. copyFileFromUri goes through stream2file: the
 * URI is first buffered into a temp file, which is then copied to the target and deleted.
 */
package kb2.soft.carexpenses.tool

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.api.client.util.IOUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import kb2.soft.carexpenses.R

object UtilFile {
    private const val LOG_TAG = "UtilFile"
    const val PREFIX: String = "stream2file"
    const val SUFFIX: String = ".tmp"

    fun getListFiles(parentDir: File, extension: String): List<File> {
        val inFiles = ArrayList<File>()
        val files = parentDir.listFiles()
        // listFiles returns null for a non-directory or on an I/O error, which yields an empty
        // list. Files come back sorted by path, and directories are skipped. Dots are removed from
        // the extension, so both "csv" and ".csv" match "a.csv".
        if (!files.isNullOrEmpty()) {
            files.sort()
            for (file in files) {
                if (!file.isDirectory) {
                    val fileName = file.name
                    if (fileName.endsWith("." + extension.replace(".", ""))) {
                        inFiles.add(file)
                    }
                }
            }
        }
        return inFiles
    }

    private fun compareLastModified(f1: File, f2: File): Int {
        return f2.lastModified().compareTo(f1.lastModified())
    }

    fun getAppFolderName(context: Context): String {
        val folderDB = context.resources.getString(R.string.folder_name)

        return folderDB
    }

    fun checkFileForCopy(file: File): Boolean {
        // Creates the file when missing and returns true only if it then exists and is writable.
        // An IOException from createNewFile is not caught here.
        var ok = false
        if (!file.exists()) {
            ok = file.createNewFile()
        } else {
            ok = true
        }
        if (ok && file.canWrite()) {
            return true
        } else {
            return false
        }
    }

    fun copyFile(from: File, to: File): Boolean {
        try {
            // use closes both channels even when the copy fails. FileOutputStream creates or
            // truncates the target, and any exception is logged and returned as false.
            FileInputStream(from).channel.use { fromChannel ->
                FileOutputStream(to).channel.use { toChannel ->
                    toChannel.transferFrom(fromChannel, 0, fromChannel.size())
                }
            }
            Log.d(LOG_TAG, "copy from " + from.name + " to " + to.name + " completed!")
            return true
        } catch (ex: Exception) {
            Log.d(LOG_TAG, "copy from " + from.name + " to " + to.name + " error -$ex")
            return false
        }
    }

    fun copyFileFromUri(contentResolver: ContentResolver, from: Uri, to: File): Boolean {
        try {
            // The URI stream is closed right after buffering. The finally block removes the temp
            // file whether or not the second copy succeeds.
            val tempFile = contentResolver.openInputStream(from).use { stream2file(it) }
            try {
                FileInputStream(tempFile).channel.use { fromChannel ->
                    FileOutputStream(to).channel.use { toChannel ->
                        toChannel.transferFrom(fromChannel, 0, fromChannel.size())
                    }
                }
            } finally {
                tempFile.delete()
            }
            Log.d(LOG_TAG, "copy from " + from + " to " + to.name + " completed!")
            return true
        } catch (ex: Exception) {
            Log.d(LOG_TAG, "copy from " + from + " to " + to.name + " error -$ex")
            return false
        }
    }

    @Throws(IOException::class)
    fun stream2file(`in`: InputStream?): File {
        // The temp file goes to the default temp directory. deleteOnExit is only a fallback, since
        // callers such as copyFileFromUri delete it themselves.
        val tempFile = File.createTempFile(PREFIX, SUFFIX)
        tempFile.deleteOnExit()
        FileOutputStream(tempFile).use { out ->
            IOUtils.copy(`in`, out)
        }
        return tempFile
    }

    /**
     * @param from - file to delete
     * @return true -  file was deleted
     */
    fun deleteFile(from: File): Boolean {
        // Stays false for a missing file, and when delete fails or throws.
        var result = false
        try {
            if (from.exists()) {
                result = from.delete()
            }
        } catch (ex: Exception) {
        }
        return result
    }

    fun readStringValuesByLines(file: File): ArrayList<String> {
        var inStream: FileInputStream? = null
        // A missing file prints a stack trace and yields an empty list. An IOException mid-read
        // keeps the lines read so far, and readLine strips the line terminators.
        try {
            inStream = FileInputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        val out: ArrayList<String> = ArrayList()
        if (inStream != null) {

            val reader = BufferedReader(
                InputStreamReader(inStream)
            )
            try {
                var _line: String?
                while (reader.readLine().also { _line = it } != null) {
                    out.add(_line!!)
                }
            } catch (ignored: IOException) {
            } finally {
                try {
                    inStream.close()
                } catch (ignored: IOException) {
                }
            }
        }
        return out
    }

    /**
     * Copies all bytes from the input stream to the output stream. Does not close or flush either
     * stream.
     *
     * @param inputStream the input stream to read from
     * @param out         the output stream to write to
     * @throws IOException if an I/O error occurs
     */
    @Throws(IOException::class)
    fun copyFile(inputStream: InputStream, out: OutputStream) {
        val buf = ByteArray(1024)
        var len: Int
        // read may fill fewer than 1024 bytes, so only the first len bytes are written; the loop
        // ends only when read returns -1.
        while ((inputStream.read(buf).also { len = it }) != -1) {
            out.write(buf, 0, len)
        }
    }

    fun stripExtension(extension: String, filename: String): String {
        // The extension is expected without a dot and matching is case-sensitive: ("csv", "a.csv")
        // gives "a", but "a.CSV" comes back unchanged.
        val s: String = "." + extension
        if (filename.endsWith(s)) {
            return filename.substring(0, filename.length - s.length)
        }
        return filename
    }
}
