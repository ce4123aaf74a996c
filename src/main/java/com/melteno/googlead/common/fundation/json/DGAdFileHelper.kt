/*
 * Static helpers for plain files and assets: building a path under the app's filesDir, checking
 * that a file exists, reading an asset or a file into a string, and writing a string to a file.
 * Failures come back as null or false, and some IOExceptions are also reported through
 * DGAdHandler.onException.
 */
package com.melteno.googlead.common.fundation.json

import android.content.Context

import com.melteno.googlead.common.utils.DGAdHandler

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

object DGAdFileHelper {
    @JvmStatic
    fun getFilePath(context: Context, filename: String): String? {
        // An empty name gives null. isFileExists and readFile treat that null as a missing file.
        if (filename.isEmpty()) {
            return null
        }

        return context.filesDir.toString() + File.separator + filename
    }

    @JvmStatic
    fun isFileExists(path: String?): Boolean {
        if (path.isNullOrEmpty()) {
            return false
        }

        return File(path).exists()
    }

    @JvmStatic
    fun readAssetFileData(context: Context, filePath: String): String? {
        var jsonString: String? = null
        try {
            val inputStream = context.assets.open(filePath)
            // available() is used as the asset's full size, and the whole asset is read with a
            // single read call. An empty asset returns null.
            val size: Int = inputStream.available()
            if (size > 0) {
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                jsonString = String(buffer, Charsets.UTF_8)
            }
            inputStream.close()
            return jsonString
        } catch (e: IOException) {
            DGAdHandler.onException(e)
            // Returns whatever was decoded before the failure. That is null unless the error came
            // from close.
            return jsonString
        }
    }

    @JvmStatic
    fun readFile(path: String?): String? {
        if (path.isNullOrEmpty()) {
            return null
        }

        val file = File(path)
        if (!file.exists()) {
            return null
        }

        // Opening can still fail after the exists check; that case returns null without reporting.
        val reader = try {
            FileReader(file)
        } catch (e: FileNotFoundException) {
            return null
        }

        val bufferedReader = BufferedReader(reader)
        val stringBuffer = StringBuffer()

        var isError = false
        try {
            while (true) {
                // readLine drops line terminators, so the lines are joined with no separator.
                val str: String = bufferedReader.readLine() ?: break
                stringBuffer.append(str)
            }
        } catch (e: IOException) {
            isError = true
        }

        try {
            bufferedReader.close()
        } catch (e: IOException) {
            DGAdHandler.onException(e)
        }

        // A read error returns null without reporting it, even if some lines were already read. A
        // failure to close is reported, but the content is still returned.
        return if (!isError) stringBuffer.toString() else null
    }

    @JvmStatic
    fun writeFile(path: String?, text: String?): Boolean {
        if (path.isNullOrEmpty() || text == null) {
            return false
        }

        val file = File(path)
        val writer = try {
            // FileWriter replaces any existing content of the file.
            FileWriter(file)
        } catch (e: IOException) {
            DGAdHandler.onException(e)
            return false
        }
        val bufferedWriter = BufferedWriter(writer)
        try {
            bufferedWriter.write(text)
            // Closing flushes the buffer, so true is returned only after the data has been handed
            // to the file.
            bufferedWriter.close()
            return true
        } catch (e: IOException) {
            DGAdHandler.onException(e)
            // On a write failure the underlying writer is closed quietly and false is returned.
            try {
                writer.close()
            } catch (closeError: IOException) {
            }
        }

        return false
    }
}
