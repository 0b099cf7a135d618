package com.dornero.uvs.core.ftp;

import android.os.Build;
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
 * @file StoragePath
 * @brief The StoragePath class provides abstract access to the device
 *        filesystem. As such, it performs many path related operations such as
 *        fetching directory listings and resolving real path names based on the
 *        os version.
 */
public class StoragePath {
	private final String labelPrimary = new String("내부저장소");
	private final String labelSecondary = new String("SD카드");

	private String path = null;

	private String resolvedPath = null;
	private File mountDir = null;

	/**
	 * Compares two FTP file objects for listing order in directories. Rules:
	 * Directories come before files: sort by name.
	 */
	static final Comparator<File> fileOrder = new Comparator<File>() {
		public int compare(File entry1, File entry2) {
			return compareEntries(entry1, entry2);
		}

		public int compareEntries(File entry1, File entry2) {
			// compare file folder
			if (entry1.isDirectory() && entry2.isFile()) {
				return -1;
			}
			if (entry1.isFile() && entry2.isDirectory()) {
				return 1;
			}
			// compare file name
			return entry1.getName().compareToIgnoreCase(entry2.getName());
		}
	};

	public StoragePath(String cwd, String subPath) {
		path = joinPath(cwd, subPath);
		resolvedPath = resolveVirtualPath(path);
	}

	public StoragePath(String absolutePath) {
		this(absolutePath, "");
	}
	
	
	/**
	 * Given an FTP style cwd and subPath, build the virtual path
	 * 
	 * @param cwd
	 *            path to be used as the current working directory before
	 *            resolving subPath. If subPath is absolute this is unused.
	 * @param subPath
	 *            path within cwd to resolve
	 * @return the joined virtual path
	 */
	private String joinPath(String cwd, String subPath) {
		if (!subPath.isEmpty() && subPath.charAt(0) == '/') {
			// absolute path. return it.
			return subPath;
		} else {
			return cwd+subPath;
		}
	}

	/**
	 * Given a virtual path, resolve it to a real path based on OS version and
	 * such.
	 * 
	 * @param path
	 *            the virtual path to resolve
	 * @return the resolved path based on os version/config
	 */
	private String resolveVirtualPath(String path) {

		String pathExternal = new String("/"+labelPrimary);
		String pathRemovable = new String("/"+labelSecondary);

		// determine if we have an external or removable SD card
		File fileExternal = getExternalRoot();
		File fileRemovable = getSdCardDirectory();

		String realPath = null;

		// collapse "." and ".." segments so the path stays inside its root
		String normalized = normalizeVirtualPath(path);
		if (normalized == null) {
			return null;
		}

		// see if path is pathExternal
		if (isWithinRoot(normalized, pathExternal)) {
			realPath = fileExternal.getAbsolutePath()
					+ normalized.substring(pathExternal.length());

			// did not match the internal storage but we have removable SD
		} else if (fileRemovable != null && isWithinRoot(normalized, pathRemovable)) {
			realPath = fileRemovable.getAbsolutePath()
					+ normalized.substring(pathRemovable.length());

		}

		// return resolved virtual path
		return realPath;

	}

	/**
	 * Collapse "." and ".." segments of an absolute virtual path.
	 * 
	 * @param path
	 *            the virtual path to normalize
	 * @return the normalized path, null if it is not absolute or leaves the
	 *         virtual root
	 */
	private String normalizeVirtualPath(String path) {
		if (path == null || !path.startsWith("/")) {
			return null;
		}
		List<String> parts = new ArrayList<String>();
		for (String segment : path.split("/")) {
			if (segment.isEmpty() || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (parts.isEmpty()) {
					return null;
				}
				parts.remove(parts.size() - 1);
			} else {
				parts.add(segment);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append('/').append(part);
		}
		if (sb.length() == 0) {
			return "/";
		}
		if (path.endsWith("/")) {
			sb.append('/');
		}
		return sb.toString();
	}

	private boolean isWithinRoot(String path, String root) {
		return path.equals(root) || path.startsWith(root + "/");
	}

	/**
	 * Return a java.io.File object encapsulating the resolved path
	 * 
	 * @return a File representing the resolved path
	 */
	public File getResolvedFile() {
		if (resolvedPath != null) {
			return new File(resolvedPath);
		} else {
			return null;
		}
	}

	/**
	 * Checks whether the parent of the path is NOT readable
	 * 
	 * @return string representing the unreadable parent, null otherwise
	 */
	public String findUnreadableParent() {
		// get parent
		File resolved = getResolvedFile();
		File parent = (resolved == null) ? null : resolved.getParentFile();

		// if parent is dir and cannot be read return name
		if (parent != null && parent.isDirectory() && parent.canRead() == false) {
			return new File(path).getParent();
		} else {
			return null;
		}
	}

	/**
	 * Checks if path is directory and readable and returns path if it is, null
	 * if not
	 * 
	 * @return the path, or null if it is not a readable directory
	 */
	public String getAccessiblePath() {
		String accessiblePath = null;

		// check if path is readable and a directory and return it if it is
		if (isReadableDirectory()) {
			accessiblePath = path;
		}

		// return the accessible path, null if not read/dir
		return accessiblePath;
	}

	/**
	 * This method generates an FTP style LIST reply with each line
	 * terminated by \r\n. The leading line for each file is nearly identical to
	 * the unix ls command.
	 * <p>
	 * Example:
	 * <p>
	 * Dir: drwxr-xr-x 1 owner group 512 Aug 16 2012 dirname
	 * <p>
	 * File: -rw-r--r-- 1 owner group 2751 Aug 16 2012 filename.txt
	 * 
	 * @return listing of files and folders in the directory
	 * @throws Exception
	 */
	public String getListing() throws Exception {
		// get files and folders in the current directory
		ArrayList<File> entries = listDirectoryEntries();

		// sort the entries
		Collections.sort(entries, fileOrder);

		// construct listing buffer
		StringBuilder listing = new StringBuilder();

		// process each entry
		for (File entry : entries) {

			if (entry.canRead() && entry.canWrite()) {
				// if we have an entry
				String line = formatListingLine(entry);

				// append this line if there is a result
				if (line != null) {
					listing.append(line);
				}
			}
		}

		// return the result string
		return listing.toString();
	}

	public boolean isFatFormatted() {
		String matchPath = findSingleMountPoint();

		String fsType = getMountFsType(matchPath);

		if (matchPath != null && fsType != null && resolvedPath != null
				&& resolvedPath.startsWith(matchPath)) {
			String storageType = fsType.trim().toUpperCase();

			Log.i("UFTP", "Format = " + storageType);
			if (storageType.contains("FAT") && !storageType.contains("EXFAT")) {

				return true;
			}

		}

		return false;

	}
	
	/**
	 * Tests if we have permission to read directory
	 * 
	 * @return true if we have read permission on a directory
	 */
	public boolean isReadableDirectory() {
		// special case root read permission
		if (path.equals("/")) {
			return true;
		}

		File chf = getResolvedFile();

		// if file does not exist, do not continue
		if (chf == null) {
			return false;

		// else file exists, return true if is dir and readable
		} else {
			return chf.isDirectory() && chf.canRead();
		}		
	}

	/**
	 * Tests if the path exists and is a regular file
	 * 
	 * @return true if it exists and is a regular file
	 */
	public boolean isRegularFile() {

		File chf = getResolvedFile();

		// if file does not exist, do not continue
		if (chf == null) {
			return false;

			// else return true if it exists and is not a dir
		} else {

			return !chf.isDirectory() && chf.exists();
		}
	}
	
	/**
	 * Return the total capacity of the byte store see
	 * {java.io.File#getTotalSpace}
	 * 
	 * @return total space in bytes, 0 if the path is not resolved
	 */
	public long getTotalSpace() {
		File resolvedFile = getResolvedFile();

		return (resolvedFile == null) ? 0 : resolvedFile.getTotalSpace();
	}
	
	/**
	 * Return the usable free space of the byte store see
	 * {java.io.File#getUsableSpace}
	 * 
	 * @return usable space in bytes, 0 if the path is not resolved
	 */	
	public long getUsableSpace() {
		File resolvedFile = getResolvedFile();

		return (resolvedFile == null) ? 0 : resolvedFile.getUsableSpace();
	}
	
	
	/**
	 * Generate string with representation of object
	 * 
	 * @return string representing object
	 */
	@Override
	public String toString() {
		return path;
	}
	
	
	/********************************************/
	/************** os version ******************/
	/********************************************/
	
  private File getExternalRoot() {
      return Environment.getExternalStorageDirectory();
  }

  /**
   * Determine the most likely location of the removable SD card based on os version
   * @return File representing the SD card directory
   */
  private File getSdCardDirectory() {

      // select based on os version
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          return getSdCardKitKat();
      } else {
          return getSdCardLegacy();
      }
  }
  
	
	/********************************************/
	/************** mount method ******************/
	/********************************************/
  
	
	private String getMountFsType(String matchPath) {

		if (matchPath == null) {
			return null;
		}
		try {
			Scanner scanner = new Scanner(new File("/proc/mounts"));
			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("/dev/block/vold/")) {
					String[] lineElements = line.split("[ \t]+");

					// get elems
					String mountPoint = lineElements[1];
					String fstype = lineElements[2];

					// if we found match on path we are done
					if (mountPoint.startsWith(matchPath)) {

						scanner.close();
						return fstype;
					}
				}
			}
			scanner.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}

		return null;
	}
  
	  /**
	   * Return the most likely location of the removable SD card for Android 4.4 and later
	   * @return File representing the SD card directory, null if none
	   */
	  private File getSdCardKitKat() {

	      // build file objects by device paths
		  File[] listOfDir = ContextCompat.getExternalFilesDirs(FtpServer.getContext(), null);
	 	      
		  Log.i("UFTP", "getMicrroSDCardDirectoryForKitKat : num "+listOfDir.length);  
	    	  
		  for (int i=0;i<listOfDir.length;i++){
			  if (listOfDir[i] != null){
				  Log.i("UFTP", "getMicrroSDCardDirectoryForKitKat : "+listOfDir[i].getAbsolutePath());  
			  }else{
				  Log.i("UFTP", "getMicrroSDCardDirectoryForKitKat : null");  
			  }
		  }
	    	  
		  if (listOfDir.length < 2)
			  return null;
	    	  
		  if (listOfDir[1] == null)
			  return null;
	      
	      // strip the trailing path part shared with the internal app dir
	      String[] pathInternal = listOfDir[0].getAbsolutePath().split("/");
		  String[] pathSD = listOfDir[1].getAbsolutePath().split("/");
		  
		  int idxInternal = pathInternal.length - 1;
		  int idxSD = pathSD.length - 1;
		  
		  int compare = 0;
		  StringBuilder sb = new StringBuilder();
		  
		  for (; idxSD>=0 ; idxSD--, idxInternal--){
			  
			  compare = pathSD[idxSD].compareToIgnoreCase(pathInternal[idxInternal]);
			  if (compare == 0){
				  sb.insert(0, "/"+pathSD[idxSD]);
			  }else{
				  break;
			  }
			  
		  }
		  
		  String temp = listOfDir[1].getAbsolutePath().replace(sb.toString(),"");
		  
		  return new File(temp);
	   
	  }
  
  /**
   * Return the most likely location of the removable SD card for Android Version lower then 4.4
   * @return File representing the SD card directory, null if none
   */

  private File getSdCardLegacy() {
	  
	  String matchPath = findSingleMountPoint();
      
	  if (matchPath == null)
		  return null;
	  
	  return new File(matchPath);
  }
		
	private String findSingleMountPoint() {
		String matchPath = null;

		List<String> matchingMounts = readMountEntries();
		List<String> fstabMounts = readFstabEntries();

		// filter out non-matches
		for (int i = 0; i < matchingMounts.size(); ++i) {
			String path = matchingMounts.get(i);

			// ensure mount point is not filtered and is writable directory
			File file = new File(path);

			if (!fstabMounts.contains(path)) {
				matchingMounts.remove(i--);

			} else if (!file.exists() || !file.isDirectory()
					|| !file.canWrite()) {
				matchingMounts.remove(i--);
			} else if (!isExternalMount(path)) {
				matchingMounts.remove(i--);
			} else if (!hasEnoughCapacity(path)) {
				matchingMounts.remove(i--);
			}

		}

		// we found exactly one match.
		if (matchingMounts.size() == 1) {
			matchPath = matchingMounts.get(0);
		}

		return matchPath;
	}

	/**
	 * Read the list of mount points from OS
	 * 
	 * @return list of paths
	 */
	private List<String> readMountEntries() {
		List<String> matchingMounts = new ArrayList<String>();

		try {
			Scanner scanner = new Scanner(new File("/proc/mounts"));

			while (scanner.hasNext()) {
				String line = scanner.nextLine();
				if (line.startsWith("/dev/block/vold/")
						|| line.startsWith("/dev/fuse")) {

					String[] lineElements = line.split("[ \t]+");

					// get mount point element
					String element = lineElements[1];

					matchingMounts.add(element);
				}
			}
			scanner.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}

		return matchingMounts;
	}

	/**
	 * Read the fstab entries
	 * 
	 * @return list of mount points
	 */
	private List<String> readFstabEntries() {

		List<String> matchingMounts = new ArrayList<String>();

		try {
			Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));

			while (scanner.hasNext()) {
				String line = scanner.nextLine();

				if (line.startsWith("dev_mount")) {
					String[] lineElements = line.split("[ \t]+");

					// get mount point element
					String element = lineElements[2];

					// handle raw sdcard mount (strip off colon/colon# suffix)
					if (element.contains(":")) {
						element = element.substring(0, element.indexOf(":"));
					}

					// add to list
					matchingMounts.add(element);

				}
			}
			scanner.close();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}

		return matchingMounts;
	}

	@SuppressWarnings("deprecation")
	private boolean hasEnoughCapacity(String path) {

		StatFs fs = new StatFs(path);

		long size = (long) fs.getBlockSize() * fs.getBlockCount();

		if (size < 1000000000) {
			return false;
		}

		return true;
	}

	private boolean isExternalMount(String path) {

		// internal devices to filter out
		String invalidDirs[] = { "/dev", "/mnt/asec", "/mnt/obb", "/system",
				"/data", "/cache", "/efs", "/firmware" };

		// filter out known bad mount points
		for (String invalidDr : invalidDirs) {
			if (path.contains(invalidDr)) {
				return false;
			}
		}

		// filter out internal mount point
		if (Environment.getExternalStorageDirectory().getAbsolutePath()
				.equals(path)) {
			return false;
		}

		return true;
	}
	
	
	/********************************************/
	/************** ftp method ******************/
	/********************************************/
	
	
	/**
	 * Retrieves a list of files and folders in the current directory
	 * 
	 * @return a list of files and folders in the current working directory as
	 *         java.io.File objects
	 * @throws Exception
	 */
	private ArrayList<File> listDirectoryEntries() throws Exception {
		// log request
		Log.d("UFTP", "Listing directory: " + path);

		// allocate result list
		ArrayList<File> entries = new ArrayList<File>();

		// when listing the root, list the storage roots
		if (path.equals("/")) {
			entries.add(getExternalRoot());

			if (getSdCardDirectory() != null) {
				entries.add(getSdCardDirectory());
			}

			// if we have a dir to list
		} else {

			// get directory file
			File dir = getResolvedFile();

			// if file does not exist, return empty list
			if (dir == null) {
				return entries;

				// if resolved path is file, throw not a directory error
			} else if (!dir.isDirectory()) {
				throw new Exception(
						"500 Internal error, listDirectory on non-directory\r\n");
			}

			// construct new listing based on files in resolved directory
			File[] files = dir.listFiles();

			// if null is returned readdir did not succeed
			if (files == null) {
				throw new Exception(
						"500 Couldn't list directory. Check config and mount status.\r\n");
			}

			for (File file : files) {
				entries.add(file);
			}
		}

		return entries;
	}

	/**
	 * Get a FTP style name for a file. Names are mangled for pathExternal and
	 * removable sd card directories.
	 * 
	 * @param entry
	 *            file or directory to return a name for
	 * @return String representing the virtual name for a file or directory
	 */
	private String getDisplayName(File entry) {
		String entryName = new String();

		// if this listing is for the root, mask the name of real dirs
		if (path.equals("/")) {

			File fileRemovable = getSdCardDirectory();

			// internal storage gets the primary label
			if (entry.equals(getExternalRoot())) {
				entryName = labelPrimary;

				// removable SD card gets the secondary label
			} else if (fileRemovable != null && entry.equals(fileRemovable)) {
				entryName = labelSecondary;
			}

			// if not the root dir return the file name
		} else {
			entryName = entry.getName();

		}

		// return name to use in listing
		return entryName;
	}

	/**
	 * Generate a single line representing an entry in the listing
	 * 
	 * @param entry
	 *            the file or folder to generate a line in the directory listing
	 * @return string representing the listing for the entry (path)
	 */
	private String formatListingLine(File entry) {
		StringBuilder listing = new StringBuilder();

		// get str name of file for listing
		String entryName = null;

		if (entry.exists()) {
			entryName = getDisplayName(entry);
			if (entryName.contains("*") || entryName.contains("/")) {
				return null;
			}
		} else {
			return null;
		}

		if (entry.isDirectory()) {

			listing.append("drwxr-xr-x 1 owner group");

		} else {

			listing.append("-rw-r--r-- 1 owner group");
		}

		long length = entry.length();
		Long longObject = new Long(length);
		String len = longObject.toString();
		int spaceLen = 13 - len.length();
		while (spaceLen-- > 0) {
			listing.append(' ');
		}
		listing.append(len);
		
		long monthFilter =  System.currentTimeMillis() - entry.lastModified() ;
		
		SimpleDateFormat dateFormat;
		if(monthFilter < 180L * 24 * 60 * 60 * 1000){
			
			dateFormat = new SimpleDateFormat(" MMM dd HH:mm ", Locale.US);	
		}else{
			
			dateFormat = new SimpleDateFormat(" MMM dd  yyyy ", Locale.US);	
		}
		listing.append(dateFormat.format(new Date(entry.lastModified())));

		// append the name of the entry
		listing.append(entryName);

		// terminate line
		listing.append("\r\n");

		// return the result string
		return listing.toString();

	}

}
