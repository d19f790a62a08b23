/*
 * Identifies one sequencer run position by run id, lane and barcode, held as plain strings with no
 * checks; InformaticsJobInputDto keeps a list of these for each accession number.
 */
package com.dorraro.dto;

public class SequencerRunInfoDto {

    private String runId;

    private String lane;

    private String barcode;

    /**
     * The empty constructor leaves all three fields null until the setters run.
     */
    public SequencerRunInfoDto() {
    }

    public SequencerRunInfoDto(String runId, String lane, String barcode) {
        this.runId = runId;
        this.lane = lane;
        this.barcode = barcode;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getLane() {
        return lane;
    }

    public void setLane(String lane) {
        this.lane = lane;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

}
