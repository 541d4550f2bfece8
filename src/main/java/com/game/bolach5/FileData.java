/*
 * Holds one file's record as plain mutable fields behind getters and setters, with no checks on
 * what is set; until a setter runs, the strings are null, size is 0 and the flag is false.
 */
package com.game.bolach5;

public class FileData {
    private String fileHttp;
    private String fileName;
    private String fullDir;
    /**
     * An int, so a size above Integer.MAX_VALUE bytes can't be held.
     */
    private int size;
    private String check;
    private boolean dowload;

    public String getFileHttp() {
        return fileHttp;
    }

    public void setFileHttp(String fileHttp) {
        this.fileHttp = fileHttp;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFullDir() {
        return fullDir;
    }

    public void setFullDir(String fullDir) {
        this.fullDir = fullDir;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public boolean getDowload() {
        return dowload;
    }

    public void setDowload(boolean dowload) {
        this.dowload = dowload;
    }
}
