/*
 * Loads a packed index file once in init and then serves resources by id from three sources. These
 * are a single-record store for ids flagged writable, a class resource with a locale suffix or
 * locale folder, and the plain class resource. init reads a header, the resource path table,
 * sections handed in turn to ResourceSection, SceneLoader and TextTable, then the locale name and
 * value pairs, and finally an optional table of ids with flags and aliases. The current locale is
 * one static index into the locale arrays, changed through setLocale. Writable resources are saved
 * and deleted as record stores whose names are built from the resource path plus a locale.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import portinglib.Framework;

public final class ResourceLoader {

    /**
     * Set by init, and used by getLocaleName to read application properties.
     */
    private static MIDlet midlet;
    /**
     * Index into localeNames used whenever no locale is passed. It is 0 until setLocale changes
     * it.
     */
    private static int localeIndex;

    /**
     * Resource paths indexed directly by resource id.
     */
    private static String[] resourceNames;

    /**
     * Parallel to localeValues: localeNames[i] is a key, and localeValues[i] is the text localize
     * returns for it.
     */
    private static String[] localeNames;
    private static String[] localeValues;

    /**
     * Number of entries in the optional id table. It is 0 when the file ends before the table.
     */
    private static int resourceCount;
    private static short[] resourceIds;
    /**
     * Per-id flags. Either of the two low bits marks the id writable, and bit 15 means an alias
     * string follows in the file.
     */
    private static short[] resourceFlags;
    private static String[] resourceAliases;

    private static String readString(DataInputStream stream) throws IOException {
        // A one-byte length of 0 to 255 is followed by that many bytes, which are decoded with the
        // platform default charset.
        int length = stream.readUnsignedByte();
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        return new String(bytes);
    }

    public static void init(MIDlet midlet) {
        // init has to run before any other method, because every lookup reads the arrays it fills.
        // Read errors are swallowed, which leaves whatever was filled so far.
        ResourceLoader.midlet = midlet;
        InputStream stream = getResourceStream("/resources.dat");
        DataInputStream data = new DataInputStream(stream);
        try {
            try {
                // header bytes, skipped
                data.readUnsignedByte();
                data.readUnsignedByte();
                data.readUnsignedByte();

                int count = data.readUnsignedShort();
                resourceNames = new String[count];
                for (int i = 0; i < count; i++) {
                    resourceNames[i] = readString(data);
                }

                // Each section reader consumes its own part of the same stream, so this order has
                // to match the file layout.
                ResourceSection.readSection(data);
                SceneLoader.readScenes(data);
                TextTable.readTexts(data);

                // A two-byte value between the texts and the locale table is read and discarded.
                data.readUnsignedShort();
                int localeCount = data.readUnsignedByte();
                localeNames = new String[localeCount];
                localeValues = new String[localeCount];

                for (int i = 0; i < localeCount; i++) {
                    localeNames[i] = readString(data);
                    // Values use readUTF, a two-byte length plus modified UTF-8, while names use
                    // the one-byte-length readString.
                    localeValues[i] = data.readUTF();
                }

                // The id table is optional. When nothing remains, no id is writable and
                // findResourceIndex never matches.
                if (data.available() <= 0) {
                    resourceCount = 0;
                } else {
                    // Read as a signed short. A value of zero or less leaves the id arrays unset,
                    // and findResourceIndex then loops zero times.
                    resourceCount = data.readShort();
                    if (resourceCount > 0) {
                        resourceIds = new short[resourceCount];
                        resourceFlags = new short[resourceCount];
                        resourceAliases = new String[resourceCount];

                        for (int i = 0; i < resourceCount; i++) {
                            resourceIds[i] = data.readShort();
                            resourceFlags[i] = data.readShort();
                            // ~32767 keeps only bits 15 and up, so only a flag with bit 15 set
                            // carries an alias. For the other entries the alias stays null.
                            if ((resourceFlags[i] & ~32767) != 0) {
                                resourceAliases[i] = readString(data);
                            }
                        }
                    }
                }
            } finally {
                closeQuietly(data);
            }
        } catch (Exception e) {}
    }

    public static boolean hasCustomLocale() {
        return false;
    }

    private static int findResourceIndex(int resourceId) {
        // Linear search of the id table. It returns -1 when the id is absent, including when the
        // table is empty.
        for (int i = 0; i < resourceCount; i++) {
            if (resourceIds[i] == resourceId) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isWritable(int resourceId) {
        int idx = findResourceIndex(resourceId);
        if (idx < 0) {
            return false;
        }
        // Example: flags 2 make an id writable, and flags 4 do not.
        return (resourceFlags[idx] & 3) != 0;
    }

    public static String getLocaleName() {
        String locale = null;

        try {
            // Tries the Locale property, then Force-Locale, then the microedition.locale system
            // property. A failure in any of them falls through to "no locale".
            locale = midlet.getAppProperty("Locale");
            if (locale == null) {
                locale = midlet.getAppProperty("Force-Locale");
            }
            if (locale == null) {
                locale = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            locale = null;
        }

        if (locale == null) {
            locale = "no locale";
        }

        int idx = findLocaleIndex(locale);
        if (idx < 0) {
            // Example: en-US with no exact match then tries en. Only the part before the first
            // dash is tried, and if that also misses, the first locale name is returned.
            int dashPos = locale.indexOf('-');
            if (dashPos >= 0) {
                String baseLocale = locale.substring(0, dashPos);
                idx = findLocaleIndex(baseLocale);
            }
        }

        if (idx < 0) {
            idx = 0;
        }

        return localeNames[idx];
    }

    private static String currentLocaleName() {
        return localeNames[localeIndex];
    }

    public static boolean setLocale(String localeName) {
        // An unknown name returns false and leaves the current locale unchanged.
        int idx = findLocaleIndex(localeName);
        if (idx >= 0) {
            localeIndex = idx;
            return true;
        }
        return false;
    }

    public static String[] getLocaleNames() {
        // The array is copied so callers cannot reorder the loader's own table. The name strings
        // themselves are shared.
        String[] copy = new String[localeNames.length];
        System.arraycopy(localeNames, 0, copy, 0, localeNames.length);
        return copy;
    }

    public static String localize(String key) {
        // An unknown key comes back unchanged, so the pick list can pass any name through here.
        int idx = findLocaleIndex(key);
        if (idx >= 0) {
            return localeValues[idx];
        }
        return key;
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {}
    }

    private static Object loadFromRecordStore(int resourceId, String localeName) {
        RecordStore store = null;
        // Tries the store named with the given locale, or with the current locale when null, then
        // the store with no locale suffix. The open store is returned, and the caller closes it,
        // as readRecord does.
        if (localeName == null) {
            localeName = currentLocaleName();
        }

        String recordName = buildRecordName(resourceId, localeName);
        store = openRecordStore(recordName);
        if (store == null) {
            recordName = buildRecordName(resourceId, null);
            store = openRecordStore(recordName);
        }
        return store;
    }

    private static Object loadNamedResource(int resourceId, String localeName) {
        // resourceId indexes resourceNames directly, so it has to be below resourceNames.length.
        String path = resourceNames[resourceId];
        return openLocalizedStream(path, localeName);
    }

    private static Object openLocalizedStream(String path, String localeName) {
        // Example: path /img/a.png with locale de first tries /img/a_de.png, then /img/de/a.png.
        String localized = buildLocalizedName(path, localeName);
        InputStream stream = getResourceStream(localized);
        if (stream == null) {
            localized = buildLocalizedPath(path, localeName);
            stream = getResourceStream(localized);
        }
        return stream;
    }

    private static Object openResourceStream(int resourceId) {
        String path = resourceNames[resourceId];
        return openClassResource(path);
    }

    private static Object openClassResource(String path) {
        // getResourceAsStream returns null when the path is absent, which lets the callers fall
        // back.
        InputStream stream = getResourceStream(path);
        return stream;
    }

    /**
     * Lookup order: a record store (only for ids that pass isWritable), then the localized class
     * resource. The unlocalized class resource is tried only when no locale was passed. The result
     * is an InputStream, a RecordStore or null.
     */
    private static Object loadResource(int resourceId, String localeName) {
        Object resource = null;

        // A store saved through saveResource takes priority over the packaged file for writable
        // ids.
        if (isWritable(resourceId)) {
            resource = loadFromRecordStore(resourceId, localeName);
            if (resource != null) {
                return resource;
            }
        }

        resource = loadNamedResource(resourceId, localeName);
        if (resource != null) {
            return resource;
        }

        if (localeName == null) {
            resource = openResourceStream(resourceId);
        }

        return resource;
    }

    public static byte[] getBytes(int resourceId) {
        // Uses the current locale. The result is null when nothing is found or reading fails.
        Object resource = loadResource(resourceId, null);
        boolean decompress = resourceId >= resourceNames.length;
        return readBytes(resource, decompress);
    }

    private static byte[] readBytes(Object resource, boolean decompress) {
        if (resource == null) {
            return null;
        }

        // Dispatches on the runtime type that loadResource returns. Both readers close their
        // source after reading.
        if (resource instanceof InputStream) {
            return readAll((InputStream) resource);
        } else if (resource instanceof RecordStore) {
            return readRecord((RecordStore) resource);
        }

        return null;
    }

    private static String buildRecordName(int resourceId, String localeName) {
        // Record names come from the resource path with an empty suffix.
        return buildRecordPath(resourceNames[resourceId], "", localeName);
    }

    private static String buildRecordPath(String path, String suffix, String localeName) {
        String name;
        // Leading slashes are stripped, then the path is cut so path, suffix and locale fit in 31
        // characters. Example: a 40-character path with locale de keeps 29 characters, and
        // appending de gives 31.
        while (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        if (localeName == null) {
            localeName = "";
        }

        // record store names are limited to 32 characters
        int maxLength = 31 - localeName.length() - suffix.length();
        if (path.length() > maxLength) {
            path = path.substring(0, maxLength);
        }

        name = new StringBuffer().append(path).append(suffix).append(localeName).toString();
        return name;
    }

    private static RecordStore openRecordStore(String name) {
        RecordStore store = null;
        try {
            // Opens without creating, so a missing store yields null rather than a new empty one.
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {}
        return store;
    }

    private static void closeStore(Object resource) {
        try {
            if (resource instanceof RecordStore) {
                ((RecordStore) resource).closeRecordStore();
            }
        } catch (Exception e) {}
    }

    private static byte[] readRecord(RecordStore store) {
        byte[] data = null;
        try {
            // Reads only record 1, the single record writeRecordStore keeps. The store is closed
            // whether or not the read succeeds.
            data = store.getRecord(1);
        } catch (Exception e) {
            data = null;
        } finally {
            closeStore(store);
        }
        return data;
    }

    private static byte[] readAll(InputStream stream) {
        byte[] result = null;
        DataInputStream input = new DataInputStream(stream);
        // Reads in 1000-byte chunks and grows the result by copying after each read. If the first
        // read returns -1 on an empty stream, the negative array size throws and the method
        // returns null.
        byte[] buffer = new byte[1000];

        try {
            try {
                int read = input.read(buffer);
                result = new byte[read];
                System.arraycopy(buffer, 0, result, 0, result.length);

                // Example: a 2500-byte stream read in full chunks builds arrays of 1000, 2000 and
                // 2500 bytes.
                while ((read = input.read(buffer)) != -1) {
                    byte[] newResult = new byte[result.length + read];
                    System.arraycopy(result, 0, newResult, 0, result.length);
                    System.arraycopy(buffer, 0, newResult, result.length, read);
                    result = newResult;
                }
            } finally {
                closeQuietly(input);
            }
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    private static int findLocaleIndex(String localeName) {
        for (int i = 0; i < localeNames.length; i++) {
            // An exact, case-sensitive match on the name.
            if (localeNames[i].equals(localeName)) {
                return i;
            }
        }
        return -1;
    }

    private static String buildLocalizedPath(String path, String localeName) {
        if (localeName == null) {
            localeName = currentLocaleName();
        }

        // Inserts a locale folder before the file name. Without a slash the result is locale/path,
        // for example a.png becomes de/a.png.
        int slash = path.lastIndexOf('/');
        String result;
        if (slash != -1) {
            result = new StringBuffer()
                    .append(path.substring(0, slash + 1))
                    .append(localeName)
                    .append(path.substring(slash))
                    .toString();
        } else {
            result = new StringBuffer()
                    .append(localeName)
                    .append("/")
                    .append(path)
                    .toString();
        }

        return result;
    }

    private static String buildLocalizedName(String name, String localeName) {
        if (localeName == null) {
            localeName = currentLocaleName();
        }

        // Inserts an underscore and the locale before the last dot, or appends them when there is
        // no dot. For example, data becomes data_de.
        int dot = name.lastIndexOf('.');
        String result;
        if (dot != -1) {
            result = new StringBuffer()
                    .append(name.substring(0, dot))
                    .append("_")
                    .append(localeName)
                    .append(name.substring(dot))
                    .toString();
        } else {
            result = new StringBuffer()
                    .append(name)
                    .append("_")
                    .append(localeName)
                    .toString();
        }

        return result;
    }

    private static InputStream getResourceStream(String path) {
        // Paths without a leading slash resolve relative to the Framework class's package.
        return Framework.instance.getClass().getResourceAsStream(path);
    }

    public static boolean isCompressed() {
        return false;
    }

    public static InputStream openInputStream(int resourceId) {
        // Record-store data is read fully and wrapped in a ByteArrayInputStream, so callers get a
        // stream from either source. The caller closes the returned stream.
        Object resource = loadResource(resourceId, null);
        if (resource != null) {
            if (resource instanceof InputStream) {
                return (InputStream) resource;
            }
            if (resource instanceof RecordStore) {
                byte[] data = readRecord((RecordStore) resource);
                if (data != null) {
                    return new ByteArrayInputStream(data);
                }
            }
        }
        return null;
    }

    private static boolean writeResource(int resourceId, byte[] data, String localeName) {
        // Throws before any store is touched when the id is not writable.
        if (!isWritable(resourceId)) {
            throw new IllegalArgumentException(
                new StringBuffer().append("Attempt to overwrite a read only resource ").append(resourceId).toString());
        }

        String recordName = buildRecordName(resourceId, localeName);
        return writeRecordStore(recordName, data);
    }

    public static boolean saveResource(int resourceId, byte[] data) {
        // A null locale becomes an empty suffix in buildRecordPath. The save therefore goes to the
        // unsuffixed store, which loadFromRecordStore reaches through its second try.
        return writeResource(resourceId, data, null);
    }

    private static boolean writeRecordStore(String recordName, byte[] data) {
        boolean success = true;
        RecordStore store = null;
        try {
            // Creates the store if needed and keeps a single record: record 1 is overwritten when
            // present, otherwise it is added. Any error, including null data, gives false, and the
            // store is closed either way.
            store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Throwable t) {
            success = false;
        } finally {
            closeStore(store);
        }
        return success;
    }

    public static boolean deleteResource(int resourceId, String localeName) {
        // A null locale targets the unsuffixed store. The result is false when the store is
        // missing or deletion fails.
        String recordName = buildRecordName(resourceId, localeName);
        return deleteRecordStore(recordName);
    }

    private static boolean deleteRecordStore(String recordName) {
        try {
            RecordStore.deleteRecordStore(recordName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getResourceName(int resourceId) {
        return resourceNames[resourceId];
    }
}
