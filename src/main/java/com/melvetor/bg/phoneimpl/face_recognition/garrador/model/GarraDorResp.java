/*
 * Serializable result bean holding a list of file path strings and a list of Double scores, set
 * through the constructor or setters; nothing here checks that the two lists match in length or
 * order.
 */
package com.melvetor.bg.phoneimpl.face_recognition.garrador.model;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class GarraDorResp implements Serializable {

    private List<String> filePathList;
    private List<Double> scoreList;
 
    public GarraDorResp(List<String> filePathList, List<Double> scoreList) {
        this.filePathList = filePathList;
        this.scoreList = scoreList;
    }

    public List<String> getFilePathList() {
        return filePathList;
    }

    public List<Double> getScoreList() {
        return scoreList;
    }

    public void setFilePathList(List<String> filePathList) {
        this.filePathList = filePathList;
    }

    public void setScoreList(List<Double> scoreList) {
        this.scoreList = scoreList;
    }
}
