/*
 * Builds, in code, a form for choosing a sequencing platform, a file type, a folder, an optional
 * sample sheet, a run ID and a login, and hands these to a SequencerTask that runs on its own
 * thread. Two combo listeners decide which controls are visible and relabel the folder button. A
 * chosen path is kept only as button text, which startUpload reads back. The task's progress is
 * bound to the progress bar, and each message the task posts opens a confirmation dialog whose
 * answer releases the task waiting on the shared lock. Task state events then reset the buttons
 * through completeUpload, cancelUpload or failedUpload.
 */
package com.dorraro.view;

import com.dorraro.service.SequncerService;

import de.felixroske.jfxsupport.AbstractFxmlView;
import de.felixroske.jfxsupport.FXMLView;

import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as an FXML view, but getView is overridden to return the rootPane built in the
 * constructor.
 */
@FXMLView
public class RunUploaderView extends AbstractFxmlView
{
    private static final Logger LOGGER = Logger.getLogger(RunUploaderView.class);

    /**
     * The folder and sample sheet buttons also store the choice: once a path is picked, the button
     * text becomes that absolute path, and startUpload passes that text on as the path.
     */
    Button runDirButton;
    Button sampleSheetButton;

    Label sampleSheetLabel;

    Pane   rootPane;

    /**
     * Its value selects the platform; its listener, comboListener, decides which of the other
     * controls are shown.
     */
    ComboBox<String> sequencerCombo;

    ComboBox<String> sequenceFilesCombo;

    TextField usernameField;

    PasswordField passwordField;

    TextField runIDField;

    Label runIdLabel;
    Label runDirLabel;

    /**
     * Holds the username and password rows; it is shown and laid out only for the two CMA
     * platforms.
     */
    final GridPane authGridPane = new GridPane();

    final GridPane sequenceFilesGridPane = new GridPane();

    final GridPane bclDisclaimerGridPane = new GridPane();

    final Label bclDisclaimer = new Label("Note: This option is only for TSO500 v1.3.1 and TST170 v1.0.1 workflows.\nPlease only upload TSO500 v1.3.1 or TST170 v1.0.1 BCL files.");

    final Label sequenceFilesLabel = new Label("Select sequence file type");

    ProgressBar uploadProgress;

    Alert sampleValidationAlert;

    Button uploadButton;

    Button cancelButton;

    Button closeButton;

    final GridPane inputGridPane = new GridPane();

    /**
     * Replaced on each startUpload; the cancel button and the message listener act on whichever
     * task is current.
     */
    SequencerTask sequencerTask;

    /**
     * Set to a fresh thread for each upload.
     */
    Thread sequencerThread = null;

    /**
     * Monitor shared with every SequencerTask: the task waits on it after posting validation
     * results, and the message listener notifies it once the user answers.
     */
    public final Object lock = new Object();

    /**
     * Field injection happens after construction, so the service is read only when startUpload
     * runs, never in the constructor below.
     */
    @Autowired
    SequncerService sequncerService;

    /**
     * Builds every control and wires its handlers; nothing here uses the injected service, which
     * is still unset while the constructor runs.
     */
    public RunUploaderView()
    {
        /*
         * top-level title
         */
		Text title = new Text("CGW Run uploader");
		title.setFont(Font.font("Tahoma", FontWeight.BOLD, 20));
		
		/*
		 * Dropdown combo options for sequencers
		 */
		sequencerCombo = new ComboBox<>();
		sequencerCombo.getItems().removeAll(sequencerCombo.getItems());
		sequencerCombo.getItems().addAll("IonTorrent", "Illumina", "Single Case", "Affymetrix CMA", "Agilent CMA");
		// The default platform is selected before the listener is attached, so comboListener does
		// not run for it. The initial visibility set below must therefore match what the listeners
		// would produce for this platform with fastq.
		sequencerCombo.getSelectionModel().select("Illumina");

		sequencerCombo.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String oldValue, String newValue)
			{
				// Runs on every platform change, including a change back to the default platform.
				comboListener(newValue);
			}
		});

		Label sequencerLabel = new Label("Select sequencing platform");
		sequencerLabel.setLabelFor(sequencerCombo);

		/*
		 * dropdown combo options for Illumina file types
		 */
		sequenceFilesCombo = new ComboBox<>();
		sequenceFilesCombo.getItems().removeAll(sequenceFilesCombo.getItems());
		sequenceFilesCombo.getItems().addAll("fastq", "TSO500 (v1.3.1) or TST170 (v1.0.1) BCL", "TSO500 (v2) BCL",
		        "TSO500 (v2.2) BCL", "TSO500 (v1.3.1) VCF only workflow", "TSO500 (v2.x) VCF only workflow",
		        "TST170 (v1.0.1) VCF only workflow", "TSO500 ctDNA VCF Workflow", "TSO500 HT VCF only workflow");
		// Selected before its listener exists, so the initial state for fastq is set by hand below
		// rather than by sequenceFilesComboListener.
		sequenceFilesCombo.getSelectionModel().select("fastq");

		sequenceFilesCombo.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue ov, String oldValue, String newValue)
			{
				sequenceFilesComboListener(newValue);
			}
		});

		sequenceFilesLabel.setLabelFor(sequenceFilesCombo);
		sequenceFilesLabel.setWrapText(true);

		// Hidden to match the default fastq choice; sequenceFilesComboListener shows it for the
		// BCL types.
		bclDisclaimer.setVisible(false);

		/*
		 * console login details
		 */
		usernameField = new TextField();
		Label usernameLabel = new Label("Username");
		usernameLabel.setLabelFor(usernameField);

		passwordField = new PasswordField();
		Label passwordLabel = new Label("Password");
		passwordLabel.setLabelFor(passwordField);

		authGridPane.add(usernameLabel, 0, 1);
		authGridPane.add(usernameField, 1, 1);
		authGridPane.add(passwordLabel, 0, 2);
		authGridPane.add(passwordField, 1, 2);

		// Invisible and also unmanaged, so the hidden login rows take no space in row 4 while the
		// default platform is selected.
		authGridPane.setVisible(false);
		authGridPane.setManaged(false);

		/*
		 * setting up button to select run directory
		 */
		final DirectoryChooser runChooser = new DirectoryChooser();
		runDirButton = new Button("Run Folder");
		runDirButton.setVisible(true);
		runDirButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				// showDialog returns null when the chooser is dismissed, leaving the button text,
				// and so the chosen path, unchanged.
				File directory = runChooser.showDialog(runDirButton.getScene().getWindow());
				if (directory != null) {
					updateButtonTextToFilePath(directory, runDirButton);
				}
			}
		});

		/*
		 * label for button to select run directory
		 */
		runDirLabel = new Label("Select run folder");
		runDirLabel.setLabelFor(runDirButton);

		/*
		 * setting up button to select sample sheet
		 */
		final FileChooser sampleSheetChooser = new FileChooser();
		sampleSheetButton = new Button("Sample Sheet");
		// Starts hidden because only four of the VCF-only workflows need a sample sheet.
		sampleSheetButton.setVisible(false);
		sampleSheetButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				File file = sampleSheetChooser.showOpenDialog(sampleSheetButton.getScene().getWindow());
				if (file != null) {
					updateButtonTextToFilePath(file, sampleSheetButton);
				}
			}
		});

		/*
		 * label for button to select sample sheet
		 */
		sampleSheetLabel = new Label("Select sample sheet");
		sampleSheetLabel.setVisible(false);
		sampleSheetLabel.setLabelFor(sampleSheetButton);

		// Adding run ID field
		runIdLabel = new Label("Enter run ID");
		runIDField = new TextField();
		runIdLabel.setLabelFor(runIDField);
		runIdLabel.setVisible(false);
		runIDField.setVisible(false);

		/*
		 * Settting up information gathering pane
		 */
		inputGridPane.add(title, 0, 0, 2, 1);
		// Column 0 holds the labels and column 1 the matching controls; the title and the
		// separator span several columns.
		inputGridPane.add(sequencerLabel, 0, 1);
		inputGridPane.add(sequencerCombo, 1, 1);
		inputGridPane.add(sequenceFilesLabel, 0, 2);
		inputGridPane.add(sequenceFilesCombo, 1, 2);
		inputGridPane.add(runDirLabel, 0, 3); // label name
		inputGridPane.add(runDirButton, 1, 3); // button
		// Row 4 is shared: the disclaimer, the sample sheet label and button, and the login grid
		// all sit in it, and the listeners decide which of them are shown.
		inputGridPane.add(bclDisclaimer, 1, 4, 1, 1); // disclaimer
		bclDisclaimer.setWrapText(true);
		bclDisclaimer.setTextFill(Color.web("#ce2221"));
		inputGridPane.add(sampleSheetLabel, 0, 4); // sampleSheet label
		inputGridPane.add(sampleSheetButton, 1, 4); // sampleSheet button
		inputGridPane.add(authGridPane, 0, 4, 3, 1);
		inputGridPane.setHgap(6);
		inputGridPane.setVgap(15);
		inputGridPane.add(runIdLabel, 0, 5);
		inputGridPane.add(runIDField, 1, 5);
		inputGridPane.add(new Separator(), 0, 6, 3, 1);

		/*
		 * start upload button
		 */
		uploadButton = new Button("Start upload");
		// Reads both combo values at click time. The file type value is passed even when that
		// combo is hidden for another platform.
		uploadButton.setOnAction(e -> startUpload(sequencerCombo.getValue(), sequenceFilesCombo.getValue()));

		/*
		 * cancel upload button
		 */
		cancelButton = new Button("Cancel");
		// Only reachable once a task exists: the button starts disabled and is enabled through
		// SequencerTask.setUploadStarted.
		cancelButton.setOnAction(e -> sequencerTask.cancel());

		/*
		 * close button
		 */
		closeButton = new Button("Close");
		// Platform.exit stops the JavaFX toolkit, and System.exit ends the JVM along with any
		// upload thread. The button is disabled from initUpload until the upload ends.
		closeButton.setOnAction(e -> {
			Platform.exit();
			System.exit(0);
		});

		/*
		 * consolidating buttons into single horizontal box
		 */
		HBox hbBtn = new HBox(10);
		hbBtn.getChildren().add(uploadButton);
		hbBtn.getChildren().add(cancelButton);
		hbBtn.getChildren().add(closeButton);

		/*
		 * aligning button and progress bar horizontally
		 */
		inputGridPane.add(hbBtn, 1, 7, 3, 1);
		uploadButton.setDisable(false);
		closeButton.setDisable(false);
		// Cancel stays disabled until a task reports that its upload has started.
		cancelButton.setDisable(true);

		// current run progress
		uploadProgress = new ProgressBar(0);
		uploadProgress.setVisible(false);
		uploadProgress.setPadding(new Insets(0, 10, 0, 0));
		// The progress bar shares row 7 with the button box and stays hidden until the first
		// upload.
		inputGridPane.add(uploadProgress, 0, 7, 3, 1);

		/*
		 * Setting up rootPane to store all other panes
		 */
		rootPane = new VBox(12.0);
		rootPane.getChildren().addAll(inputGridPane);
		rootPane.setPadding(new Insets(12.0, 12.0, 24.0, 12.0));
	}

	/**
	 * The absolute path becomes the button's text, which is how startUpload later learns the
	 * chosen location.
	 */
	private void updateButtonTextToFilePath(File file, Button buttonToUpdate) {
		buttonToUpdate.setText(file.getAbsolutePath());
	}

    /**
     * Manages listener groupings for combo boxes, where certain options correspond
     * to different listener methods
     * @param newValue
     */
    private void comboListener(String newValue)
    {
        // Only the two CMA platforms show the login grid; setManaged mirrors the visibility so
        // that the hidden grid takes no layout room.
        if (newValue.equals("Affymetrix CMA") || newValue.equals("Agilent CMA"))
        {
            authGridPane.setVisible(true);
            authGridPane.setManaged(true);
        }
        else
        {
            authGridPane.setVisible(false);
            authGridPane.setManaged(false);
        }

        // selection for types is visible for Illumina data
        if (newValue.equals("Illumina"))
        {
            // Returning to the default platform restores the file type controls and resets the
            // folder button text, discarding any path picked earlier. The nested checks then
            // reapply the state for the file type that is still selected, since that combo's own
            // listener does not fire again.
            sequenceFilesCombo.setVisible(true);
            sequenceFilesLabel.setVisible(true);
            runDirLabel.setText("Select run folder");
            runDirButton.setText("Run Folder");

            // if selected type is BCL for tso/tst, disclaimer becomes visible
            if (sequenceFilesCombo.getValue().equals("TSO500 (v1.3.1) or TST170 (v1.0.1) BCL"))
            {
                bclDisclaimer.setVisible(true);
                bclDisclaimer.setText(
                        "Note: This option is only for TSO500 v1.3.1 and TST170 v1.0.1 workflows.\nPlease only upload TSO500 v1.3.1 or TST170 v1.0.1 BCL files.");
            }
            else if (sequenceFilesCombo.getValue().equals("TSO500 (v2) BCL"))
            {
                bclDisclaimer.setVisible(true);
                bclDisclaimer.setText("Note: This option is only for TSO500 v2 workflow.\n" + "Please only upload TSO500 v2 BCL files.");
            }
            else if (sequenceFilesCombo.getValue().equals("TSO500 (v2.2) BCL"))
            {
                bclDisclaimer.setVisible(true);
                bclDisclaimer.setText("Note: This option is only for TSO500 v2.2 workflow.\n" + "Please only upload TSO500 v2.2 BCL files.\n"
                        + "Please only upload NextSeq files");

            }
            else if (sequenceFilesCombo.getValue().equals("TSO500 (v1.3.1) VCF only workflow")
                    || sequenceFilesCombo.getValue().equals("TSO500 (v2.x) VCF only workflow") || sequenceFilesCombo.getValue().equals("TSO500 ctDNA VCF Workflow")
                    || sequenceFilesCombo.getValue().equals("TSO500 HT VCF only workflow"))
            {
                // These four VCF-only workflows need a sample sheet, a run ID and an analysis
                // output folder rather than a run folder.
                sampleSheetButton.setVisible(true);
                sampleSheetLabel.setVisible(true);
                runIDField.setVisible(true);
                runIdLabel.setVisible(true);
                runDirLabel.setText("Select analysis output folder");
                runDirButton.setText("Output Folder");
            }
            else if (sequenceFilesCombo.getValue().equals("TST170 (v1.0.1) VCF only workflow"))
            {
                // The remaining VCF-only workflow needs a run ID but no sample sheet. For fastq no
                // branch matches, so the controls stay as they were last set.
                runIDField.setVisible(true);
                runIdLabel.setVisible(true);
                runDirLabel.setText("Select analysis output folder");
                runDirButton.setText("Output Folder");
            }
        }
        else
        {
            // Any other platform hides every control that only the default platform uses and
            // restores the run folder labels. Text already typed into the hidden run ID field is
            // kept.
            sequenceFilesCombo.setVisible(false);

            sequenceFilesLabel.setVisible(false);

            // disclaimer, sample sheet and run ID elements invisible
            bclDisclaimer.setVisible(false);
            sampleSheetButton.setVisible(false);
            sampleSheetLabel.setVisible(false);
            runIDField.setVisible(false);
            runIdLabel.setVisible(false);
            runDirLabel.setText("Select run folder");
            runDirButton.setText("Run Folder");
        }
    }

    /**
     * Manages listener groupings for a particular type of combo box choice
     * @param newValue
     */
    private void sequenceFilesComboListener(String newValue)
    {
        // Unlike comboListener, this swaps the folder button text only while it still shows a
        // default label, so a path already picked survives a file type change. For example, "Run
        // Folder" becomes "Output Folder" for a VCF workflow, but a picked "/data/run1" stays.
        if (newValue.equals("TSO500 (v1.3.1) or TST170 (v1.0.1) BCL"))
        {
            bclDisclaimer.setVisible(true);
            bclDisclaimer.setText(
                    "Note: This option is only for TSO500 v1.3.1 and TST170 v1.0.1 workflows.\nPlease only upload TSO500 v1.3.1 or TST170 v1.0.1 BCL files.");

            // sample sheet button becomes invisible
            sampleSheetButton.setVisible(false);
            sampleSheetLabel.setVisible(false);
            runIDField.setVisible(false);
            runIdLabel.setVisible(false);
            runDirLabel.setText("Select run folder");
            if (runDirButton.getText().equals("Output Folder")) runDirButton.setText("Run Folder");
        }
        else if (newValue.equals("TSO500 (v2) BCL"))
        {
            bclDisclaimer.setVisible(true);
            bclDisclaimer.setText("Note: This option is only for TSO500 v2 workflow.\n" + "Please only upload TSO500 v2 BCL files.");

            // sample sheet button becomes invisible
            sampleSheetButton.setVisible(false);
            sampleSheetLabel.setVisible(false);
            runIDField.setVisible(false);
            runIdLabel.setVisible(false);
            runDirLabel.setText("Select run folder");
            if (runDirButton.getText().equals("Output Folder")) runDirButton.setText("Run Folder");
        }
        else if (newValue.equals("TSO500 (v2.2) BCL"))
        {
            bclDisclaimer.setVisible(true);
            bclDisclaimer.setText("Note: This option is only for TSO500 v2.2 workflow.\n" + "Please only upload TSO500 v2.2 BCL files.\n"
                    + "Please only upload NextSeq files");

            // sample sheet button becomes invisible
            sampleSheetButton.setVisible(false);
            sampleSheetLabel.setVisible(false);
            runIDField.setVisible(false);
            runIdLabel.setVisible(false);
            runDirLabel.setText("Select run folder");
            if (runDirButton.getText().equals("Output Folder")) runDirButton.setText("Run Folder");
        }
        // tso500 vcf workflow elements are made visible
        else if (newValue.equals("TSO500 (v1.3.1) VCF only workflow") || newValue.equals("TSO500 (v2.x) VCF only workflow")
                || newValue.equals("TSO500 ctDNA VCF Workflow") || newValue.equals("TSO500 HT VCF only workflow"))
        {
            sampleSheetButton.setVisible(true);
            sampleSheetLabel.setVisible(true);
            runIDField.setVisible(true);
            runIdLabel.setVisible(true);
            runDirLabel.setText("Select analysis output folder");
            if (runDirButton.getText().equals("Run Folder")) runDirButton.setText("Output Folder");
            bclDisclaimer.setVisible(false);
        }
        else if (newValue.equals("TST170 (v1.0.1) VCF only workflow"))
        {
            runIDField.setVisible(true);
            runIdLabel.setVisible(true);
            runDirLabel.setText("Select analysis output folder");
            if (runDirButton.getText().equals("Run Folder")) runDirButton.setText("Output Folder");
            sampleSheetButton.setVisible(false);
            sampleSheetLabel.setVisible(false);
            bclDisclaimer.setVisible(false);
        }
        // else, sample sheet button and disclaimer become invisible
        else
        {
            // Reached for fastq: hides all the extra controls and restores the run folder labels.
            bclDisclaimer.setVisible(false);
            sampleSheetButton.setVisible(false);
            sampleSheetLabel.setVisible(false);
            runIDField.setVisible(false);
            runIdLabel.setVisible(false);
            runDirLabel.setText("Select run folder");
            if (runDirButton.getText().equals("Output Folder")) runDirButton.setText("Run Folder");
        }
    }

    /**
     * Cancels run upload
     */
    private void cancelUpload()
    {
        // Shared end state for a cancelled or failed upload: Cancel is disabled, the progress is
        // reset to zero and, for a cancelled task, an information dialog is shown, then Upload
        // and Close are enabled again.
        cancelButton.setDisable(true);

        // upload progress bar unbinds from value of SequencerTask progressProperty
        uploadProgress.progressProperty()
                .unbind();
        // This must follow the unbind, because setting a value on a bound property throws.
        uploadProgress.setProgress(0.0);

        LOGGER.info("Cancelling run upload");

        // user is given appropriate warning, only when the task was cancelled and did not fail
        if (sequencerTask != null && sequencerTask.isCancelled())
        {
            Alert alertMessage = new Alert(AlertType.INFORMATION);
            alertMessage.setTitle("Run upload cancelled");
            alertMessage.setContentText("Run upload was successfully cancelled.");
            LOGGER.info("Run upload was successfully cancelled.");
            // showAndWait blocks until the dialog is closed, so Upload and Close are re-enabled
            // only after that.
            alertMessage.showAndWait();
        }

        uploadButton.setDisable(false);
        closeButton.setDisable(false);
    }

    /**
     * Initiates the run upload process
     */
    private void initUpload()
    {
        // Unbinds the previous task's progress first, since setProgress on a property that is
        // still bound would throw; the new task is bound later in startUpload.
        uploadProgress.progressProperty()
                .unbind();
        uploadButton.setDisable(true);
        closeButton.setDisable(true);
        uploadProgress.setVisible(true);
        uploadProgress.setProgress(0.0);

        // Cancel stays off until the new task calls setUploadStarted(true).
        cancelButton.setDisable(true);
    }

    /**
     * Completes sequencing run upload
     */
    private void completeUpload()
    {
        // user is given appropriate message
        uploadButton.setDisable(false);
        closeButton.setDisable(false);
        cancelButton.setDisable(true);

        // Shown after the buttons are reset; the progress bar stays bound to the finished task
        // until the next initUpload.
        displayAlertMessage(AlertType.INFORMATION, "Upload completed", "Upload completed successfully.");
    }

    private boolean proceedAfterUploadWarning()
    {
        // showAndWait blocks this handler until the dialog closes. Only the OK button counts as
        // consent; any other answer returns false.
        Optional<ButtonType> result = sampleValidationAlert.showAndWait();
        return result.get()
                .equals(ButtonType.OK);
    }

    private void failedUpload(Throwable e)
    {
        // A ThreadDeath ends here with no log entry, no alert and no reset of the buttons.
        if (e instanceof ThreadDeath)
        {
            return;
        }

        LOGGER.error("Error occured during upload", e);
        // The error dialog comes first; cancelUpload then resets the progress and re-enables
        // Upload and Close.
        displayAlertMessage(AlertType.ERROR, "Error", e.getMessage());
        cancelUpload();
    }

    private void displayAlertMessage(AlertType alertType, String title, String contentText)
    {
        Alert alertMessage = new Alert(alertType);
        alertMessage.setTitle(title);
        alertMessage.setContentText(contentText);
        alertMessage.showAndWait();
    }

    /**
     * Creates SequencerTask for actual upload execution
     * @param sequencerType
     * @param sequenceFileType
     */
    private void startUpload(String sequencerType, String sequenceFileType)
    {

        try
        {
            initUpload();
            // Maps the file type label to the string the service receives. Three VCF workflows get
            // short lowercase keys, and the ctDNA and HT workflows pass their labels unchanged.
            // Every other type, including fastq and the BCL types, goes through as its label, with
            // fixed literals for the run ID and sample sheet path. Paths come from button text, so
            // a folder that was never picked passes its default label.
            if (sequenceFileType.equals("TSO500 (v1.3.1) VCF only workflow"))
            {
                sequencerTask = new SequencerTask(sequncerService, sequencerType, "tso500_v1.3.1_vcf", runDirButton.getText(), runIDField.getText(),
                sampleSheetButton.getText(), usernameField.getText(), passwordField.getText(), cancelButton, lock);
            }
            else if (sequenceFileType.equals("TSO500 (v2.x) VCF only workflow"))
            {
                sequencerTask = new SequencerTask(sequncerService, sequencerType, "tso500_v2_vcf",
                        runDirButton.getText(), runIDField.getText(), sampleSheetButton.getText(), usernameField.getText(), passwordField.getText(), cancelButton, lock);
            }
            else if (sequenceFileType.equals("TSO500 ctDNA VCF Workflow"))
            {
                sequencerTask = new SequencerTask(sequncerService, sequencerType, "TSO500 ctDNA VCF Workflow",
                        runDirButton.getText(), runIDField.getText(), sampleSheetButton.getText(), usernameField.getText(), passwordField.getText(), cancelButton, lock);
            }
            else if (sequenceFileType.equals("TSO500 HT VCF only workflow"))
            {
                sequencerTask = new SequencerTask(sequncerService, sequencerType, "TSO500 HT VCF only workflow",
                        runDirButton.getText(), runIDField.getText(), sampleSheetButton.getText(), usernameField.getText(), passwordField.getText(), cancelButton, lock);
            }
            else if (sequenceFileType.equals("TST170 (v1.0.1) VCF only workflow"))
            {
                // This VCF workflow passes the typed run ID but a fixed literal in place of a
                // sample sheet path.
                sequencerTask = new SequencerTask(sequncerService, sequencerType, "tst170_v1.0.1_vcf",
                        runDirButton.getText(), runIDField.getText(), "placeholder sampleSheetPath", usernameField.getText(), passwordField.getText(), cancelButton, lock);
            }
            else
            {   sequencerTask = new SequencerTask(sequncerService, sequencerType, sequenceFileType,
                        runDirButton.getText(), "placeholder runId", "placeholder sampleSheetPath", usernameField.getText(), passwordField.getText(), cancelButton, lock);
            }

            // From here the task's updateProgress calls drive the bar until initUpload or
            // cancelUpload unbinds it.
            uploadProgress.progressProperty().bind(sequencerTask.progressProperty());

            // A new confirmation dialog is built for each upload; its text area mirrors the task's
            // message.
            sampleValidationAlert = new Alert(AlertType.CONFIRMATION);
            sampleValidationAlert.setTitle("Sample Analysis Results");

            final TextArea sampleValidationResults = new TextArea();
            sampleValidationResults.setWrapText(true);
            sampleValidationResults.setEditable(false);
            sampleValidationAlert.getDialogPane()
                    .setContent(sampleValidationResults);
            sampleValidationAlert.setResizable(true);

            // the task waits on the lock until the user answers the validation results dialog
            sampleValidationResults.textProperty()
                    .bind(sequencerTask.messageProperty());
            // Fires on the FX thread whenever the task's message changes. The dialog opens
            // modally, and whatever the answer, validationAnswered is set and notifyAll wakes the
            // task thread waiting in updateValidationResults. A negative answer also cancels the task, which fires the
            // CANCELLED handler below.
            sequencerTask.messageProperty()
                    .addListener(observable -> {
                        if (!proceedAfterUploadWarning())
                        {
                            synchronized(lock)
                            {
                                sequencerTask.validationAnswered = true;
                                lock.notifyAll();
                                sequencerTask.cancel();
                            }
                        }
                        else
                        {
                            synchronized(lock)
                            {
                                sequencerTask.validationAnswered = true;
                                lock.notifyAll();
                            }
                        }
                    });

            // State handlers run on the FX thread. On success the dialog's Cancel button is
            // disabled before completeUpload resets the buttons and reports completion.
            sequencerTask.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, event -> {
                sampleValidationAlert.getDialogPane()
                        .lookupButton(ButtonType.CANCEL)
                        .setDisable(true);
                completeUpload();
            });
            // Cancellation, whether from the Cancel button or a declined dialog, closes any open
            // validation dialog and resets through cancelUpload.
            sequencerTask.addEventHandler(WorkerStateEvent.WORKER_STATE_CANCELLED, event -> {
                sampleValidationAlert.close();
                cancelUpload();
            });
            // A failure passes the task's exception to failedUpload, which shows its message and
            // then resets as a cancellation does.
            sequencerTask.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, event -> {
                sampleValidationAlert.close();
                failedUpload(sequencerTask.getException());
            });

            
            // call() and so the service's upload run on this thread, off the FX thread.
            sequencerThread = new Thread(sequencerTask);
            sequencerThread.start();
            LOGGER.info("*********upload started ***************");
        }
        catch (Exception e)
        {
            // Setup errors reach failedUpload after initUpload has disabled the buttons, so
            // cancelUpload is what re-enables them.
            failedUpload(e);
        }
    }

    /**
     * Returns the root pane built in the constructor.
     */
    public Parent getView()
    {
        return rootPane;
    }
}
