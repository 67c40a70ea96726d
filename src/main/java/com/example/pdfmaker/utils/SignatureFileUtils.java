/*
 * Collects every regular file below a directory, descending into subdirectories, and returns them
 * newest first by modification time.
 */
package com.example.pdfmaker.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SignatureFileUtils {

    /**
     * Appends into the caller's list and returns that same list; a path that is not a directory,
     * or one whose listing fails, adds nothing.
     */
    private static List<File> getFilesye(String filePath, List<File> files) {
        File file = new File(filePath);
        if(file.isDirectory()){
            File[] files1 = file.listFiles();//将该目录下的所有文件放置在一个File类型的数组中
            if (files1 == null) {
                return files;
            }
            for (File file2 : files1) {
                if(file2.isDirectory()){  //如果当前是文件夹，进入递归扫描文件夹中的文件
                    getFilesye(file2.getAbsolutePath(),files);
                } else {  //非文件夹
                    files.add(file2);
                }
            }
        }
        return files;
    }

    /**
     * 使用示例：listFileSortByModifyTime(file_path).get(0).getAbsolutePath()
     * 按修改日期排序，获取dir目录下 修改时间 排序
     */
    public static ArrayList<File> listFileSortByModifyTime(String filePath){
        List<File> files = new ArrayList<>();
        files = getFilesye(filePath, files);
        if(files != null && files.size()>0){
            // 实现自定义排序
            Collections.sort(files, new Comparator<File>(){
                // descending order
                @Override
                public int compare(File file, File t1) {
                    // Returning 1 when the first file is older puts newer files first, so index 0
                    // is the most recently modified file.
                    if(file.lastModified()<t1.lastModified()){
                        return 1;
                    }else if(file.lastModified() == t1.lastModified()){
                        return 0;
                    }else{
                        return -1;
                    }
                }
            });
        }
        // The result is a new ArrayList copy, empty when nothing was found.
        return new ArrayList<>(files);
    }
}
