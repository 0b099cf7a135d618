package com.dornero.uvs.core.ftp.command;

import android.util.Log;

import com.dornero.uvs.core.ftp.FtpSession;
import com.dornero.uvs.core.ftp.StoragePath;

import java.io.File;

public class SizeCommand extends Command {
   public SizeCommand(FtpSession session) {
      super(session);
   }

   @Override
   public void execute() {
      long size = 0;
      try {

         if (argument.length() < 1)
            throw new Exception("550 Invalid name\r\n");

         /**
          * If the path name specifies a directory or other group of files, the
          * server SHOULD ignore transfer parameter settings and return the
          * size of all files that would be transferred by a "MLSD" command
          * with the same path name. The server SHOULD return an error if the
          * path name doesn't exist or is unavailable.
          */
         StoragePath cur = new StoragePath(session.getCurrentDirectory(), argument);
         // A directory reports the summed length of every file beneath it. A missing path throws,
         // and the catch replies with the exception message.
         File f = cur.getResolvedFile();
         if (f != null && f.exists()) {
            if (f.isDirectory()) {
               size = directorySize(f);
            } else
               size = f.length();
         } else {
            throw new Exception("550 Cannot get the SIZE of nonexistent object" + f + "\r\n");
         }
      } catch (Exception e) {
         session.getConnection().sendLine(e.getMessage());
         Log.e("UFTP", "SIZE failed with: " + e.toString());
         // Return so no 213 line follows the error reply.
         return;
      }

      session.getConnection().sendLine("213 " + size + "\r\n");
      Log.d("UFTP", "send size: " + size);
   }

   private long directorySize(File dir) {
      long result = 0;
      // listFiles gives null when the directory cannot be listed; that subtree then counts as 0.
      File[] fileList = dir.listFiles();
      if (fileList == null)
         return 0;
      for (File file : fileList) {
         if (file.isDirectory()) {
            result += directorySize(file);
         } else {
            result += file.length();
         }
      }

      return result;
   }

}
