/*
 * Static file system helpers: listing a directory's names with an optional regex filter and sort
 * order, writing a string to a file, reading one back as text, and testing whether a path exists.
 */
package com.dornero.uvs.carlink.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

public class FileUtils
{
	/**
	 * Returns null, not an empty list, when the directory is missing, is not a directory, is empty
	 * or has no name matching filter. filter is a regular expression that must match the whole
	 * name; null keeps every entry.
	 */
	public static ArrayList<String> listFiles(String dirPath, String filter, int sort)
	{
		ArrayList<String> ret = new ArrayList<String>();
		File directory = new File ( dirPath );
		if ( (false == directory.exists()) || (false == directory.isDirectory()) )
			return null;

		// build the list
		String []pList = directory.list();
		if ( 0 == pList.length )
			return null;

		for ( int a = 0 ; a < pList.length ; ++a )
		{
			// is not matches filter, skip it
			if ( (null!=filter) && (false==pList[a].matches(filter)) )
				continue;
			else
				ret.add(pList[a]);
		}

		if ( 0 == ret.size() )
			return null;
		// sort 0 keeps the order File.list gave. A positive value sorts ascending, ignoring case;
		// a negative one sorts the same way and then reverses. E.g. names b, A, c give A, b, c or
		// c, b, A.
		if ( 0 != sort )
		{
			Collections.sort(ret, String.CASE_INSENSITIVE_ORDER);
			if ( sort < 0)
				Collections.reverse(ret);
		}

		return ret;
	}

    public static void writeFile(Context context, String name, String body) throws IOException {
        File file = new File(name);
        // false opens for overwrite, so any earlier content is replaced; the writer uses the
        // platform default charset.
        OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(file, false));
        stream.write(body);
        stream.close();
    }

    public static String readFile(Context context, String name) throws IOException {
        File file = new File(name);
        FileInputStream stream = new FileInputStream(file);
        InputStreamReader rdr = new InputStreamReader(stream);
        BufferedReader lineReader = new BufferedReader(rdr);
        StringBuilder output = new StringBuilder();
        String line;
        boolean first = true;

        // Lines are joined with a single newline and none follows the last, so a file holding a, b
        // and a trailing newline reads back as a, newline, b; CR LF endings become LF.
        while ((line = lineReader.readLine()) != null) {
            if (first) {
                first = false;
            } else {
                output.append('\n');
            }
            output.append(line);
        }

        stream.close();
        return output.toString();
    }

	public static boolean exists(String filename)
	{
		return new File(filename).exists();
	}
}
