/*
 * Serializable holder pairing a case id with its accession number. It can be filled through
 * setters after the no-argument constructor, or given both values at once by the two-argument
 * constructor.
 */
package com.dorraro.dto;

import java.io.Serializable;

public class CaseDto implements Serializable {

    private Long id;
    private String accessionNumber;

    public CaseDto(){}

    public CaseDto(Long id, String accessionNumber) {
        this.id = id;
        this.accessionNumber = accessionNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccessionNumber() {
        return accessionNumber;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }
}
