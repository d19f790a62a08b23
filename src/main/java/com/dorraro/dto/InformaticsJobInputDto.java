/*
 * Holds one accession number together with the sequencer run entries (run id, lane, barcode) that
 * belong to it; InformaticsJobReqDto gathers a list of these.
 */
package com.dorraro.dto;

import java.util.List;

public class InformaticsJobInputDto {

    private String accessionNumber;

    public InformaticsJobInputDto() {
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it are visible
     * here.
     */
    public InformaticsJobInputDto(String accessionNumber, List<SequencerRunInfoDto> sequencerRunInfos) {
        this.accessionNumber = accessionNumber;
        this.sequencerRunInfos = sequencerRunInfos;
    }

    private List<SequencerRunInfoDto> sequencerRunInfos;

    public List<SequencerRunInfoDto> getSequencerRunInfos() {
        return sequencerRunInfos;
    }

    public void setSequencerRunInfos(List<SequencerRunInfoDto> sequencerRunInfos) {
        this.sequencerRunInfos = sequencerRunInfos;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }


}
