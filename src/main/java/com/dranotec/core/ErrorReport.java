/*
 * Builds error reports whose message and severity are looked up from a fixed set of string keys,
 * and also supplies file-system helpers for hashing files, normalising paths, listing files and
 * subdirectories, and handling libGDX local directories. fromKey fills the two static message
 * tables on first use. It then searches the error table before the warning table to choose a
 * message and severity. Each report carries a growable list of detail strings that callers append
 * after creation. The hashing and listing helpers catch failures, print the stack trace and return
 * an empty string or empty list instead of throwing.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class ErrorReport
{
    /**
     * Key-to-message tables, null until initMessages first runs; a key found in warningMessages
     * yields WARNING severity and one found in errorMessages yields CRITICAL.
     */
    private static HashMap warningMessages;
    private static HashMap errorMessages;

    private String key;
    private String message;
    private ErrorSeverity severity;
    /**
     * Detail strings kept in the order they were added.
     */
    private ArrayList details;


    private ErrorReport(String key, String message, ErrorSeverity severity)
    {

        this.key = key;
        this.message = message;
        this.severity = severity;
        this.details = new ArrayList();

    }

    public final String getKey()
    {

        return key;

    }

    public final String getMessage()
    {

        return message;

    }

    public final ErrorSeverity getSeverity()
    {

        return severity;

    }

    public final void addDetail(String details)
    {

        this.details.add(details);

    }

    /**
     * Returns a shallow copy, so adding to or clearing the result leaves the report's own list
     * unchanged.
     */
    public final ArrayList getDetails()
    {

        return new ArrayList(details);

    }

    /**
     * Fills both tables only once; testing errorMessages alone is enough because both maps are
     * created together in the same block.
     */
    private static void initMessages()
    {

        if (errorMessages == null)
        {

            warningMessages = new HashMap();
            errorMessages = new HashMap();
            warningMessages.put("generic_warning", "Generic warning: Something went awry.");
            warningMessages.put("display_resolution_low", "Unable to set a desired resolution. The display has defaulted to the next smallest resolution.");
            warningMessages.put("graphics_load_fail", "There was a problem loading one or more graphics resources.");
            warningMessages.put("sound_load_fail", "There was a problem loading one or more sound resources.");
            warningMessages.put("font_load_fail", "There was a problem loading one or more font resources.");
            warningMessages.put("data_load_fail", "There was a problem loading one or more data resources.");
            warningMessages.put("external_data_load_fail", "There was a problem loading one or more external data resources.");
            warningMessages.put("bad_asset_path", "The path to an asset was incorrect or malformed.");
            warningMessages.put("bad_frame_data", "An animation contained bad frame data.");
            warningMessages.put("file_write_fail", "There was a problem opening/creating/writing to a file.");
            warningMessages.put("screenshot_write_fail", "There was a problem while taking a screenshot.");
            warningMessages.put("purchase_fail", "There was a problem completing a purchase.");
            warningMessages.put("mac_fullscreen_fail", "Due to a bug in LWJGL regarding retina display, fullscreen cannot be enabled on Macs at this time.");
            errorMessages.put("unknown", "There was an unspecified, unplanned error. Sorry about that!");
            errorMessages.put("unknown_mega_fail", "There was a rather large unspecified, unplanned error. Sorry about that!");
            errorMessages.put("display_resolution_impossible", "Unable to set resolution. Monitor detected as smaller than 960x540. The system does not meet the minimum requirements for the game.");
            errorMessages.put("display_resolution_fail", "Unable to set resolution. Failed to set resolution for unknown reasons.");
            errorMessages.put("no_xdata", "No extension data module was defined.");
            errorMessages.put("data_read_fail", "There was an internal problem writing data.");
            errorMessages.put("data_write_fail", "There was an internal problem writing data.");
            errorMessages.put("data_cast_fail", "There was a problem casting data.");
            errorMessages.put("data_bad_format", "There was a problem loading/deserializing data.");
            errorMessages.put("data_bad_tag", "There was a problem deserializing data due to an unknown tag.");
            errorMessages.put("file_read_fail", "There was a problem reading a file.");
            errorMessages.put("bad_sound_asset_type", "Invalid sound asset type.");
            errorMessages.put("bad_sound_asset", "There was a problem constructing a sound resource due to an invalid asset.");
            errorMessages.put("event_throw_fail", "There was a problem throwing an event.");
            errorMessages.put("scene_init_fail", "There was an exception while initializing the scene.");
            errorMessages.put("logic_fail", "There was an exception during game logic.");
            errorMessages.put("draw_fail", "There was an exception during drawing.");
            errorMessages.put("abstract_instantiation_error", "There was an attempt to instantiate an abstract class. Don't do that!");

        }

    }

    /**
     * Resolves a key to a report in this order: a null key or the text "null" gives the
     * unknown_mega_fail message, an error-table key gives its message, a warning-table key gives
     * its message with WARNING severity, and any other key becomes its own message. Only the
     * warning branch lowers severity from CRITICAL. For example, fromKey("purchase_fail") gives
     * WARNING with the purchase message, while fromKey("disk full") gives CRITICAL with message
     * "disk full".
     */
    public static ErrorReport fromKey(String key)
    {

        initMessages();
        ErrorSeverity severity = ErrorSeverity.CRITICAL;
        String message;
        // The text "null" is handled like a null key, since concatenating a null reference into a
        // string produces exactly that text.
        if (key == null || key.equals("null"))
        {

            message = (String) errorMessages.get("unknown_mega_fail");

        }
        else if (errorMessages.containsKey(key))
        {

            message = (String) errorMessages.get(key);

        }
        else if (warningMessages.containsKey(key))
        {

            severity = ErrorSeverity.WARNING;
            message = (String) warningMessages.get(key);

        }
        else
        {

            message = key;

        }

        // The key is stored as passed, even when it is null, so getKey can return null.
        return new ErrorReport(key, message, severity);

    }

    /**
     * Prints the exception's full stack trace, including any causes, into an in-memory writer and
     * returns it as one string.
     */
    public static String stackTraceOf(Exception exception)
    {
        StringWriter writer;
        PrintWriter pw;
        writer = new StringWriter();
        pw = new PrintWriter(writer);
        exception.printStackTrace(pw);
        return writer.toString();
    }

    public ErrorReport() {
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex digits, or an empty string if MD5 is unavailable
     * or the file cannot be read. The whole file is read into one array sized from File.length, so
     * the file size must fit in an int.
     */
    public static String fileMd5(String path) {
        MessageDigest md;
        byte[] buf;
        byte[] digest;
        String hash;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        try {
            File file = new File(path);
            buf = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(buf);
            } finally {
                in.close();
            }
            digest = md.digest(buf);
            // Signum 1 makes the digest read as a positive number, so the hex text never has a
            // minus sign.
            BigInteger bigInt = new BigInteger(1, digest);
            hash = bigInt.toString(16);
            // toString(16) drops leading zeros, so padding restores the fixed width; a digest
            // whose first byte is 0x0A would otherwise give only 31 digits.
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static long unsetTimestamp() {
        return -1;
    }

    private static long unsetSize() {
        return -1;
    }

    /**
     * Turns backslashes into forward slashes and appends a single slash only if one is not already
     * at the end, so "assets\img" becomes "assets/img/" and "a/" stays "a/". The path must be
     * non-empty, because its last character is read.
     */
    public static String withTrailingSlash(String path) {
        String _path;

        _path = path.replace("\\", "/");
        if (_path.charAt(_path.length() - 1) != '/')
            _path += "/";

        return _path;
    }

    /**
     * Lists only regular files directly inside the folder, each as the normalised folder path plus
     * the file name, so the entries can be opened as they are. Any exception is caught and yields
     * an empty list, including the one raised when listFiles returns null for a missing folder or
     * a non-directory.
     */
    public static ArrayList listFiles(String path) {
        try {
            path = withTrailingSlash(path);
            File folder = new File(path);

            ArrayList result = new ArrayList();
            for (File file : folder.listFiles())
                if (file.isFile())
                    result.add(path + file.getName());
            return result;
        } catch (Exception e) {
            System.err.println("Problem getting file list for directory " + path);
            e.printStackTrace();
            return new ArrayList();
        }
    }

    private static ArrayList listAssets(String path) {
        try {
            String fullPath = withTrailingSlash(path);
            ArrayList result = new ArrayList();
            FileHandle handle = Gdx.files.internal(fullPath);
            FileHandle[] children = handle.list();
            for (int i = 0; i < children.length; i++)
                result.add(children[i].name());
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList();
        }
    }

    /**
     * Works like listFiles but keeps only directories and gives each a trailing slash, so a result
     * can be passed straight back into this method or listFiles.
     */
    public static ArrayList listSubdirectories(String path)
    {

        try
        {

            path = withTrailingSlash(path);
            File folder = new File(path);
            ArrayList result = new ArrayList();
            File[] files;
            int count = (files = folder.listFiles()).length;

            for (int index = 0; index < count; ++index)
            {

                File file = files[index];
                if (file.isDirectory())
                {

                    result.add(path + file.getName() + "/");

                }

            }

            return result;

        }
        catch (Exception e)
        {

            e.printStackTrace();
            return new ArrayList();

        }

    }

    /**
     * Resolves the path against libGDX local storage, the same root that localExists checks, and
     * creates it along with any missing parent directories.
     */
    public static void createLocalDirectory(String path)
    {

        FileHandle handle = Gdx.files.local(path);
        handle.mkdirs();

    }

    public static boolean localExists(String path) {
        FileHandle handle = Gdx.files.local(path);
        return handle.exists();
    }

}
