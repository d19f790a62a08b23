/*
 * Carries one upload's settings into a JavaFX Task whose call() runs the service's upload on a
 * worker thread, passing the task itself so the service can call back. Progress and validation
 * messages reach the view through updateProgress and updateMessage. After posting a message, the
 * worker waits on the lock it shares with RunUploaderView until the view's listener sets
 * validationAnswered and notifies it.
 * setUploadStarted(true) enables the view's Cancel button; a task built with no arguments has no
 * cancel button, so its callbacks do nothing.
 */
package com.dorraro.view;

import com.dorraro.service.SequncerService;

import javafx.concurrent.Task;
import javafx.scene.control.Button;

public class SequencerTask extends Task<Boolean>
{
    SequncerService sequncerService;
    String          sequencerType;
    String          sequenceFileType;
    String          selectedRunFolderPath;
    String          runId;
    String          sampleSheetPath;
    String          username;
    String          password;
    Button          cancelButton;
    Boolean         uploadStarted;
    Object          lock;
    boolean         validationAnswered;

    public SequencerTask()
    {
    }

    public SequencerTask(SequncerService sequncerService, String sequencerType, String sequenceFileType, String selectedRunFolderPath,
            String runId, String sampleSheetPath, String username, String password, Button cancelButton, Object lock)
    {
        this.sequncerService = sequncerService;
        this.sequencerType = sequencerType;
        this.sequenceFileType = sequenceFileType;
        this.selectedRunFolderPath = selectedRunFolderPath;
        this.runId = runId;
        this.sampleSheetPath = sampleSheetPath;
        this.username = username;
        this.password = password;
        this.cancelButton = cancelButton;
        this.lock = lock;
        this.uploadStarted = false;
    }

    @Override
    protected Boolean call() throws Exception
    {
        // The task returns true only after uploadRunFolder returns; an exception thrown there
        // moves the task to FAILED.
        sequncerService.uploadRunFolder(sequencerType, sequenceFileType, sampleSheetPath, runId, selectedRunFolderPath, username, password, this);
        return true;
    }

    public void updateTaskStatus(double progress)
    {
        if (cancelButton != null)
        {
            // Progress is a fraction of 1.0, so 0.25 shows a quarter-filled bar.
            updateProgress(progress, 1.0);
        }
    }

    public void updateValidationResults(String results)
    {
        if (cancelButton != null)
        {
            synchronized (lock)
            {
                validationAnswered = false;
            }
            updateMessage(results);
            // blocks until the view has handled the validation results
            try
            {
                synchronized (lock)
                {
                    // An interrupt ends the wait, and the method then returns normally.
                    while (!validationAnswered)
                    {
                        lock.wait();
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    public Boolean getUploadStarted()
    {
        return uploadStarted;
    }

    public void setUploadStarted(Boolean uploadStarted)
    {
        if(uploadStarted && (cancelButton != null))
        {
            cancelButton.setDisable(false);
        }
        this.uploadStarted = uploadStarted;
    }
}
