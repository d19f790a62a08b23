/*
 * Drives the upload window's controls on the JavaFX thread and passes each result back to the
 * JUnit thread through a CompletableFuture, so a failed assertion is not lost on the FX thread.
 * One test checks which fields show for each platform and file type choice. The other checks that
 * updateValidationResults returns when the answer arrives during its own message update.
 */
package com.dorraro.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Builds the window's form on the JavaFX thread; needs a display (Xvfb here).
 */
class RunUploaderViewTest {

    @BeforeAll
    static void startJavaFx() {
        // This starts the JavaFX runtime once for the whole class; Platform.startup throws if it
        // is called a second time in the same JVM.
        Platform.startup(() -> { });
    }

    @Test
    void platformAndFileTypeChoicesSwitchTheFields() throws Exception {
        CompletableFuture<Void> checked = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                RunUploaderView view = new RunUploaderView();
                assertTrue(view.getView() != null && view.sequenceFilesCombo.isVisible());
                assertFalse(view.authGridPane.isVisible());

                // Choosing a CMA run type swaps the file-type choice for the credentials grid.
                view.sequencerCombo.setValue("Affymetrix CMA");
                assertTrue(view.authGridPane.isVisible());
                assertFalse(view.sequenceFilesCombo.isVisible());

                view.sequencerCombo.setValue("Illumina");
                // A VCF-only choice shows the sample sheet button and the run ID field and renames
                // the folder button to "Output Folder"; the BCL choice below reverses all three.
                view.sequenceFilesCombo.setValue("TSO500 (v2.x) VCF only workflow");
                assertFalse(view.authGridPane.isVisible());
                assertTrue(view.sampleSheetButton.isVisible() && view.runIDField.isVisible());
                assertEquals("Output Folder", view.runDirButton.getText());

                view.sequenceFilesCombo.setValue("TSO500 (v2.2) BCL");
                assertTrue(view.bclDisclaimer.isVisible());
                assertTrue(view.bclDisclaimer.getText().contains("NextSeq"));
                assertFalse(view.sampleSheetButton.isVisible() || view.runIDField.isVisible());
                assertEquals("Run Folder", view.runDirButton.getText());
                checked.complete(null);
            } catch (Throwable e) {
                checked.completeExceptionally(e);
            }
        });
        // The wait lasts at most 30 seconds; an assertion error caught on the FX thread is thrown
        // again here, wrapped in an ExecutionException.
        checked.get(30, TimeUnit.SECONDS);
    }

    @Test
    void validationAnsweredBeforeTheTaskWaitsLetsTheTaskGoOn() throws Exception {
        // The task and the listener share this one lock object, so notifyAll wakes a task that is
        // waiting on it.
        Object lock = new Object();
        CompletableFuture<Void> returned = new CompletableFuture<>();
        Platform.runLater(() -> {
            SequencerTask task = new SequencerTask(null, "Illumina", "tso500_v2_vcf", "", "", "", "", "", new Button(), lock);
            // On the FX thread the message listener answers inside updateMessage, before the wait.
            task.messageProperty().addListener(observable -> {
                synchronized (lock) {
                    task.validationAnswered = true;
                    lock.notifyAll();
                }
            });
            // If the task waited before checking validationAnswered, this call would block the FX
            // thread and returned would time out.
            task.updateValidationResults("The following samples that have PASSED all steps of analysis will be uploaded.");
            returned.complete(null);
        });
        returned.get(30, TimeUnit.SECONDS);
    }
}
