/*
 * Top level of a job request: a list of InformaticsJobInputDto entries, each carrying an accession
 * number and its run entries.
 */
package com.dorraro.dto;

import java.util.List;

public class InformaticsJobReqDto {

    private List<InformaticsJobInputDto> input;

    public InformaticsJobReqDto() {
    }

    public InformaticsJobReqDto(List<InformaticsJobInputDto> input) {
        this.input = input;
    }

    public List<InformaticsJobInputDto> getInput() {
        return input;
    }

    public void setInput(List<InformaticsJobInputDto> input) {
        this.input = input;
    }


}
