/*
 * copyFile streams one file to another in 4 KB chunks and creates the destination directory first.
 * readFileToString opens a file and hands the stream to readStreamToString, which rebuilds the
 * text line by line. Failures come back as false or null rather than exceptions, except that
 * readStreamToString passes IOException up to its caller.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class bfgFileUtils {
    public static boolean copyFile(String srcFile, String destFile) {
        boolean retVal = false;
        InputStream in = null;
        OutputStream out = null;
        try {
          File inFile = new File(srcFile);
          // A missing or unreadable source returns false before any destination file or directory
          // is created.
          if(inFile.exists() == false || inFile.canRead() == false){
            return false;
          }
          File outFile = new File(destFile);
          File outDir = new File(outFile.getParent());
          if(outDir != null && outDir.exists() == false){
            outDir.mkdirs();
          }
          in = new FileInputStream(inFile);
          out = new FileOutputStream(outFile);
          byte[] buffer = new byte[4096];
          int read;
          // read returns -1 only at the end of the stream, and writing only the bytes just read
          // keeps a short final chunk intact; for example, 5000 bytes arrive as 4096 and then 904.
          while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
          }
          in.close();
          out.flush();
          out.close();
          retVal = true;
        } catch(FileNotFoundException fne){
            bfgLog.e("MidaLor", "File not found", fne);
        } catch(Exception e) {
            Log.e("MidaLor", "Unexpected error while copying file", e);
        } finally {
            // These closes cover the exception paths, and closing a stream that is already closed
            // has no effect.
            try { if (in != null) in.close(); } catch (IOException ignored) {}
            try { if (out != null) out.close(); } catch (IOException ignored) {}
        }
        return retVal;
    }
    
    public static String readFileToString(String filePath) {
        try {
            File inFile = new File(filePath);
            if(inFile.exists() == false || inFile.canRead() == false){
                return null;
            }
            FileInputStream inStream = new FileInputStream(inFile);
            try {
                return readStreamToString(inStream);
            } finally {
                inStream.close();
            }
        } catch (FileNotFoundException fnfEx) {
            //ignore
        } catch (IOException ioEx) {
            //ignore
        }
        return null;
    }
    
    public static String readStreamToString(InputStream inStream) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(inStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null)
        {
            // Every line gets a trailing newline, so "a\r\nb" comes back as "a\nb\n" and an empty
            // stream gives an empty string.
            sb.append(line).append("\n");
        }
        rd.close();
        return sb.toString();
    }
}
