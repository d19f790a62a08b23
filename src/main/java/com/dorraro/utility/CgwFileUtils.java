/*
 * Static helpers for finding input files and preparing output. The three file searches either list
 * one directory level with File.list or walk the whole tree with Files.find. Each one filters
 * names through fileEndsWith and can drop hidden files, counting names that start with "~$" as
 * hidden. Bad input surfaces as a RuntimeException with a user-facing message. The remaining
 * helpers gzip a file, create a clock-named folder and test for Windows.
 */
package com.dorraro.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CgwFileUtils
{
  private static final Logger LOGGER = Logger.getLogger(CgwFileUtils.class);
  /**
   * Read and lowercased once at class load, so isWindows only has to do a substring test.
   */
  private static String OS = System.getProperty("os.name").toLowerCase();

  public static File getSubDirectoryWithPrefix(File baseDir, String prefix)
  {
    File[] foundFiles = baseDir.listFiles((pathname) -> pathname.isDirectory() && pathname.getName().startsWith(prefix));
    // listFiles gives null when baseDir is not a readable directory, so null and empty both count
    // as missing; exactly one match is required.
    if (foundFiles == null || foundFiles.length == 0)
    {
      throw new RuntimeException("No " + prefix + " directory found inside " + baseDir.getPath() + ". Please check case-sensitivity of file paths.");
    }
    else if (foundFiles.length > 1)
    {
      throw new RuntimeException("Multiple " + prefix + " directories found inside " + baseDir.getPath() + ". Please keep only one.");
    }
    return foundFiles[0];
  }

  public static List<String> getFilesPath(String query, String path, boolean excludeHidden, String... suffixes)
      throws RuntimeException
  {
    File fileDir = new File(path);
    // Keeps names that contain query anywhere, but the loop then throws for any name that does not
    // start with it, so "xS1.txt" for query "S1" aborts the whole listing. The space and prefix
    // checks run before the suffix and hidden filters.
    String[] files = fileDir.list((dir, name) -> name.contains(query));
    List<String> matchedFile = new ArrayList<>();
    if (files != null)
    {
      for (final String fileName : files)
      {
        if (fileName.contains(" "))
        {
          throw new RuntimeException("There appears to be a space in the file name: " + fileName + ". Please remove it.");
        }
        if (!fileName.startsWith(query))
        {
          throw new RuntimeException("The file name " + fileName + " does not start with: " + query + ". Please make sure it does.");
        }
        String filePath = path + File.separator + fileName;
        File file = new File(filePath);
        boolean isHiddenFile = file.isHidden() || file.getName().startsWith("~$");
        if (fileEndsWith(fileName, suffixes) && !(excludeHidden && isHiddenFile))
        {
          matchedFile.add(filePath);
        }
      }
    }
    LOGGER.info("Files matching " + query + " are " + matchedFile);
    return matchedFile;
  }

  public static List<String> getFilesPathRecursively(String sampleName, String path, boolean excludeHidden, String... suffixes)
      throws IOException
  {

    // Searches to unlimited depth; the file name is lowercased before the contains test, while
    // sampleName is used as given.
    try (Stream<Path> foundPaths = Files.find(Paths.get(path),
            Integer.MAX_VALUE,
            (filePath, fileAttr) -> {
              String fileName = filePath.toFile().getName();
              boolean isHiddenFile = filePath.toFile().isHidden() || fileName.startsWith("~$");

              return fileAttr.isRegularFile()
                  && fileName.toLowerCase().contains(sampleName)
                  && fileEndsWith(fileName, suffixes)
                  && !(excludeHidden && isHiddenFile);
            }))
    {
      return foundPaths.map(filePath -> filePath.toFile().getAbsolutePath())
          .collect(Collectors.toList());
    }
  }

  public static List<File> getFastqFilesRecursively(String sampleName, String path, boolean excludeHidden, String... suffixes)
      throws IOException
  {

    try (Stream<Path> foundPaths = Files.find(Paths.get(path),
            Integer.MAX_VALUE,
            (filePath, fileAttr) -> {
              String fileName = filePath.toFile().getName();
              boolean isHiddenFile = filePath.toFile().isHidden() || fileName.startsWith("~$");

              // A failed prefix test just skips the file; the space check applies only once every
              // filter passes, and its exception propagates out of collect.
              if (fileAttr.isRegularFile()
                  && fileEndsWith(fileName, suffixes)
                  && !(excludeHidden && isHiddenFile)
                  && fileName.startsWith(sampleName))
              {
                if (fileName.contains(" "))
                {
                  throw new RuntimeException("There appears to be a space in the fastq file: " + fileName + ". Please remove it.");
                }
                return true;
              }
              return false;
            }))
    {
      return foundPaths.map(filePath -> filePath.toFile())
          .collect(Collectors.toList());
    }
  }

  /**
   * The test is case-sensitive; with no suffixes the result is false, so nothing matches.
   */
  public static boolean fileEndsWith(String filePath, String... suffixes)
  {
    for (String suffix : suffixes)
    {
      if (filePath.endsWith(suffix)) return true;
    }

    return false;
  }

  /**
   * Appends only files that exist, modifying the caller's list in place.
   */
  public static void addToExistingFiles(File file, List<File> existingFiles)
  {
    if (!file.exists())
      throw new RuntimeException(file.getAbsolutePath() + " file not found. Please make sure to include it.");
    existingFiles.add(file);
  }

  public static void gzipIt(File sourceFile, File destinationFile) throws IOException
  {
    byte[] buffer = new byte[1024];

      try (GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(destinationFile))) {
          try (FileInputStream in = new FileInputStream(sourceFile)) {
              int len;
              // read returns -1 at end of stream; each pass writes only the len bytes just read.
              while ((len = in.read(buffer)) > 0) {
                  gzos.write(buffer, 0, len);
              }
              // Writes the gzip trailer before try-with-resources closes the streams.
              gzos.finish();
          }
      }

  }

  public static File createTemporaryFolder(String basePath, String prefix) throws IOException
  {
    // A null or empty basePath falls back to the JVM temp directory.
    String base = basePath != null && !basePath.isEmpty() ? basePath : System.getProperty("java.io.tmpdir");
    // Keeps the last six digits of the clock, 0 to 999999, so a time ending in 123456 with no
    // prefix gives "cgwtemp123456". Calls landing on the same digits share a folder, because
    // forceMkdir accepts an existing directory.
    long clockDigits = System.currentTimeMillis() % 1000000;
    String cgwTempFolderName = prefix != null && !prefix.isEmpty() ? prefix + clockDigits : "cgwtemp" + clockDigits;
    final File tempFolder = new File(new File(base), cgwTempFolderName);
    FileUtils.forceMkdir(tempFolder);
    return tempFolder;
  }

  public static boolean isWindows()
  {
    return (OS.indexOf("win") >= 0);
  }
}
