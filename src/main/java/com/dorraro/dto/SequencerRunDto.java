/*
 * Serializable holder for one run: its run type, its run directory and its specimens. It is built
 * either empty and filled through setters, or all at once by the constructor.
 */
package com.dorraro.dto;

import java.io.Serializable;
import java.util.List;

public class SequencerRunDto implements Serializable {

    private String runType;
    private String runDir;
    /**
     * The setter and constructor keep the list reference as given, so changes a caller makes to
     * that list later show through here.
     */
    private List<SpecimenDto> specimens;

    public SequencerRunDto(){}

    public SequencerRunDto(String runType, String runDir, List<SpecimenDto> specimens) {
        this.runType = runType;
        this.runDir = runDir;
        this.specimens = specimens;
    }

    public String getRunType() {
        return runType;
    }

    public void setRunType(String runType) {
        this.runType = runType;
    }

    public String getRunDir() {
        return runDir;
    }

    public void setRunDir(String runDir) {
        this.runDir = runDir;
    }

    public List<SpecimenDto> getSpecimens() {
        return specimens;
    }

    public void setSpecimens(List<SpecimenDto> specimens) {
        this.specimens = specimens;
    }
}
