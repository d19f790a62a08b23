/*
 * Contract for moving a run folder to shared storage; the LOGGER constant is implicitly static and
 * shared by implementations.
 */
package com.dorraro.service;

import com.dorraro.view.SequencerTask;

import org.apache.log4j.Logger;

public interface UploadService {

    Logger LOGGER = Logger.getLogger(UploadService.class);

    void deleteDirectory(String runFolderName);
    void uploadDirectory(String instancePath, String sequenceFileType, String runType, SequencerTask sequencerTask);

}
