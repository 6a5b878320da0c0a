// Stand-in for MaxPatcher of Max's Java API (max.jar): the patch that holds the object.
package com.cycling74.max;

import java.io.File;

public class MaxPatcher {

    // the patch file: the system property patcher.file, else one in the working folder
    public String getFilePath() {
        return System.getProperty("patcher.file", new File("untitled.maxpat").getAbsolutePath());
    }
}
