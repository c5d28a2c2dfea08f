/*
 * Small file helpers built around a fixed "autobrowser" folder at the root of external storage:
 * existence checks, directory and file creation, and writing and reading config.txt.
 * appendText2Config opens FILE_ROOT/config.txt directly, so that folder must already exist, for
 * example through creatSDDir(FILE_ROOT), or FileWriter throws an IOException.
 */
package com.ixmevo.autobrowser;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    public static String FILE_ROOT = Environment.getExternalStorageDirectory().getPath() + File.separator + "autobrowser";

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public static File creatSDDir(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return dir;
    }

    public static File creatSDFile(String path) throws IOException {
        File file = new File(path);
        file.createNewFile();
        return file;
    }

    /**
     * 写入配置文件 config.txt
     * @param cover true：覆盖原内容 false：追加到末尾
     */
    public static void appendText2Config(String text, boolean cover) throws IOException {
        // The second FileWriter argument means append, so cover=true passes false and truncates
        // the file, while cover=false adds the text at the end.
        try (FileWriter writer = new FileWriter(FILE_ROOT + File.separator + "config.txt", !cover)) {
            writer.write(text);
        }
    }

    public static String readFileTxtConfig(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets "\n" appended, including the last one, so a file without a
                // trailing newline reads back with one, and an empty file yields "".
                text.append(line).append("\n");
            }
        }
        return text.toString();
    }
}
