package com.melvetor.bg.helper.upload;

import java.io.File;

/**
 * The file part of an upload (a File or bytes, its type and name, and the form field it goes
 * in). Subclasses declare the form fields sent beside it.
 */
public class FileReq {
    private transient File file;
    private transient byte[] fileBytes;
    private transient String mimeType;
    private transient String uploadFileName;
    private transient String fileField;
    private transient boolean uploadFileWithName;
    /**
     * Largest size in MB the file may keep before it is compressed; 0 uses the default.
     */
    private transient int limitSizeMB;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    public String getFileField() {
        return fileField;
    }

    public void setFileField(String fileField) {
        this.fileField = fileField;
    }

    public boolean isUploadFileWithName() {
        return uploadFileWithName;
    }

    public void setUploadFileWithName(boolean uploadFileWithName) {
        this.uploadFileWithName = uploadFileWithName;
    }

    public int getLimitSizeMB() {
        return limitSizeMB;
    }

    public void setLimitSizeMB(int limitSizeMB) {
        this.limitSizeMB = limitSizeMB;
    }
}
