package com.solvidex.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorageHelper {

    private static final String SEPARATOR = File.separator;

    /**
     * copy file in assets in android studio to Android file
     *
     */
    public static void copyFilesFromAssets(Context context, String oldPath, String newPath) {

        if (TextUtils.isEmpty(newPath)) {
            return;
        }
        // A trailing separator is removed so that paths joined below never contain a double
        // separator.
        if (newPath.endsWith(SEPARATOR)) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }

        // An empty path or a lone separator means the assets root, which AssetManager lists with
        // an empty string.
        if (TextUtils.isEmpty(oldPath) || oldPath.equals(SEPARATOR)) {
            oldPath = "";
        } else if (oldPath.endsWith(SEPARATOR)) {
            oldPath = oldPath.substring(0, oldPath.length() - 1);
        }
        // Only the last segment names the copy of a single file, e.g. "a/b" is copied as "b".
        String oldName = oldPath;
        if(oldPath.contains(SEPARATOR)){
            oldName =oldPath.substring(oldPath.lastIndexOf(SEPARATOR) + 1,oldPath.length());
        }


        AssetManager assetManager = context.getAssets();
        try {
            File Newfilepath = new File(newPath);
            if(!Newfilepath.exists())
                Newfilepath.mkdirs();

            String[] fileNames = assetManager.list(oldPath);
            // A list with entries means a directory; an empty list is taken to be a single file to
            // open directly.
            if (fileNames.length > 0) {// If this is a directory
                for (String fileName : fileNames) {
                    // At the assets root the entry's name is its whole path.
                    String assetPath= fileName;
                    if (!TextUtils.isEmpty(oldPath)) {
                        assetPath=oldPath + SEPARATOR + fileName;
                    }
                    String[] subNames=assetManager.list(assetPath);
                    if (!TextUtils.isEmpty(assetPath) && subNames.length>0) {// If this is a sub folder, recursive call
                        copyFilesFromAssets(context, assetPath, newPath +  SEPARATOR + fileName);
                    } else {// If this is a file, directly write the data
                        InputStream is = assetManager.open(assetPath);
                        readInputStream(newPath + SEPARATOR + fileName,is);
                    }
                }
            } else {// If this is a file, directly write the data
                InputStream is = assetManager.open(oldPath);
                readInputStream(newPath + SEPARATOR + oldName,is);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void readInputStream(String storageFile, InputStream inputStream) {
        File file = new File(storageFile);
        FileOutputStream fos = null;
        try {
            // Deleting first ensures that a shorter asset does not leave old bytes behind it.
            if( file.exists())
                file.delete();
            fos = new FileOutputStream(file);
            // at least one byte, so that read() can reach end of stream
            byte[] buffer = new byte[Math.max(inputStream.available(), 1)];
            int lenght = 0;
            // read returns -1 only at end of stream; every chunk is written, not just the first
            // buffer's worth.
            while ((lenght = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, lenght);
            }

            fos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path, errors included.
            try {
                if (fos != null)
                    fos.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
