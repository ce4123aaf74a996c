/*
 * Stores single objects in app-private files with Java serialization, and offers logged field
 * readers for custom deserialization plus null-tolerant equality and hash helpers. readObject and
 * writeObject pair through the same fileName: writeObject replaces the file and readObject returns
 * its object cast to the requested type. Failures are logged through DGLog, not thrown, so callers
 * see only a null read or a silent failed write.
 */
package com.melteno.common.util;

import android.content.Context;

import com.melteno.common.DGLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializeUtil {

    static final String TAG = "SerializeUtil";

    /**
     * Returns null when the file is missing (logged only at debug level), when the class can't be
     * found, when the stored object isn't a type, or on any other error. A stored null also yields
     * null, since Class.cast accepts null.
     */
    public static <T> T readObject(Context context, String fileName, String logName, Class<T> type) {
        T object = null;
        Closeable inputStream = null;
        try {
            inputStream = context.openFileInput(fileName);
            BufferedInputStream bufferedInputStream = new BufferedInputStream((FileInputStream)inputStream);
            // inputStream is reassigned to the outermost stream so that closing it in finally
            // closes the whole chain; if the ObjectInputStream constructor throws on a bad header,
            // it still holds the file stream, which is then closed.
            inputStream = new ObjectInputStream(bufferedInputStream);

            try {
                object = type.cast(((ObjectInputStream) inputStream).readObject());
                DGLog.d(TAG, StringUtil.format("Read %s: %s", logName, object));
            } catch (ClassNotFoundException e) {
                DGLog.e(TAG, StringUtil.format("Failed to find %s class (%s)", logName, e.getMessage()));
            } catch (ClassCastException e) {
                DGLog.e(TAG, StringUtil.format("Failed to cast %s object (%s)", logName, e.getMessage()));
            } catch (Exception e) {
                DGLog.e(TAG, StringUtil.format("Failed to read %s object (%s)", logName, e.getMessage()));
            }
        } catch (FileNotFoundException e) {
            DGLog.d(TAG, StringUtil.format("%s file not found", logName));
        } catch (Exception e) {
            DGLog.e(TAG, StringUtil.format("Failed to open %s file for reading (%s)", logName, e));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    DGLog.e(TAG, StringUtil.format("Failed to close %s file for reading (%s)", logName, e));
                }
            }
        }
        return object;

    }

    /**
     * MODE_PRIVATE truncates rather than appends, so any earlier contents are replaced. A class
     * that isn't Serializable, or any I/O error, is only logged, so the caller can't tell whether
     * the write succeeded.
     */
    public static <T> void writeObject(T object, Context context, String fileName, String logName) {
        Closeable outputStream = null;
        try {
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream((OutputStream)outputStream);
            // Keeping the outermost stream matters here: close() on it flushes the buffered bytes
            // into the file, which otherwise might never be written.
            outputStream = new ObjectOutputStream(bufferedOutputStream);
            ((ObjectOutputStream) outputStream).writeObject(object);
            DGLog.d(TAG, StringUtil.format("Wrote %s: %s", logName, object));
        } catch (NotSerializableException e) {
            DGLog.e(TAG, StringUtil.format("Failed to serialize %s", logName));
        } catch (Exception e) {
            DGLog.e(TAG, StringUtil.format("Failed to open %s for writing (%s)", logName, e));
        } finally {
            if (outputStream != null) {
                try {
                    // Because the buffers are flushed here, a failure at this point can leave the
                    // file incomplete even though "Wrote" was already logged.
                    outputStream.close();
                } catch (Exception e) {
                    DGLog.e(TAG, StringUtil.format("Failed to close %s file for writing (%s)", logName, e));
                }
            }
        }
    }

    public static String readStringField(ObjectInputStream.GetField fields, String key, String defaultValue) {
        return readObjectField(fields, key, defaultValue);
    }


    private static final String fieldReadErrorMessage = "Unable to read '%s' field in migration device with message (%s)";

    /**
     * Read an Object and log any errors
     */
    public static <T> T readObjectField(ObjectInputStream.GetField objectTypeFields, String fieldName, T defaultValue) {
        // GetField.get throws IllegalArgumentException when fieldName isn't a serializable field
        // of a matching type; that or any other exception is logged and defaultValue returned, as
        // also happens when the stream holds no value for the field.
        T field = defaultValue;
        try {
            // The cast to T is unchecked under erasure, so a value of another type passes here and
            // only fails where the caller uses it.
            field = (T) objectTypeFields.get(fieldName, defaultValue);
        } catch (Exception e) {
            DGLog.e(TAG, StringUtil.format(fieldReadErrorMessage, fieldName, e.getMessage()));
        }
        return field;
    }

    /**
     * Read a boolean and log any errors
     */
    public static boolean readBooleanField(ObjectInputStream.GetField objectTypeFields, String fieldName, boolean defaultValue) {
        // Same fallback to defaultValue as readObjectField; readIntField and readLongField below
        // follow it too.
        boolean field = defaultValue;
        try {
            field = objectTypeFields.get(fieldName, defaultValue);
        } catch (Exception e) {
            DGLog.e(TAG, StringUtil.format(fieldReadErrorMessage, fieldName, e.getMessage()));
        }
        return field;
    }

    /**
     * Read a int and log any errors
     */
    public static int readIntField(ObjectInputStream.GetField objectTypeFields, String fieldName, int defaultValue) {
        int field = defaultValue;
        try {
            field = objectTypeFields.get(fieldName, defaultValue);
        } catch (Exception e) {
            DGLog.e(TAG, StringUtil.format(fieldReadErrorMessage, fieldName, e.getMessage()));
        }
        return field;
    }

    /**
     * Read a long and log any errors
     */
    public static long readLongField(ObjectInputStream.GetField objectTypeFields, String fieldName, long defaultValue) {
        long field = defaultValue;
        try {
            field = objectTypeFields.get(fieldName, defaultValue);
        } catch (Exception e) {
            DGLog.e(TAG, StringUtil.format(fieldReadErrorMessage, fieldName, e.getMessage()));
        }
        return field;
    }

//OBJECT utils
public static boolean equalObject(Object object1, Object object2) {
    // Two nulls count as equal and a single null as unequal; otherwise the first object's equals
    // decides.
    if (object1 != null && object2 != null) {
        return object1.equals(object2);
    }
    return object1 == null && object2 == null;
}

    public static boolean equalsDouble(Double object1, Double object2) {
        if (object1 != null && object2 != null) {
            // Comparing bit patterns makes two NaN values equal and keeps 0.0 and -0.0 apart,
            // unlike ==.
            return Double.doubleToLongBits(object1) == Double.doubleToLongBits(object2);
        }
        return object1 == null && object2 == null;
    }
    /**
     * These typed variants only narrow the parameter types and delegate to equalObject.
     */
    public static boolean equalString(String object1, String object2) {
        return equalObject(object1, object2);
    }
    public static boolean equalEnum(Enum enum1, Enum enum2) {
        return equalObject(enum1, enum2);
    }
    public static boolean equalLong(Long enum1, Long enum2) {
        return equalObject(enum1, enum2);
    }

    public static boolean equalInt(Integer enum1, Integer enum2) {
        return equalObject(enum1, enum2);
    }

    public static boolean equalBoolean(Boolean enum1, Boolean enum2) {
        return equalObject(enum1, enum2);
    }

    /**
     * Each hash helper returns 0 for null and the value's own hashCode otherwise.
     */
    public static int hashBoolean(Boolean value) { return (value == null) ?  0 : value.hashCode();}
    public static int hashLong(Long value) { return (value == null) ?  0 : value.hashCode();}
    public static int hashDouble(Double value) { return (value == null) ?  0 : value.hashCode();}
    public static int hashString(String value) { return (value == null) ?  0 : value.hashCode();}
    public static int hashEnum(Enum value) { return (value == null) ?  0 : value.hashCode();}
    public static int hashObject(Object value) { return (value == null) ?  0 : value.hashCode();}



}
