/*
 * Reads text line by line from either a file or an app asset through a BufferedReader that is
 * built only by the two static factories. After close the reader is nulled, so readLine then
 * returns null as at end of stream, and close can be repeated.
 */
package com.dradania.gshockplus.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**   
 * ファイルを読み込むクラスです。<br>
 *    
 */
public class FileReader {
    private BufferedReader mBufferedReader;

    private FileReader(BufferedReader bufferedReader) {
        mBufferedReader = bufferedReader;
    }

    public String readLine() throws IOException {
        // A closed reader behaves like end of input rather than throwing.
        if (mBufferedReader == null) {
            return null;
        }
        return mBufferedReader.readLine();
    }

    public void close() {
        if (mBufferedReader == null) {
            return;
        }
        // An IOException from close is swallowed and the field stays set, so a later close tries
        // again.
        try {
            mBufferedReader.close();
            mBufferedReader = null;
        } catch (IOException e) {
        }
    }

    public static FileReader createFromAssets(Context context, String path) throws IOException {
        InputStream inputStream = context.getAssets().open(path);
        // No charset is given to InputStreamReader, so bytes are decoded with the platform default
        // charset; the same holds for createFromFile.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        return new FileReader(bufferedReader);
    }

    public static FileReader createFromFile(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        return new FileReader(bufferedReader);
    }
}
