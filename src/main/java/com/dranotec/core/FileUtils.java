/*
 * Provides file helpers for the engine: an MD5 hex digest of a file, directory-string normalizing,
 * listings of files and subdirectories on disk or among libGDX internal assets, and local-storage
 * checks. Most methods catch any exception, print its stack trace and return an empty string or
 * empty list instead of throwing, so a failure looks the same to callers as an empty result.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class FileUtils {

  public static String computeMd5(String filename) {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return "";
    }
    try {
      File f = new File(filename);
      // The whole file is read into one array sized from File.length(), so memory use grows with
      // the file's size.
      byte[] bytes = new byte[(int)f.length()];
      DataInputStream dis = new DataInputStream(new FileInputStream(f));
      try {
        dis.readFully(bytes);
      } finally {
        dis.close();
      }
      byte[] digest = md.digest(bytes);
      // Signum 1 keeps the digest positive, and toString(16) drops leading zeros, so a digest
      // starting with byte 0x0a gives 31 hex digits and the loop below pads it back to 32.
      BigInteger bi = new BigInteger(1, digest);
      String s = bi.toString(16);
      while (s.length() < 32){s = "0" + s;}
      return s;
      
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }
  
  @SuppressWarnings("unused")
  private static long timestampUnset() {
    return -1L;
  }
  
  @SuppressWarnings("unused")
  private static long sizeUnset() {
    return -1L;
  }

  public static String normalizeDirectory(String path) {
    // Converts backslashes to slashes and makes sure the result ends with /.
    String result = path.replace("\\", "/");
    // The path must be non-empty because its last character is read; for example a\b becomes a/b/.
    if (result.charAt(result.length() - 1) != '/') {
      result = result + "/";
    }
    return result;
  }

  public static ArrayList listFileNames(String directory) {
    try {
      directory = ErrorReport.withTrailingSlash(directory);
      File file = new File(directory);
      ArrayList results = new ArrayList();
      // listFiles returns null for a path that is not a readable directory, and iterating that
      // throws, which the catch turns into an empty list. Each entry is a full path, directory
      // plus name.
      for (File f : file.listFiles()) {
        if (f.isFile()) {
          results.add(directory + f.getName());
        }
      }
      return results;
    } catch (Exception e) {
      System.err.println("Problem getting file list for directory " + directory);
      e.printStackTrace();
      return new ArrayList();
    }
  }
  
  private static ArrayList listInternalFiles(String directory) {
    try {
      String trailingSlash = ErrorReport.withTrailingSlash(directory);
      ArrayList results = new ArrayList();
      FileHandle fh = Gdx.files.internal(trailingSlash);
      // Unlike the disk listings, this keeps bare names and includes every child the handle lists,
      // directories too.
      FileHandle[] listing = fh.list();
      for (int i = 0; i < listing.length; i++) {
        results.add(listing[i].name());
      }
      return results;
    } catch (Exception e) {
      e.printStackTrace();
      return new ArrayList();
    }
  }

  public static ArrayList listSubdirectories(String directory) {
    try {
      String trailingSlash = ErrorReport.withTrailingSlash(directory);
      File file = new File(trailingSlash);
      ArrayList results = new ArrayList();
      for (File f : file.listFiles()) {
        if (f.isDirectory()) {
          // Each entry ends in a slash, unlike the file entries from listFileNames.
          results.add(trailingSlash + f.getName() + "/");
        }
      }
      return results;
    } catch (Exception e) {
      e.printStackTrace();
      return new ArrayList();
    }
  }

  public static void createLocalDirectory(String name) {
    // mkdirs also creates any missing parent directories.
    Gdx.files.local(name).mkdirs();
  }
  
  public static boolean localFileExists(String filename) {
    return Gdx.files.local(filename).exists();
  }
}
