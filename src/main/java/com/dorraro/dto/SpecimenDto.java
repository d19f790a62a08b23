/*
 * Pairs an accession number with a lane and barcode, held as plain strings with no checks. It
 * mirrors SequencerRunInfoDto but is keyed on accession number instead of run id.
 */
package com.dorraro.dto;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances go through Java serialization; every field is a String,
 * and Strings are serializable too.
 */
public class SpecimenDto implements Serializable {

    private String accessionNumber;
    private String lane;
    private String barcode;

    public SpecimenDto(){}

    public SpecimenDto(String accessionNumber, String lane, String barcode) {
        this.accessionNumber = accessionNumber;
        this.lane = lane;
        this.barcode = barcode;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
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
