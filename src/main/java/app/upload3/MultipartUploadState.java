/*
 * Mutable record of a multipart upload: the file's size and last-modified time, the total part
 * count, the set of part numbers recorded, and the sign id, sign time and host used for the
 * upload. VideoUploadReq creates one for each request and can replace it through
 * setMultipartState. toString joins all fields into one semicolon-separated line for logging.
 */
package app.upload3;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MultipartUploadState {
    private long fileSize;
    private long lastModified;
    private Set<Integer> partSet;
    private int partNum;
    private String signId;
    private long signTime;
    private String uploadHost;
    private boolean parallel;

    /**
     * Starts with empty strings for the host and sign id, zeros for the numbers, and an empty set.
     * Until a setter stores null, getters and toString therefore never return or print null.
     */
    public MultipartUploadState() {
        this.uploadHost = "";
        this.signId = "";
        this.signTime = 0;
        this.parallel = false;
        this.fileSize = 0;
        this.lastModified = 0;
        // Copy-on-write set, so one thread can add a part number while another iterates without an
        // exception. Each add copies the whole backing array.
        this.partSet = new CopyOnWriteArraySet();
        this.partNum = 0;
    }

    public String toString() {
        return "isParallel:" + this.parallel + ";partSet:" + this.partSet.toString() + ";partNum:" + this.partNum + ";signId:" + this.signId + ";uploadHost:" + this.uploadHost + ";fileSize:" + this.fileSize + ";lastModified:" + this.lastModified + ";signTime:" + this.signTime;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public Set<Integer> getPartSet() {
        return this.partSet;
    }

    public int getPartNum() {
        return this.partNum;
    }

    public String getSignId() {
        return this.signId;
    }

    public long getSignTime() {
        return this.signTime;
    }

    public String getUploadHost() {
        return this.uploadHost;
    }

    public boolean isParallel() {
        return this.parallel;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    /**
     * Replaces the set outright. The object passed in is kept, not copied, so its own thread
     * behaviour applies from then on.
     */
    public void setPartSet(Set<Integer> partSet) {
        this.partSet = partSet;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public void setSignTime(long signTime) {
        this.signTime = signTime;
    }

    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }
}
