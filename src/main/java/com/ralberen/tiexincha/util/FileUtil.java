package com.ralberen.tiexincha.util;

public class FileUtil {

    // a chat file (e.g. a received image) kept in the app's cache folder
    public static String getFilePath(String fileName) {
        // The name is appended as given; no separator is added here.
        return AppUtils.getCachePath() + fileName;
    }
}
