/*
 * Copies a local run folder to a shared drive path and marks completion with a done.txt file.
 * uploadDirectory first removes any earlier copy through deleteDirectory. It then copies the
 * top-level files, the BaseCalls files and, when present, the Alignment files, reporting progress
 * to the SequencerTask at fixed fractions. done.txt is copied last, so its presence at the
 * destination means every earlier copy finished.
 */
package com.dorraro.service;

import com.dorraro.view.SequencerTask;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

@Service
public class SambaUploadService implements UploadService {

    /**
     * Destination root; each run goes into a subfolder named after the local run folder.
     */
    @Value("${cgw.run.samba.path}")
    String sambaDrive;

    /**
     * A relative path, so the local done.txt lives under the process working directory and is
     * reused by every upload.
     */
    String tempFolder = "tempFolder";


    @Override
    public void deleteDirectory(String runFolderName) {
        // FileSystemUtils.deleteRecursively returns false instead of throwing when the path does
        // not exist, so a first upload passes through without error.
        File sambaPath = new File(sambaDrive + File.separator + runFolderName);
        LOGGER.info("Deleting already uploaded run folder " + sambaPath);
        FileSystemUtils.deleteRecursively(sambaPath);
        LOGGER.info("Deleted already uploaded run folder and files.");
    }

    @Override
    public void uploadDirectory(String instancePath,
                                String sequenceFileType,
                                String runType,
                                SequencerTask sequencerTask) {
        // Progress moves through 0.10, 0.35, 0.60, 0.85 and 1.00; a "Single Case" run jumps from
        // 0.10 straight to 0.85.
        sequencerTask.setUploadStarted(true);
        sequencerTask.updateTaskStatus(0.10);
        File runFolder = new File(instancePath);
        File sambaPath = new File(sambaDrive + File.separator + runFolder.getName());
        //delete
        deleteDirectory(runFolder.getName());
        try {
            sambaPath.mkdirs();
            LOGGER.info("Uploading files under run folder.");
            uploadFilesToSamba(runFolder, sambaPath);
            // Any runType other than exactly "Single Case" also copies BaseCalls, and runType must
            // not be null. BaseCalls is required: if it is missing, listFiles returns null and the
            // upload fails with IOException. Alignment is optional.
            if (!runType.equals("Single Case")) {
                sequencerTask.updateTaskStatus(0.35);
                LOGGER.info("Uploading files under basecalls folder.");
                String baseCallPath = "Data" + File.separator + "Intensities" + File.separator + "BaseCalls";
                File baseCallFolder = new File(runFolder, baseCallPath);
                uploadFilesToSamba(baseCallFolder, new File(sambaPath, baseCallPath));
                sequencerTask.updateTaskStatus(0.60);

                LOGGER.info("Uploading files under alignment folder.");
                File alignmentPath = new File(runFolder, baseCallPath + File.separator + "Alignment");
                if (alignmentPath.exists()) {
                    uploadFilesToSamba(alignmentPath, new File(sambaPath, baseCallPath + File.separator + "Alignment"));
                }
            }

            sequencerTask.updateTaskStatus(0.85);
            LOGGER.info("Putting done.txt file now in tempFolder: " + tempFolder);

            File temp = new File(tempFolder);

            if (!temp.exists() && !temp.mkdirs()) {
                throw new IOException("Could not create directory " + temp);
            }

            File doneFile = new File(temp, "done.txt");

            if(!doneFile.exists()) {
                doneFile.createNewFile();
            }

            // Passing false skips keeping the modification time, so the copied marker carries the
            // upload time.
            FileUtils.copyFileToDirectory(doneFile, sambaPath, false);

            LOGGER.info("Done.txt successfully uploaded.");
            sequencerTask.updateTaskStatus(1.00);

        } catch (IOException e) {
            // Any IOException from the steps above reaches the caller as a RuntimeException with a
            // generic message. Files already copied are left in place without done.txt.
            LOGGER.error("Unable to create done.txt file inside " + instancePath, e);
            throw new RuntimeException("Error while uploading data. Please contact administrator.");
        } catch (InterruptedException e) {
            LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
            throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
        }
    }

    /**
     * Copies only the regular, non-hidden files directly inside parentDirectory, not its
     * subfolders. Names starting with "undetermined_" in any letter case are skipped, for example
     * Undetermined_S0_R1.fastq.gz. Files with the same name at the destination are overwritten.
     */
    private void uploadFilesToSamba(File parentDirectory, File destinationDir) throws InterruptedException, IOException {
        File[] listedFiles = parentDirectory.listFiles(file -> file.isFile() && !file.isHidden() && !file.getName().toLowerCase().startsWith("Undetermined_".toLowerCase()));
        if (listedFiles == null) {
            throw new IOException("Could not read directory " + parentDirectory);
        }
        List<File> filesToUpload = Arrays.asList(listedFiles);

        destinationDir.mkdirs();

        for (File file : filesToUpload) {
            FileUtils.copyFileToDirectory(file, destinationDir);
        }
    }
}
