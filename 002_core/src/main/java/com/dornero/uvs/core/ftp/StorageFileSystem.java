/*
 * Maps an FTP virtual path onto device storage. The virtual root "/" is a synthetic directory
 * holding two entries named by internalLabel and sdCardLabel. Paths under those names resolve to
 * the external storage root and to the detected SD card. The constructor joins and normalizes the
 * path and resolves it once. Later queries use either the virtual currentPath or the real
 * resolvedPath. Listing produces Unix-style LIST lines. SD card detection uses the app's external
 * files directories on KitKat and later and parses /proc/mounts and /system/etc/vold.fstab
 * otherwise, and the FAT check also reads /proc/mounts.
 */
package com.dornero.uvs.core.ftp;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Represents a filesystem accessible by UVS FTP
 */
public class StorageFileSystem
{
  /**
   * Both labels serve as the first segment of virtual paths and as the display names of the two
   * root entries.
   */
  private final String internalLabel = "내부저장소";
  private final String sdCardLabel = "SD카드";

  /**
   * currentPath is the normalized virtual path. resolvedPath is its device path, or null for "/"
   * and for any path whose first segment matches neither label.
   */
  private String currentPath = null;
  private String resolvedPath = null;
  private File currentFile = null;

  /**
   * Orders directories before files and then compares names case-insensitively. A directory "b"
   * sorts before a file "A.txt", and the files "a.txt" and "B.txt" stay in that order. Entries
   * that are neither file nor directory fall through to the name comparison.
   */
  static final Comparator<File> entryOrder = new Comparator()
  {
    @Override
    public int compare(Object entry1, Object entry2) {
        return compareEntries((File)entry1, (File)entry2);
      }

      public int compareEntries(File entry1, File entry2)
      {
        if ((entry1.isDirectory()) && (entry2.isFile()))
          return -1;
        if ((entry1.isFile()) && (entry2.isDirectory()))
          return 1;
        return entry1.getName().compareToIgnoreCase(entry2.getName());
      }
  };

  /**
   * Create a new StorageFileSystem instance.
   */
  public StorageFileSystem(String parent, String child)
  {
    // An absolute child replaces the parent. Otherwise the two strings are concatenated unchanged,
    // so the parent must end with "/": ("/a/", "../b") gives "/a/../b", which normalizes to "/b".
    currentPath = normalizePath(joinPath(parent, child));
    resolvedPath = resolveMountPath(currentPath);
  }
  
  public StorageFileSystem(String path)
  {
    this(path, "");
  }

  /**
   * Returns a File instance that represents the path specified to the
   * constructor. May be the root path. 
   */
  public File getFile()
  {
    // Null for the root and for unmapped paths, so callers must check before using the result.
    return (resolvedPath != null)? new File(resolvedPath): null;
  }
  
  /**
   * Returns the pathname of the current directory's parent, if it exists
   * and is not readable. Returns null if the parent directory is readable. 
   */
  public String getUnreadableParentPath()
  {
    // The parent is taken from the virtual currentPath, not resolvedPath, so the checks treat the
    // virtual path as a literal device path.
    File parentDirectory = (new File(currentPath)).getParentFile();
    return (parentDirectory != null && parentDirectory.isDirectory() && !parentDirectory.canRead())?
          (parentDirectory.getAbsolutePath()): (null);
  }
  
  /**
   * Returns the current directory path, if it is readable. Returns null if
   * the current directory does not exist or is not readable. 
   */
  public String getReadablePath()
  {
    // The root "/" always counts as readable; see isReadableDirectory.
    return (isReadableDirectory())? (currentPath): (null);
  }

  /**
   * Lists the contents of the current directory in FTP LIST format.
   */
  public String listDirectory() throws Exception
  {
    // listFiles may throw an Exception whose message is a complete FTP 500 reply.
    ArrayList<File> files = listFiles();
    Collections.sort(files, entryOrder);
    
    String fileLine = null;
    StringBuilder directoryData = new StringBuilder();
    for (File file : files)
    {
    	//  읽기/쓰기가 가능한 파일만 string에 포함시킴
    	if ( file.canRead() && file.canWrite())
    	{
	      fileLine = formatListingLine(file);
	      // Null comes back for entries that no longer exist and for names containing '*' or '/',
	      // and these are skipped.
	      if (fileLine != null)
	      {
	        directoryData.append(fileLine);
	      }
    	}
    }
    return directoryData.toString();
  }

  /**
   * Returns whether the current directory is readable.
   */
  public boolean isReadableDirectory()
  {
    // The synthetic root is accepted without touching the filesystem, since it has no resolved
    // path.
    if (!currentPath.equals("/"))
    {
      File path = (getFile());
      if (path == null || !path.isDirectory() || !path.canRead())
      {
        return (false);
      }
    }
    return (true);
  }
  
  /**
   * Returns whether the current path is an existing regular file.
   */
  public boolean isRegularFile()
  {
    File file = getFile();
    // The exists check is needed because a missing path is also "not a directory".
    return file != null && !file.isDirectory() && file.exists();
  }
  
	/**
	 * Returns whether the current path lies on the detected SD card and
	 * that card is formatted as FAT (but not exFAT).
	 * 
	 * @return true or false
	 */
	public boolean isFatFormat()
	{
		boolean ret = false;
		// The card path comes from mount-table detection, separately from the directory lookup
		// that resolveMountPath uses on KitKat and later.
		String sdCardPath = detectSdCardPath();
		String fsType = findFilesystemType(sdCardPath);

		if (sdCardPath != null && fsType != null)
		{
			if (resolvedPath != null && resolvedPath.startsWith(sdCardPath))
			{
				fsType = fsType.trim().toUpperCase();
				Log.i("UFTP", "Format = " + fsType);
				// "vfat" becomes "VFAT" and passes. "exfat" becomes "EXFAT", which contains "FAT"
				// but is excluded.
				if (fsType.contains("FAT") && fsType.contains("EXFAT") != true)
				{
					ret = true;
				}
			}
		}

		return ret;
	}

  /**
   * Returns the current directory file storage space in bytes.
   */
  public long getTotalSpace()
  {
    File file = getFile();
    // Zero for the root and for unmapped paths, which have no resolved File.
    return (file == null)? 0: file.getTotalSpace();
  }

  /**
   * Returns the current directory file usable space in bytes.
   */
  public long getUsableSpace()
  {
    File file = getFile();
    return (file == null)? 0: file.getUsableSpace();
  }
    
  @Override
  public String toString() {
    return currentPath;
  }

  private String joinPath(String parent, String child)
  {
      // An empty child leaves the parent unchanged, and a child starting with '/' discards the
      // parent.
      return (!child.isEmpty() && child.charAt(0) == '/')? (child): (parent + child);
  }

  /**
   * Drops empty and "." segments. Each ".." pops one segment but never goes above the start. A
   * leading and a trailing slash are kept. For example, "/a//b/./../c/" gives "/a/c/", "/../x"
   * gives "/x", and "" stays "".
   */
  private String normalizePath(String path)
  {
    List<String> segments = new ArrayList<String>();
    for (String part : path.split("/"))
    {
      if (part.isEmpty() || part.equals("."))
      {
        continue;
      }
      if (part.equals(".."))
      {
        if (!segments.isEmpty())
        {
          segments.remove(segments.size() - 1);
        }
      }
      else
      {
        segments.add(part);
      }
    }

    boolean absolute = path.startsWith("/");
    if (segments.isEmpty())
    {
      return absolute ? "/" : "";
    }

    StringBuilder normalized = new StringBuilder();
    for (int i = 0; i < segments.size(); i++)
    {
      if (i > 0 || absolute)
      {
        normalized.append('/');
      }
      normalized.append(segments.get(i));
    }
    if (path.endsWith("/"))
    {
      normalized.append('/');
    }
    return normalized.toString();
  }

  private File getExternalStorageRoot()
  {
    return Environment.getExternalStorageDirectory();
  }

  private File getSdCardDirectory()
  {
    // KitKat and later derive the card from app storage directories, and older versions use the
    // parsed mount tables.
    return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)?
          getKitKatSdCardDirectory(): getDetectedSdCard();
  }

  private String resolveMountPath(String virtualPath)
  {
    String newpath = null;
    String internalMemoryMapping = new String("/" + internalLabel);
    String sdcardMemoryMapping = new String("/" + sdCardLabel);

    File sdcard = getSdCardDirectory();

    // Matching is a plain string prefix check. The internal label is tried first, and the
    // remaining text is appended to the device root, so "/" + internalLabel + "/Music" becomes the
    // external storage root plus "/Music". The SD branch applies only when a card was found;
    // otherwise the result stays null.
    if (virtualPath.startsWith(internalMemoryMapping))
    {
          newpath = getExternalStorageRoot().getAbsolutePath()
              + virtualPath.substring(internalMemoryMapping.length());
    } 
    else if (sdcard != null && virtualPath.startsWith(sdcardMemoryMapping))
    {
      newpath = sdcard.getAbsolutePath()
          + virtualPath.substring(sdcardMemoryMapping.length());
    }

    return newpath;
  }

  /**
   * Finds the filesystem format of the given directory.
   */
  private String findFilesystemType(String path)
  {
    String format = null;

    if (path != null)
    {
      try {
        // Only vold block-device lines are considered; their whitespace-split fields are device,
        // mount point and filesystem type. The first mount point starting with the given path
        // decides the result.
        Scanner scanner = new Scanner(new File("/proc/mounts"));
        String element;
        String[] split;
        
        while (scanner.hasNext())
        {
          element = scanner.nextLine();
          if (element.startsWith("/dev/block/vold/"))
          {
            split = element.split("[ \t]+");
            if (split[1].startsWith(path))
            {
              format = split[2];
              break;
            }
          }
        }
        scanner.close();
      } catch (FileNotFoundException fnfe) {
        fnfe.printStackTrace();
      }
    }
    
    return format;
  }
  
  /**
   * Derives the SD card root from the app-specific external files directories.
   */
  private File getKitKatSdCardDirectory()
  {    
    File sdCardDirectory = null;  
    // Index 0 is the primary storage and later indexes are other volumes, any of which may be
    // null. The context comes from FtpServer's static field, so a server must have been
    // constructed first.
    File[] files = ContextCompat.getExternalFilesDirs(FtpServer.getContext(), null);
    
    Log.i("UFTP", "getMicrroSDCardDirectoryForKitKat : num " + files.length ); 
    for ( int i=0 ; i<files.length ; i++ )
    {
    	if ( files[i] != null )
    	    Log.i("UFTP", "getMicrroSDCardDirectoryForKitKat : " +files[i].getAbsolutePath());
    	else
    	    Log.i("UFTP", "getMicrroSDCardDirectoryForKitKat : null" );
    }
    
    // No second volume, or an unavailable one, means no card.
    if (files.length < 2) 
    {
    		sdCardDirectory = null;
    } 
    else if (files[1] == null)
    {
    		sdCardDirectory = null;
    } 
    else 
    {
      String externalStorageDirectory = files[0].getAbsolutePath();
      String kitkatSdPath = files[1].getAbsolutePath();
      
      String[] exSplit = externalStorageDirectory.split("/");
      String[] kkSplit = kitkatSdPath.split("/");
      int ei, ki;
      ei = exSplit.length-1;
      ki = kkSplit.length-1;
      
      StringBuilder matchString = new StringBuilder();
      // Walks both paths from their last segment backwards and collects the trailing segments they
      // share, ignoring case. "/storage/emulated/0/Android/data/p/files" and
      // "/storage/ABCD-1234/Android/data/p/files" share "/Android/data/p/files". The walk stops at
      // "0" versus "ABCD-1234".
      while ( ki >= 0 && kkSplit[ki].compareToIgnoreCase(exSplit[ei]) == 0)
      {
        matchString.insert(0, "/" + kkSplit[ki--]);
        ei--;
      }
      
      // replace removes every occurrence of the shared suffix, and with the example above this
      // leaves "/storage/ABCD-1234".
      String sdCardPath = files[1].getAbsolutePath().replace(matchString.toString(), "");
      sdCardDirectory = new File(sdCardPath);
    }

    return sdCardDirectory;
  }  

  /**
   * Returns the SD card directory detected from the mount tables.
   */
  private File getDetectedSdCard()
  {
    File sdCardDirectory = null;
    String sdCardPath = detectSdCardPath();
    
    if (sdCardPath != null)
    {
      sdCardDirectory = new File(sdCardPath);
    }
    
    return sdCardDirectory;
  }

  /**
   * Detects the mount path of the most likely SD card.
   */
  private String detectSdCardPath()
  {
    // Keeps a vold or fuse mount point only if it is also in vold.fstab, exists as a writable
    // directory, is neither a system path nor the primary external storage, and is large enough. A
    // result is returned only when exactly one candidate survives. If the fstab file cannot be
    // read, its list is empty and every candidate is removed.
    String path = null;
    
    // Get mount entries of both vold and vold.fstab
    List<String> vold = listVoldMounts();
    List<String> fstab = listVoldFstabMounts();

    // Sort out mount paths that aren't listed in fstab
    File file;
    String entry;
    for (int i = 0; i < vold.size(); i++)
    {
      entry = vold.get(i);
      if (!fstab.contains(entry))
      {
          // Decrementing i after each removal makes the loop revisit the index that the next entry
          // has shifted into.
          vold.remove(i--);
      }
      else
      {
        file = new File(entry);
        if (!file.exists() || !file.isDirectory() || !file.canWrite())
        {
          vold.remove(i--);
        }
        else
        {
          if (!isExternalMountPath(entry))
          {
            // Remove system paths and the primary external storage
            vold.remove(i--);
          }
          else if (!isLargeVolume(entry))
          {
            // Remove any extra entries less than 1GB capacity
            vold.remove(i--);
          }
        }
      }
    }
    
    // Zero or several surviving candidates both give null.
    if (vold.size() == 1) 
    {
        path = vold.get(0);
    }
    
    return path;
  }
  
  /**
   * Lists the mount points of vold and fuse devices from /proc/mounts.
   */
  private List<String> listVoldMounts()
  {
    List<String> devMounts = new ArrayList<String>();
    
    try 
    {
      File file = new File("/proc/mounts");
      Scanner scanner = new Scanner(file);
      String element;
      
      while (scanner.hasNext())
      {
        element = scanner.nextLine();
        if (element.startsWith("/dev/block/vold/") || 
            element.startsWith("/dev/fuse"))
        {
          // The second whitespace-separated field of a mounts line is the mount point.
          devMounts.add(element.split("[ \t]+")[1]);
        }
      }
      scanner.close();
    }
    catch (FileNotFoundException e) 
    {
      e.printStackTrace();
    }

    return devMounts;
  }
  
  /**
   * Lists the mount points declared by dev_mount lines in /system/etc/vold.fstab.
   */
  private List<String> listVoldFstabMounts()
  {
    List<String> fstabMounts = new ArrayList<String>();
    
    try 
    {
      File file = new File("/system/etc/vold.fstab");
      Scanner scanner = new Scanner(file);
      String element;
      
      while (scanner.hasNext())
      {
        element = scanner.nextLine();
        if (element.startsWith("dev_mount"))
        {
          // The third field of a dev_mount line is the mount point, and any text from ':' onward
          // is cut off, so "/mnt/ext:x" becomes "/mnt/ext".
          String mountPoint = element.split("[ \t]+")[2];          
          if (mountPoint.contains(":"))
          {
            mountPoint = mountPoint.substring(0, mountPoint.indexOf(":"));
          }
          fstabMounts.add(mountPoint);
        }
      }
      scanner.close();
    }
    catch (FileNotFoundException e) 
    {
      e.printStackTrace();
    }

    return fstabMounts;
  }
  
  private boolean isLargeVolume(String path)
  {
    StatFs stat = new StatFs(path);
    long physicalBlockSize = (long) stat.getBlockSize();
    long blockCount = (long) stat.getBlockCount();

    // Block size times block count is the volume's capacity, and true means at least 1,000,000,000
    // bytes. For example, 4096 × 244141 = 1,000,001,536, which passes.
    return !(physicalBlockSize * blockCount < 1000000000);
  }
  
  private boolean isExternalMountPath(String pathName)
  {
    // These are substring checks rather than prefix checks, so any path containing one of these
    // strings anywhere is rejected, for example "/storage/data2".
    String[] ignores = { "/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache" , "/efs", "/firmware"};
    boolean ok = false;
    
    for (String ignoreName : ignores) 
    {
      if (pathName.contains(ignoreName))
      {
        return ok;
      }
    }
    
    // The primary external storage is rejected because it is already offered under the internal
    // label.
    if (!Environment.getExternalStorageDirectory().getAbsolutePath().equals(pathName))
    {
    		ok = true;
    }
    
    return ok;
  }

  private ArrayList<File> listFiles() throws Exception
  {
    Log.d("UFTP", "Listing directory: " + currentPath);
    ArrayList<File> files = new ArrayList<File>();
    // The root is synthesized from the storage roots, and the SD card is added only when one is
    // detected.
    if (currentPath.equals("/"))
    {
      files.add(getExternalStorageRoot());
      if (getSdCardDirectory() != null)
      {
    	files.add(getSdCardDirectory());
      }
    }
    else
    {
      File path = getFile();
      // A non-root path that maps to no storage yields an empty list rather than an error.
      if (path != null)
      {
        if (path.isDirectory()){
        	File[] list = path.listFiles();
        	// File.listFiles returns null when the directory cannot be read, and the thrown
        	// message is sent as an FTP reply.
        	if(list == null){
        		throw new Exception("500 Couldn't list directory. Check config and mount status.\r\n");
        	}
        	for (File file : list) {
        		files.add(file);
        	}
        }
        else
        {
          throw new Exception("500 Internal error, listDirectory on non-directory\r\n");
        }
      }
    }
    return files;
  }
  
  private String getDisplayName(File file)
  {
    String displayName = new String();
        
    // At the root only the two storage roots are listed, and each is named by its label rather
    // than its device name.
    if (currentPath.equals("/"))
    {      
      File sdCard = getSdCardDirectory();

      if (file.equals(getExternalStorageRoot()))
      {
        displayName = internalLabel;
      }
      else if (sdCard != null && file.equals(sdCard))
      {
        displayName = sdCardLabel;
      }
    }
    else
    {
      displayName = file.getName();
    }
    
    return displayName;
  }

  private String formatListingLine(File file)
  {
    String line = null;
    StringBuilder lineBuilder = new StringBuilder();

    if (file.exists())
    {
      String displayName = getDisplayName(file);
      // Names containing '*' or '/' cannot appear in a listing line, so they are left out.
      if (!displayName.contains("*") && !displayName.contains("/"))
      {
        if (file.isDirectory())
        {
          lineBuilder.append("drwxr-xr-x 1 owner group");
        }
        else
        {
          lineBuilder.append("-rw-r--r-- 1 owner group");
        }
  
        long filelength = file.length();
        String sizelength = new Long(filelength).toString();
        
        // Right-aligns the size in 13 columns, so "4096" gets 9 spaces. Sizes of 13 or more digits
        // get no padding.
        for (int i = 13 - sizelength.length(); i > 0; --i)
        {
          lineBuilder.append(' ');
        }
        lineBuilder.append(sizelength);
  
        long now = System.currentTimeMillis();
        SimpleDateFormat dateFormat;
        
        // Entries older than about six months get the year format
        if (now - file.lastModified() < 180L * 24 * 60 * 60 * 1000)
        {
          // Locale.US keeps English month abbreviations whatever the device locale is. A directory
          // line then reads "drwxr-xr-x 1 owner group         4096 Jan 05 14:30 Music" followed by
          // CRLF.
          dateFormat = new SimpleDateFormat(" MMM dd HH:mm ", Locale.US);
        }
        else
        {
          dateFormat = new SimpleDateFormat(" MMM dd  yyyy ", Locale.US);
        }
  
        lineBuilder.append(dateFormat.format(new Date(file.lastModified())));
        lineBuilder.append(displayName); 
        lineBuilder.append("\r\n");
        line = lineBuilder.toString();
  
        lineBuilder = null;
      }
    }
    
    return line;
  }
}
