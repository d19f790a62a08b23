/*
 * Uploads sequencing run folders, selected sample files, FASTQ runs and small marker text files to
 * an S3 bucket, and clears an existing run prefix first where the flow calls for it. Every object
 * key starts with the configured institution and the run folder name or run ID, for example
 * "inst/R1/...". A single S3 client and a TransferManager are built once after Spring injection
 * and are shared by all flows. Each public upload flow calls private helpers in a fixed order and
 * reports progress to a SequencerTask as fractions from 0.05 up to 1.0. Every helper blocks in
 * logUploadStatus until its transfer ends, and turns IO, interrupt and transfer failures into
 * RuntimeExceptions carrying a user-facing message.
 */
package com.dorraro.service;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.ObjectMetadataProvider;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.util.IOUtils;
import com.dorraro.utility.CgwFileUtils;
import com.dorraro.view.SequencerTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Class that contains the functionality to upload runs or individual samples to s3.
 */
@Service
public class S3UploadService implements UploadService {
	
    /**
     * Region name passed to Regions.fromName, which is only used when static access keys are
     * configured.
     */
    @Value("${cgw.run.s3.region}")
    String awsRegion;

    @Value("${cgw.run.s3.bucketName}")
    String awsBucketName;
    
    /**
     * The trailing colon in the placeholder defaults this key and the secret key to an empty
     * string, so the length checks in buildS3Client cannot hit a null value.
     */
    @Value("${cgw.run.s3.accessKey:}")
    String awsAccessKeyId;

    @Value("${cgw.run.s3.secretKey:}")
    String awsSecretAccessKey;

    /**
     * Address of an S3-compatible server; empty means AWS itself.
     */
    @Value("${cgw.run.s3.endpoint:}")
    String awsEndpoint;

    /**
     * First segment of every S3 key written or deleted by this service, for example "inst" in
     * "inst/R1/SampleSheet.csv".
     */
    @Value("${cgw.run.institution}")
    String institution;

    @Value("${cgw.http.proxyHost:}")
    String proxyHost;

    /**
     * Parsed with Integer.parseInt when a proxy is configured, so a non-numeric value makes client
     * construction throw during startup.
     */
    @Value("${cgw.http.proxyPort:}")
    String proxyPort;
    
    @Value("${cgw.http.proxyUser:}")
    String proxyUser;
    
    @Value("${cgw.http.proxyPassword:}")
    String proxyPassword;

    /**
     * Only read in the static-credentials branch of buildS3Client, so acceleration has no effect
     * when instance-profile credentials are used.
     */
    @Value("${cgw.run.s3.accelerate:false}")
    Boolean s3Accelerate;

    /**
     * Relative path, so the marker files are created under the process working directory and not
     * under the run folder.
     */
    private static final String TEMP_FOLDER = "tempFolder";

    /**
     * Assigned once in buildS3Client; initializeTransferMgr and deleteDirectory both depend on it
     * being set first.
     */
    AmazonS3 s3Client;
    /**
     * Wraps s3Client; every upload helper sends its files through this one instance.
     */
    TransferManager transferManager;
    
    @Autowired
    Environment environment;
    
    @Autowired
    RestCallerService restCallerService;

    /**
     * Method that's called after this class gets instantiated in the spring context.
     */
    @PostConstruct
    public void initClient() {
        // The order matters here: initializeTransferMgr builds the TransferManager from s3Client,
        // so the client has to exist before it runs.
        buildS3Client();
        initializeTransferMgr();
    }

    /**
     * Method that builds the AmazonS3 client. This is called once from initClient.
     */
    private void buildS3Client() {
        AmazonS3ClientBuilder amazonS3ClientBuilder = AmazonS3ClientBuilder.standard();
        
        // The proxy username and password come from this call and not from the proxy fields of
        // this class; a null result disables the proxy entirely.
        UsernamePasswordCredentials usernamePasswordCredentials = restCallerService.buildUsernamePasswordCredentials();
        // Set up Proxy using proxy properties if they have been defined
        // Need to make sure that all required proxy properties are present (port, host and user credentials)
        if (!StringUtils.isEmpty(this.proxyPort) && !StringUtils.isEmpty(this.proxyHost) && usernamePasswordCredentials != null) {
            // A proxy is applied only when host, port and credentials are all present; if any of
            // them is missing, the builder keeps its default configuration.
            ClientConfiguration config = new ClientConfiguration();
            config.setProtocol(Protocol.HTTPS);
            config.setProxyHost(this.proxyHost);
            config.setProxyPort(Integer.parseInt(this.proxyPort));
            config.setProxyUsername(usernamePasswordCredentials.getUserName());
            config.setProxyPassword(usernamePasswordCredentials.getPassword());
            amazonS3ClientBuilder = amazonS3ClientBuilder.withClientConfiguration(config);
        }

        // Static keys are used only when both the access key and the secret key are non-empty; if
        // either is blank, the instance-profile branch is taken.
        if (awsAccessKeyId.length() != 0 && awsSecretAccessKey.length() != 0) {
            AWSCredentials awsCredentials = new BasicAWSCredentials(awsAccessKeyId, awsSecretAccessKey);

            // To support S3 transfer acceleration
            if (s3Accelerate) {
                // Accelerate mode routes requests through the S3 accelerate endpoint, so the
                // bucket must have transfer acceleration enabled for these calls to succeed.
                s3Client = amazonS3ClientBuilder
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                        .withRegion(Regions.fromName(awsRegion))
                        .enableAccelerateMode()
                        .build();
                LOGGER.info("S3 Transfer Acceleration enabled");
            }
            else if (awsEndpoint.length() != 0) {
                s3Client = amazonS3ClientBuilder
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(awsEndpoint, awsRegion))
                        .withPathStyleAccessEnabled(true)
                        .withChunkedEncodingDisabled(true)
                        .build();
            }
            else {
                s3Client = amazonS3ClientBuilder
                        .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                        .withRegion(Regions.fromName(awsRegion))
                        .build();
            }
        }
        else {
            // No region is set on this branch, so the SDK builder falls back to its default region
            // resolution; false asks the provider not to refresh credentials asynchronously.
            s3Client = amazonS3ClientBuilder
                    .withCredentials(new InstanceProfileCredentialsProvider(false))
                    .build();
        }
    }

    /**
     * Method that builds the transfer manager for AWS using the S3 client.
     */
    private void initializeTransferMgr() {
        try {
            // Built with the standard TransferManager settings; the manager keeps its own thread
            // pool for the multipart and multi-file transfers started below.
            transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
            LOGGER.info("Initialized AWS transferManager for upload to " + this.institution + " in bucket " +
                    this.awsBucketName);
        }
        catch (RuntimeException e) {
            LOGGER.error("Unable to initialize run transfer manager.", e);
            // The cause is logged on the line above but is not attached to the rethrown exception,
            // which stops bean initialization with a generic message.
            throw new RuntimeException("Unable to initialize run transfer. " +
                    "Please contact administrator.");
        }
    }

    /**
     * Method that checks if a run folder already exists on s3 with the same name. If it does,
     * this method will wipe out the files inside the folder before the user upload new files to the it.
     *
     * @param runFolderName
     */
    @Override
    public void deleteDirectory(String runFolderName) {
        // Public entry point that always uses the shared client; the private overload accepts any
        // client that is passed in.
        deleteDirectory(runFolderName, s3Client);
    }

    /**
     * Method that checks if a run folder already exists on s3 with the same name. If it does,
     * this method will wipe out the files inside the folder before the user upload new files to the it.
     *
     * @param runFolderName
     * @param s3Client
     */
    private void deleteDirectory(String runFolderName, AmazonS3 s3Client) {
        // For institution "inst" and run "R1" this gives "inst/R1"; deleteS3Folder then appends
        // "/" when it lists the objects.
        String s3RunPath = institution + "/" + runFolderName;
        try {
            LOGGER.info("Deleting run folder if it already exists on s3 bucket: " +  s3RunPath);
            // An absent prefix is not an error; the listing is empty, and the final single-key
            // delete of a missing key succeeds in S3.
            deleteS3Folder(s3RunPath, s3Client);
            LOGGER.info("Deleted run folder if it already existed on s3 bucket.");
        }
        catch (RuntimeException e) {
            LOGGER.error("Unable to delete existing run folder inside s3 bucket: " +
                    s3RunPath + ". Please verify your credentials are correct.", e);
            // Any runtime failure while listing or deleting, for example an access-denied
            // AmazonServiceException, is reported as a credentials problem.
            throw new RuntimeException("Unable to delete existing run folder inside s3 bucket: " + s3RunPath +
                    ". Please verify your credentials are correct.");
        }
    }

    /**
     * Method that uploads the sample sheet and project folders to the folder in s3 corresponding to the specified run ID.
     *
     * @param runFolder  - run sample folder
     * @param sampleSheet	- main sample sheet
     * @param runId	- specified run id to upload samples to
     * @param sequencerTask    - task to monitor and update its status with
     * @param sampleFileMap     - files to upload, grouped by base folder
     */
    public void uploadSpecifiedSamplesToSpecifiedRunIDFolder(File runFolder, File sampleSheet, String runId,
    		SequencerTask sequencerTask, Map<String, List<File>> sampleFileMap) {

       // Upload run files under instance folder
       String s3RunPath = institution + "/" + runId;
       // Unlike uploadDirectory and uploadIlluminaFastqRun, this flow never deletes the existing
       // run prefix, so files already on S3 with other names remain in place.
       sequencerTask.setUploadStarted(true);
       
       // check if upload path already exists with files
       // not really a failure yet, but display a warning to the user just in case they want to cancel run.
       // previously uploaded files could be overwritten.
       ObjectListing objectList = s3Client.listObjects(awsBucketName, s3RunPath + "/");
       // Only the first page of the listing is read, which is enough here because the check below
       // only asks whether any object exists.
       List<S3ObjectSummary> fileList = objectList.getObjectSummaries();        

       if (fileList.size() > 0) { 
    	   // This warning is only reported through the task; the upload carries on without waiting
    	   // for the user to confirm.
    	   sequencerTask.updateValidationResults("There is already a run on s3 matching this path: " + s3RunPath +
           			"\n\nAre you sure you want to upload to the same run folder? Previously uploaded sample files " +
           			"will be overwritten if you are uploading files with the same name.");
       }       

       sequencerTask.updateTaskStatus(0.1);

       // The sample sheet is always stored as "<s3RunPath>/SampleSheet.csv", whatever the local
       // file is called.
       uploadSampleSheet(sampleSheet.getAbsolutePath(), s3RunPath);
       sequencerTask.updateTaskStatus(0.6);
       // Forward slashes are used on purpose because this is an S3 key suffix and not a local
       // path, so File.separator does not apply.
       String dataFolderPath = "/Data/Intensities/BaseCalls";

       // upload all samples files under basecalls folder
       try {
           LOGGER.info("Uploading all sample files that completed analysis steps.");
           // Requests AES-256 server-side encryption on every object created by the per-folder
           // file-list uploads below.
           ObjectMetadataProvider omp = new ObjectMetadataProvider() {
               @Override
               public void provideObjectMetadata(File file, ObjectMetadata metadata) {
                   metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
               }
           };
           for ( String baseFolder : sampleFileMap.keySet())  {
        	   // Each map key is a base folder, and every file listed under it gets the key
        	   // "<s3RunPath>/Data/Intensities/BaseCalls/" plus its path relative to that base;
        	   // for example, base "/out" with "/out/S1/a.fastq.gz" gives
        	   // ".../BaseCalls/S1/a.fastq.gz".
        	   MultipleFileUpload upload = transferManager.uploadFileList(awsBucketName, s3RunPath + dataFolderPath, new File(baseFolder), sampleFileMap.get(baseFolder), omp);
        	   // Blocks until this folder's batch finishes, so the base folders are uploaded one
        	   // after another and not in parallel.
        	   logUploadStatus(upload);
           }
       } catch (IOException e){
           LOGGER.error("Unable to upload files and directories under analysis output folder path. " +
                   "Please ensure you have selected the correct output folder, and you have granted read permissions " +
                   "to this directory: " + runFolder.toString(), e);
           // An upload failure reported by logUploadStatus is already a RuntimeException, so it
           // passes through these catches without being rewrapped.
           throw new RuntimeException("Unable to upload files and directories under analysis output folder path. " +
                   "Please ensure you have selected the correct output folder, and you have granted read permissions " +
                   "to this directory: " + runFolder.toString());
       } catch (InterruptedException e) {
           LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
           throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
       }

       // VcfWorkflow.txt and then done.txt are uploaded only after the sample sheet and every
       // sample file have been uploaded, so these markers appear after the run's data.
       sequencerTask.updateTaskStatus(0.85);

       // upload the indicator files for the run
       uploadVCFWorkflowFile(transferManager, runId);
       uploadDoneFile(transferManager, runId);
       sequencerTask.updateTaskStatus(1.0);
    }

    /**
     * Method that uploads the done file to the run folder for a specified instance.
     * @param transferManager
     * @param instanceId
     */
    private void uploadDoneFile(TransferManager transferManager, String instanceId) {
        // Both IOException and InterruptedException are rethrown as RuntimeExceptions; the
        // interrupt flag of the thread is not restored here.
        try {
            LOGGER.info("Putting done.txt file now in " + TEMP_FOLDER + ": " + TEMP_FOLDER);
            // The file is created empty if it is missing, and an existing done.txt from an earlier
            // run is reused unchanged; only its name and content are uploaded.
            File doneFile = createTextFile("done.txt");
            // Passing the temp folder as the base directory makes the key
            // "<institution>/<instanceId>/done.txt", because the key is the file's path relative
            // to that base.
            uploadFileListToBucket(doneFile.getParentFile(), Arrays.asList(doneFile), institution + "/" + instanceId, transferManager);
            LOGGER.info("Done.txt successfully uploaded.");		
        } catch (IOException e) {
            LOGGER.error("Unable to create done.txt file inside " + TEMP_FOLDER, e);
            throw new RuntimeException("Unable to upload done.txt file to s3 bucket. " +
                    "Please make sure you have granted write permissions to " + TEMP_FOLDER + " where temp folder " +
                    "should be created with done.txt. If you have, and it is not working, please contact administrator.");
        } catch (InterruptedException e) {
            LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
            throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
        }		

    }

	/**
	 * Method that uploads the VCF workflow indicator file to the run folder for a specified instance.
	 * @param transferManager
	 * @param instanceId
	 */
	private void uploadVCFWorkflowFile(TransferManager transferManager, String instanceId) {
		try {
			LOGGER.info("Putting VcfWorkflow.txt file now in " + TEMP_FOLDER + ": " + TEMP_FOLDER);
			// Created the same way as done.txt in the shared temp folder, so a second call reuses
			// the file that is already there.
			File vcfWorkflowFile = createTextFile("VcfWorkflow.txt");
			// Gives the key "<institution>/<instanceId>/VcfWorkflow.txt"; this method is only
			// called from the specified-samples flow.
			uploadFileListToBucket(vcfWorkflowFile.getParentFile(), Arrays.asList(vcfWorkflowFile), institution + "/" + instanceId, transferManager);
			LOGGER.info("VcfWorkflow.txt successfully uploaded.");		
		} catch (IOException e) {
			LOGGER.error("Unable to create VcfWorkflow.txt file inside " + TEMP_FOLDER, e);
			throw new RuntimeException("Unable to upload VcfWorkflow.txt file to s3 bucket. " +
					"Please make sure you have granted write permissions to " + TEMP_FOLDER + " where temp folder " +
					"should be created with done.txt. If you have, and it is not working, please contact administrator.");
		} catch (InterruptedException e) {
			LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
			throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
		}     
	}

	/**
	 * Method that uploads a run folder to the bucket provided by the user.
	 *
	 * @param instancePath
	 * @param sequenceFileType
     * @param runType
	 * @param sequencerTask
	 */
	@Override
	public void uploadDirectory(String instancePath, String sequenceFileType, String runType, SequencerTask sequencerTask) {
		// The S3 run folder name comes from the last path element of instancePath, so "/runs/R1"
		// uploads to "<institution>/R1".
		File runFolder = new File(instancePath);

		// Upload run files under instance folder
		String s3RunPath = institution + "/" + runFolder.getName();
		// This step always runs first for both branches: it clears the existing S3 prefix and then
		// uploads the files at the top level of the run folder.
		uploadRunFolderFiles(instancePath, sequencerTask, runFolder, s3RunPath);

		// Only these three exact strings select the BCL branch; any other value, including a
		// different spacing or case, takes the non-BCL path.
		if (sequenceFileType.equals("TSO500 (v1.3.1) or TST170 (v1.0.1) BCL") || sequenceFileType.equals("TSO500 (v2) BCL")
				|| sequenceFileType.equals("TSO500 (v2.2) BCL")) {
			// The BCL branch finishes by uploading runWorkflow.txt instead of done.txt, and it
			// sets the progress to 1.0 itself.
			uploadBclRunFiles(instancePath, sequenceFileType, runType, sequencerTask, runFolder, s3RunPath);

		} else {

			// We don't need to do some steps if it is a Single Case run
			if (!runType.equals("Single Case")) {
				// For a Single Case run, only the top-level run files from uploadRunFolderFiles
				// are sent before done.txt.
				uploadNonBclRunFiles(instancePath, sequencerTask, runFolder, s3RunPath);
			}

			sequencerTask.updateTaskStatus(0.85);
			// done.txt is uploaded only after every other upload in this branch has returned.
			uploadDoneFile(transferManager, runFolder.getName());
			sequencerTask.updateTaskStatus(1.0);
		}
	}

	/**
	 * Upload basecalls folder, and the alignment folder if it exists.
	 *
	 * @param instancePath
	 * @param sequencerTask
	 * @param runFolder
	 * @param s3RunPath
	 */
	private void uploadNonBclRunFiles(String instancePath, SequencerTask sequencerTask, File runFolder, String s3RunPath) {
		// The progress is set to 0.6 again before the alignment step, so the value does not move
		// between the two uploads.
		sequencerTask.updateTaskStatus(0.6);
		// upload basecalls folder
		String baseCallsPath = File.separator + "Data" + File.separator +
				"Intensities" + File.separator + "BaseCalls";
		try {
			LOGGER.info("Uploading files (not directories) under basecalls folder.");
			// uploadFilesToBucket sends only the plain files directly in BaseCalls; subdirectories
			// are not walked, which is why Alignment is handled on its own below.
			File baseCallsFolder = new File(runFolder, baseCallsPath);
			// The S3 suffix is written with forward slashes while the local path uses
			// File.separator, so keys stay the same on Windows.
			uploadFilesToBucket(baseCallsFolder, s3RunPath + "/Data/Intensities/BaseCalls", transferManager);
		} catch (IOException e) {
			LOGGER.error("Unable to upload files under basecalls folder path. " +
					"Please ensure you have selected the correct run folder, and you have granted read permissions " +
					"to this directory: " + instancePath + baseCallsPath, e);
			throw new RuntimeException("Unable to upload files under basecalls folder path. " +
					"Please ensure you have selected the correct run folder, and you have granted read permissions " +
					"to this directory: " + instancePath + baseCallsPath);
		} catch (InterruptedException e) {
			LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
			throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
		}

		// upload alignment folder
		sequencerTask.updateTaskStatus(0.6);
		String alignmentPath = File.separator + "Data" + File.separator +
				"Intensities" + File.separator + "BaseCalls" + File.separator + "Alignment";
		try {
			LOGGER.info("Uploading files under alignment folder.");
			File alignmentFolder = new File(runFolder, alignmentPath);
			// Alignment is optional: if the folder is missing, the step is skipped without an
			// error, while a missing BaseCalls folder is skipped silently by uploadFilesToBucket.
			if (alignmentFolder.exists()) {
				uploadFilesToBucket(alignmentFolder, s3RunPath + "/Data/Intensities/BaseCalls/Alignment", transferManager);
			}
		} catch (IOException e) {
			LOGGER.error("Unable to upload files under alignment folder path. " +
					"Please ensure you have selected the correct run folder, and you have granted read permissions " +
					"to this directory: " + instancePath + alignmentPath, e);
			throw new RuntimeException("Unable to upload files under alignment folder path. " +
					"Please ensure you have selected the correct run folder, and you have granted read permissions " +
					"to this directory: " + instancePath + alignmentPath);
		} catch (InterruptedException e) {
			LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
			throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
		}
	}

	/**
	 * Upload InterOp folder, Data folder and run workflow file.
	 *
	 * @param instancePath
	 * @param sequenceFileType
	 * @param sequencerTask
	 * @param runFolder
	 * @param s3RunPath
	 */
	private void uploadBclRunFiles(String instancePath, String sequenceFileType, String runType, SequencerTask sequencerTask,
			File runFolder, String s3RunPath) {

		// We don't need to do some steps if it is a Single Case run
		if (!runType.equals("Single Case")) {
			// For a Single Case BCL run, the InterOp and Data uploads are skipped, and only
			// runWorkflow.txt is added after the top-level run files.
			sequencerTask.updateTaskStatus(0.35);
			// upload InterOp folder
			String interOpPath = File.separator + "InterOp";
			try {
				LOGGER.info("Uploading files (not directories) under InterOp folder.");
				File interOpFolder = new File(runFolder, interOpPath);
				// Only the plain files directly in InterOp are sent; files whose names start with
				// "Undetermined_" and hidden files are filtered out by uploadFilesToBucket.
				uploadFilesToBucket(interOpFolder, s3RunPath + "/InterOp", transferManager);
			} catch (IOException e) {
				LOGGER.error("Unable to upload files under InterOp folder path. " +
						"Please ensure you have selected the correct run folder, and you have granted read permissions " +
						"to this directory: " + instancePath + interOpPath, e);
				throw new RuntimeException("Unable to upload files under InterOp folder path. " +
						"Please ensure you have selected the correct run folder, and you have granted read permissions " +
						"to this directory: " + instancePath + interOpPath);
			} catch (InterruptedException e) {
				LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
				throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
			}

			sequencerTask.updateTaskStatus(0.6);
			// upload Data folder
			uploadDataFolderFiles(instancePath, runFolder, s3RunPath);
		}

		sequencerTask.updateTaskStatus(0.85);
		// runWorkflow.txt goes last so that it follows every file uploaded for this BCL run.
		uploadBcl2FastqsIndicatorFile(instancePath, sequenceFileType, sequencerTask, runFolder);
	}

	/**
	 * Method that uploads the run workflow indicator file to the run folder for a specified instance.
	 *
	 * @param instancePath
	 * @param sequenceFileType
	 * @param sequencerTask
	 * @param runFolder
	 */
	private void uploadBcl2FastqsIndicatorFile(String instancePath, String sequenceFileType,
						SequencerTask sequencerTask, File runFolder) {

		// create runWorkflow.txt indicator file
		try {
			LOGGER.info("Putting runWorkflow.txt file now in " + TEMP_FOLDER + ": " + TEMP_FOLDER);
			File runWorkflowFile = createTextFile("runWorkflow.txt");
			// FileWriter truncates the file, so each call replaces any content left by an earlier
			// run.
			FileWriter fileWriter = new FileWriter(runWorkflowFile);
			// The property key is the file type with spaces turned into underscores plus
			// "_Folder"; for example, "TSO500 (v2) BCL" becomes "TSO500_(v2)_BCL_Folder".
			fileWriter.write(environment.getProperty(sequenceFileType.replaceAll(" ", "_") + "_Folder"));
			fileWriter.close();
			// Gives the key "<institution>/<runFolderName>/runWorkflow.txt", based on the temp
			// folder being the parent directory.
			uploadFileListToBucket(runWorkflowFile.getParentFile(), Arrays.asList(runWorkflowFile), institution + "/" + runFolder.getName(), transferManager);
			LOGGER.info(runWorkflowFile.getName() + " successfully uploaded.");
			// Progress reaches 1.0 here and not in uploadDirectory, because the BCL branch skips
			// the common ending of that method.
			sequencerTask.updateTaskStatus(1.0);
		} catch (IOException e) {
			LOGGER.error("Unable to create runWorkflow.txt file inside " + instancePath +File.separator + TEMP_FOLDER, e);
			throw new RuntimeException("Unable to trigger bcl to fastq conversion after run upload. " +
					"Please make sure you have granted write permissions to " + instancePath + " where temp folder " +
					"should be created with runWorkflow.txt. If you have, and it is not working, please contact administrator.");
		} catch (InterruptedException e) {
			LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
			throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
		}
	}

	/**
	 * Upload all files and directories under the Data folder, with server-side encryption.
	 *
	 * @param instancePath
	 * @param runFolder
	 * @param s3RunPath
	 */
	private void uploadDataFolderFiles(String instancePath, File runFolder, String s3RunPath) {
		String dataFolderPath = File.separator + "Data";
		try {
			LOGGER.info("Uploading all files and directories under Data folder.");
			File dataFolder = new File(runFolder, dataFolderPath);
			ObjectMetadataProvider omp = new ObjectMetadataProvider() {
				@Override
				public void provideObjectMetadata(File file, ObjectMetadata metadata) {
					metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
				}
			};
			// The true flag makes uploadDirectory include subdirectories, so every nested file
			// keeps its relative path under "<s3RunPath>/Data".
			MultipleFileUpload upload = transferManager.uploadDirectory(awsBucketName, s3RunPath + "/Data", dataFolder, true, omp);
			logUploadStatus(upload);
		} catch (IOException e){
			LOGGER.error("Unable to upload files and directories under Data folder path. " +
					"Please ensure you have selected the correct run folder, and you have granted read permissions " +
					"to this directory: " + instancePath + dataFolderPath, e);
			throw new RuntimeException("Unable to upload files and directories under Data folder path. " +
					"Please ensure you have selected the correct run folder, and you have granted read permissions " +
					"to this directory: " + instancePath + dataFolderPath);
		} catch (InterruptedException e) {
			LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
			throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
		}
	}

	/**
	 * Delete existing run folder and upload run files under(not directories) run folder to run folder in bucket.
	 *
	 * @param instancePath
	 * @param sequencerTask
	 * @param runFolder
	 * @param s3RunPath
	 */
	private void uploadRunFolderFiles(String instancePath, SequencerTask sequencerTask, File runFolder, String s3RunPath) {
		// Marks the upload as started before the S3 delete, so the task records the start even if
		// the delete throws.
		sequencerTask.setUploadStarted(true);
		sequencerTask.updateTaskStatus(0.05);
		// The existing S3 prefix for this run is removed before anything is uploaded, so files
		// from an earlier upload that are not in the local folder do not remain.
		deleteDirectory(runFolder.getName(), s3Client);
		sequencerTask.updateTaskStatus(0.1);
		try {
			LOGGER.info("Uploading files (not directories) under run folder.");
			// Only the plain files at the top level of the run folder go here; the subfolders are
			// handled by the later steps of each flow.
			uploadFilesToBucket(runFolder, s3RunPath, transferManager);
		} catch (IOException e) {
			LOGGER.error("Unable to upload files under run folder path. " +
					"Please ensure you have selected the correct run folder, and you have granted read permissions " +
					"to this directory: " + instancePath, e);
			throw new RuntimeException("Unable to upload files under run folder path. " +
					"Please ensure you have selected the correct run folder, and you have granted read permissions " +
					"to this directory: " + instancePath);
		} catch (InterruptedException e) {
			LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
			throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
		}
	}

	/**
	 * Create a text file with specified file name in the temp folder, if it doesn't exist yet.
	 * This applies to temporary files that are created and uploaded. i.e. done.txt
	 *
	 * @return
	 * @throws IOException
	 */
	private File createTextFile(String fileName) throws IOException {
		// The temp folder is created on demand; an IOException is raised only when it is missing
		// and mkdirs also fails.
		File temp = new File(TEMP_FOLDER);
	
		if (!temp.exists() && !temp.mkdirs()) {
			throw new IOException("Could not create directory " + temp);
		}
	
		File file = new File(temp, fileName);
	
		// An existing file is returned as is and is not emptied; callers that need fresh content,
		// such as runWorkflow.txt, write to it afterwards.
		if(!file.exists()) {
			file.createNewFile();
		}
	
		return file;
	}

    /**
     * Method that uploads a fastq run folder to the bucket provided by the user.
     * @param runFolderPath
     * @param fastqFileMap
     * @param sequencerTask
     * @param mainSampleSheetPath
     */
    public void uploadIlluminaFastqRun(String runFolderPath, Map<String, List<File>> fastqFileMap, SequencerTask sequencerTask, String mainSampleSheetPath) {
        File runFolder = new File(runFolderPath);
        // As in uploadDirectory, the S3 run folder is the last element of runFolderPath, for
        // example "<institution>/R1".
        String s3RunPath = institution + "/" + runFolder.getName();
        sequencerTask.setUploadStarted(true);
        sequencerTask.updateTaskStatus(0.05);
        // The existing run prefix is cleared before any upload, so this flow replaces the whole
        // run on S3.
        deleteDirectory(runFolder.getName(), s3Client);

        sequencerTask.updateTaskStatus(0.1);
        // mainSampleSheetPath is uploaded here as SampleSheet.csv and is then excluded by path
        // from the three listing steps below, so it is not uploaded twice.
        uploadSampleSheet(mainSampleSheetPath, s3RunPath);
        sequencerTask.updateTaskStatus(0.2);
        String baseCallsS3FolderPath = "/Data/Intensities/BaseCalls";
        // The FASTQ files go under Data/Intensities/BaseCalls on S3 whatever their local layout,
        // keeping their paths relative to each base folder in the map.
        uploadIlluminaFastqFiles(runFolderPath, fastqFileMap, s3RunPath, baseCallsS3FolderPath);
        sequencerTask.updateTaskStatus(0.5);
        // Top-level run files are uploaded after the FASTQs and exclude any file ending in
        // fastq.gz or fq.gz.
        uploadIlluminaRunLevelFilesFromFastqRun(runFolder, mainSampleSheetPath, s3RunPath);
        sequencerTask.updateTaskStatus(0.6);
        // Non-FASTQ files from the detected local BaseCalls folder are put under the same S3
        // BaseCalls prefix as the FASTQs.
        uploadNonFastqFilesFromIlluminaBaseCallsFolder(runFolder, mainSampleSheetPath, s3RunPath, baseCallsS3FolderPath);
        sequencerTask.updateTaskStatus(0.7);
        uploadFilesFromIlluminaAlignmentFolder(runFolder, mainSampleSheetPath, s3RunPath, baseCallsS3FolderPath);

        sequencerTask.updateTaskStatus(0.85);
        // done.txt is sent only after every earlier step has returned without throwing.
        uploadDoneFile(transferManager, runFolder.getName());
        sequencerTask.updateTaskStatus(1.0);
    }

    /**
     * Method that uploads fastq files to bucket using the transfer manager.
     * @param runFolderPath
     * @param fastqFileMap
     * @param s3RunPath
     * @param baseCallsS3FolderPath
     */
    private void uploadIlluminaFastqFiles(String runFolderPath, Map<String, List<File>> fastqFileMap, String s3RunPath, String baseCallsS3FolderPath) {
        try {
            LOGGER.info("Uploading fastq files.");
            // Requests AES-256 server-side encryption for each FASTQ object.
            ObjectMetadataProvider omp = new ObjectMetadataProvider() {
                @Override
                public void provideObjectMetadata(File file, ObjectMetadata metadata) {
                    metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
                }
            };
            for ( String baseFolder : fastqFileMap.keySet())  {
                // Each map entry is uploaded as a separate batch and waited on before the next
                // one, so a failure stops the loop and leaves the later base folders untouched.
                MultipleFileUpload upload = transferManager.uploadFileList(awsBucketName, s3RunPath + baseCallsS3FolderPath, new File(baseFolder), fastqFileMap.get(baseFolder), omp);
                logUploadStatus(upload);
            }

        } catch (IOException e) {
            LOGGER.error("Unable to upload fastq files. " +
                    "Please ensure you have selected the correct run folder, and you have granted read permissions " +
                    "to this directory: " + runFolderPath, e);
            throw new RuntimeException("Unable to upload fastq files. " +
                    "Please ensure you have selected the correct run folder, and you have granted read permissions " +
                    "to this directory: " + runFolderPath);
        } catch (InterruptedException e) {
            LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
            throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
        }
    }

    /**
     * Method that uploads the sample sheet to bucket as SampleSheet.csv, read fully into memory first.
     * @param sampleSheetPath
     * @param s3RunPath
     */
    private void uploadSampleSheet(String sampleSheetPath, String s3RunPath) {
        try {
            // upload sample sheet
            LOGGER.info("Uploading sample sheet.");
            // Encryption is set on the single metadata object used for this one stream upload.
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            byte[] bytes;
            try (InputStream sampleSheetInput = new FileInputStream(new File(sampleSheetPath))) {
                // The whole sheet is read into memory so its exact byte count is known before the
                // upload starts.
                bytes = IOUtils.toByteArray(sampleSheetInput);
            }
            // Setting the content length tells the SDK the stream size ahead of time, so it does
            // not need to buffer the stream to find it.
            metadata.setContentLength(bytes.length);
            // The upload reads from the in-memory copy, so the local file is already closed by the
            // try-with-resources before the transfer begins.
            Upload upload = transferManager.upload(awsBucketName, s3RunPath + "/SampleSheet.csv", new ByteArrayInputStream(bytes), metadata);
            logUploadStatus(upload);
        } catch (IOException e){
            LOGGER.error("Unable to upload sample sheet. Please ensure you have granted read permissions " +
                    "for this file path: " + sampleSheetPath, e);
            throw new RuntimeException("Unable to upload sample sheet. Please ensure you have granted read permissions " +
                    "for this file path: " + sampleSheetPath);
        } catch (InterruptedException e) {
            LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
            throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
        }
    }

    /**
     * Method that uploads the non fastq files from baseCalls folder from the fastq run.  This may include csv and json reports.
     * @param runFolder
     * @param mainSampleSheetPath
     * @param s3RunPath
     * @param baseCallsS3FolderPath
     */
    private void uploadNonFastqFilesFromIlluminaBaseCallsFolder(File runFolder, String mainSampleSheetPath, String s3RunPath, String baseCallsS3FolderPath) {
    	// An empty string makes new File(runFolder, baseCallsPath) resolve to the run folder
    	// itself, which is the fallback when the layout is ambiguous or unknown.
    	String baseCallsPath = "";
    	String baseCallsPathDIB = File.separator + "Data" + File.separator +
   			"Intensities" + File.separator + "BaseCalls";
    	String baseCallsPathLFS = File.separator + "Logs_Intermediates" + File.separator +
    			"FastqGeneration";
    	// When both layouts exist, neither is chosen, and the files are read from the run folder
    	// root; the S3 destination is still the BaseCalls prefix.
    	if (new File(runFolder, baseCallsPathLFS).exists() && new File(runFolder, baseCallsPathDIB).exists()) {
    		LOGGER.info("Folder structures Data/Intensities/BaseCalls and Logs_Intermediates/FastqGeneration both detected. " +
    				"Leaving settings for Non-Fastq files detection to base folder");
    	}
    	else if (new File(runFolder, baseCallsPathLFS).exists()) {
    		// Only Logs_Intermediates/FastqGeneration exists, so the local files are read from
    		// there but still land under Data/Intensities/BaseCalls on S3.
    		baseCallsPath = baseCallsPathLFS;
    	}
    	else if (new File(runFolder, baseCallsPathDIB).exists()) {
    		baseCallsPath = baseCallsPathDIB;
    	}
    	else {
    		LOGGER.info("No known files structures detected. " +
    				"Leaving settings for Non-Fastq files detection to base folder");
    	}

        try {
            LOGGER.info("Uploading other files (not directories) under BaseCalls folder.");
            File baseCallsFolder = new File(runFolder, baseCallsPath);
            // Keeps plain files that are neither the main sample sheet, compared by absolute path,
            // nor gzipped FASTQs; subdirectories are not included.
            File[] baseCallsFolderFiles = baseCallsFolder.listFiles(file ->
                    file.isFile()
                            && !file.getAbsolutePath().equals(mainSampleSheetPath)
                            && !CgwFileUtils.fileEndsWith(file.getAbsolutePath(), "fastq.gz", "fq.gz"));
            // listFiles returns null when the path is not a readable directory; an empty array
            // then gives an empty file list to upload.
            baseCallsFolderFiles = baseCallsFolderFiles != null ? baseCallsFolderFiles : new File[0];
            ObjectMetadataProvider omp = new ObjectMetadataProvider() {
                @Override
                public void provideObjectMetadata(File file, ObjectMetadata metadata) {
                    metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
                }
            };
            // Keys are built relative to baseCallsFolder, so a local file
            // "FastqGeneration/report.csv" becomes
            // "<s3RunPath>/Data/Intensities/BaseCalls/report.csv".
            MultipleFileUpload upload = transferManager.uploadFileList(awsBucketName,
                    s3RunPath + baseCallsS3FolderPath, baseCallsFolder,
                    Arrays.asList(baseCallsFolderFiles), omp);
            logUploadStatus(upload);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised by the upload call is reported to the user as a
            // missing directory, using the detected local path.
            LOGGER.error("Unable to find required files. Please ensure the following directory exists: " +
            		runFolder.getAbsolutePath() + baseCallsPath, e);
            throw new RuntimeException("Unable to find required files. Please ensure the following directory exists: " +
            		runFolder.getAbsolutePath() + baseCallsPath);
        }
        catch (IOException e) {
            LOGGER.error("Unable to upload other files under BaseCalls folder path. " +
                    "Please ensure you have selected the correct run folder, and you have granted read permissions " +
                    "to this directory: " + runFolder.getAbsolutePath() + baseCallsPath, e);
            throw new RuntimeException("Unable to upload other files under BaseCalls folder path. " +
                    "Please ensure you have selected the correct run folder, and you have granted read permissions " +
                    "to this directory: " + runFolder.getAbsolutePath() + baseCallsPath);
        } catch (InterruptedException e) {
            LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
            throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
        }
    }

    /**
     * Method that uploads the non-fastq run files found at the run level.
     * @param runFolder
     * @param mainSampleSheetPath
     * @param s3RunPath
     */
    private void uploadIlluminaRunLevelFilesFromFastqRun(File runFolder, String mainSampleSheetPath, String s3RunPath) {
        try {
            LOGGER.info("Uploading other files (not directories) under run folder.");
            // Same filter as the BaseCalls step: top-level plain files only, without the main
            // sample sheet or any .fastq.gz or .fq.gz file.
            File[] runFolderFiles = runFolder.listFiles(file ->
                    file.isFile()
                            && !file.getAbsolutePath().equals(mainSampleSheetPath)
                            && !CgwFileUtils.fileEndsWith(file.getAbsolutePath(), "fastq.gz", "fq.gz"));
            // A null listing, for example when the folder cannot be read, becomes an empty list
            // instead of a NullPointerException in Arrays.asList.
            runFolderFiles = runFolderFiles != null ? runFolderFiles : new File[0];
            ObjectMetadataProvider omp = new ObjectMetadataProvider() {
                @Override
                public void provideObjectMetadata(File file, ObjectMetadata metadata) {
                    metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
                }
            };
            // The run folder is the base directory, so each file lands directly under
            // "<s3RunPath>/" by its name.
            MultipleFileUpload upload = transferManager.uploadFileList(awsBucketName, s3RunPath, runFolder, Arrays.asList(runFolderFiles), omp);
            logUploadStatus(upload);
        } catch (IOException e) {
            LOGGER.error("Unable to upload other files under run folder path. " +
                    "Please ensure you have selected the correct run folder, and you have granted read permissions " +
                    "to this directory: " + runFolder.getAbsolutePath(), e);
            throw new RuntimeException("Unable to upload other files under run folder path. " +
                    "Please ensure you have selected the correct run folder, and you have granted read permissions " +
                    "to this directory: " + runFolder.getAbsolutePath());
        } catch (InterruptedException e) {
            LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
            throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
        }
    }

    /**
     * Method that uploads the non-fastq run files found in the alignment folder, if that folder exists.
     * @param runFolder
     * @param mainSampleSheetPath
     * @param s3RunPath
     * @param baseCallsS3FolderPath
     */
    private void uploadFilesFromIlluminaAlignmentFolder(File runFolder, String mainSampleSheetPath, String s3RunPath, String baseCallsS3FolderPath) {
        // upload alignment folder
        String alignmentPath = File.separator + "Data" + File.separator +
                "Intensities" + File.separator + "BaseCalls" + File.separator + "Alignment";
        // The local Alignment path always uses the Data/Intensities/BaseCalls layout, even when
        // the BaseCalls step detected FastqGeneration.
        try {
            LOGGER.info("Uploading other files under Alignment folder.");
            File alignmentFolder = new File(runFolder, alignmentPath);
            // A missing Alignment folder skips this step entirely, without an upload or an error.
            if (alignmentFolder.exists()) {
                File[] alignmentFolderFiles = alignmentFolder.listFiles(file ->
                        file.isFile()
                        && !file.getAbsolutePath().equals(mainSampleSheetPath)
                        && !CgwFileUtils.fileEndsWith(file.getAbsolutePath(), "fastq.gz", "fq.gz"));
                alignmentFolderFiles = alignmentFolderFiles != null ? alignmentFolderFiles : new File[0];
                ObjectMetadataProvider omp = new ObjectMetadataProvider() {
                    @Override
                    public void provideObjectMetadata(File file, ObjectMetadata metadata) {
                        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
                    }
                };
                // Files land under "<s3RunPath>/Data/Intensities/BaseCalls/Alignment/" because
                // baseCallsS3FolderPath is the same suffix passed to the other FASTQ-run steps.
                MultipleFileUpload upload = transferManager.uploadFileList(awsBucketName,
                        s3RunPath + baseCallsS3FolderPath + "/Alignment", alignmentFolder,
                        Arrays.asList(alignmentFolderFiles), omp);
                logUploadStatus(upload);
            }
        } catch (IOException e) {
            LOGGER.error("Unable to upload other files under Alignment folder path. " +
                    "Please ensure you have selected the correct run folder, and you have granted read permissions " +
                    "to this directory: " + runFolder.getAbsolutePath() + alignmentPath, e);
            throw new RuntimeException("Unable to upload other files under Alignment folder path. " +
                    "Please ensure you have selected the correct run folder, and you have granted read permissions " +
                    "to this directory: " + runFolder.getAbsolutePath() + alignmentPath);
        } catch (InterruptedException e) {
            LOGGER.error("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.", e);
            throw new RuntimeException("Upload has been interrupted. Please re-upload if you wish to re-initiate your transfer.");
        }
    }

    /**
     * Method that uploads the visible files (not directories) directly under the parent directory to the bucket and path
     * using the specified transfer manager, skipping files whose names start with "Undetermined_".
     * @param parentDirectory
     * @param keyPrefix
     * @param transferManager
     * @throws InterruptedException
     * @throws IOException
     */
    private void uploadFilesToBucket(File parentDirectory, String keyPrefix, TransferManager transferManager) throws InterruptedException, IOException {
        // A null listing, because the path is missing or not a directory, means nothing is
        // uploaded and no exception is raised.
        if (parentDirectory.listFiles() !=null) {
            // The filter keeps visible plain files and drops any name starting with
            // "undetermined_" in any case; for example, "UNDETERMINED_S0_R1.fastq.gz" is skipped.
            List<File> filesToUpload = Arrays.asList(parentDirectory.listFiles(file ->
                    file.isFile()
                            && !file.isHidden()
                            && !file.getName().toLowerCase().startsWith("Undetermined_".toLowerCase())));
            uploadFileListToBucket(parentDirectory, filesToUpload, keyPrefix, transferManager);
        }
    }

    /**
     * Method that will upload the list of provided files with at the specified keyPrefix (bucket path) and upload to the bucket.
     * This also sets server-side encryption on the uploaded files.
     * Note that the parent directory is passed in so that the individual keys can be retrieved by creating Relative URIs between the parent
     * and child files.
     * @param parentDirectory
     * @param filesToUpload
     * @param keyPrefix
     * @param transferManager
     * @throws InterruptedException
     * @throws IOException
     */
    private void uploadFileListToBucket(File parentDirectory, List<File> filesToUpload, String keyPrefix, TransferManager transferManager) throws InterruptedException, IOException {
    	// encrypt file content at rest in s3
        ObjectMetadataProvider omp = new ObjectMetadataProvider() {
            @Override
            public void provideObjectMetadata(File file, ObjectMetadata metadata) {
                metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            }
        };
        // Each key is keyPrefix plus the file's path relative to parentDirectory, so every file in
        // filesToUpload has to sit under that directory.
        MultipleFileUpload upload = transferManager.uploadFileList(awsBucketName, keyPrefix, parentDirectory, filesToUpload, omp);
        // Blocks until the whole batch ends and throws if any part of it failed.
        logUploadStatus(upload);
    }

    /**
     *  Method that logs the status of an s3 upload until it finishes, and fails if the upload failed.
     *
     * @param upload
     * @throws InterruptedException
     * @throws IOException
     */
    public void logUploadStatus(Transfer upload) throws InterruptedException, IOException {
        // poll every 5 seconds while the transfer is waiting or in progress
        while (Transfer.TransferState.Waiting.name().equals(upload.getState().name()) ||
                Transfer.TransferState.InProgress.name().equals(upload.getState().name())) {

            // The state is checked again after each 5-second sleep, so a short transfer can finish
            // before anything is logged and one status block is written per poll.
            LOGGER.info("Transfer upload:  " + upload.getDescription());
            LOGGER.info("  - State: " + upload.getState());
            LOGGER.info("  - Progress: " + upload.getProgress().getBytesTransferred());
            LOGGER.info("  - Percent transferred: " + upload.getProgress().getPercentTransferred());

            TimeUnit.SECONDS.sleep(5);
        }
        // waitForException blocks until the transfer is done and returns the failure, or null when
        // the upload succeeded.
        AmazonClientException ace = upload.waitForException();
        if (ace !=null) {
            LOGGER.info("  - Exception transfer state: " + upload.getState());
            LOGGER.error("error occurred while uploading", ace);

            // A failed transfer is raised as a RuntimeException with the SDK exception as its
            // cause, so the callers' IOException and InterruptedException catches do not handle
            // it.
            throw new RuntimeException("Error occurred while uploading data. The run transfer has been interrupted. " +
                    "Please try again or contact administrator.", ace);
        }


    }

    /**
     * Method that removes the run folders if specified on a bucket.
     * @param folderName
     * @param client
     */
    public void deleteS3Folder(String folderName, AmazonS3 client) {
        // The trailing slash limits the match to that folder; for "inst/R1" it lists "inst/R1/..."
        // but not "inst/R10/...".
        ObjectListing objectList = client.listObjects(awsBucketName, folderName + "/");
        deleteS3Objects(client, objectList);

        // S3 listings are paged, so the next batches are fetched and deleted until the listing is
        // no longer truncated.
        while (objectList.isTruncated()) {
            objectList = client.listNextBatchOfObjects(objectList);
            deleteS3Objects(client, objectList);
        }
        // Also removes a key equal to the folder name without a slash, if there is one; deleting a
        // missing key does not fail in S3.
        client.deleteObject(awsBucketName, folderName);
    }

    /**
     * Method that deletes the objects (different than folder) on an s3 bucket.
     * @param client
     * @param objectList
     */
    public void deleteS3Objects(AmazonS3 client, ObjectListing objectList) {
        List<S3ObjectSummary> fileList = objectList.getObjectSummaries();
        for (S3ObjectSummary file : fileList) {
            // Objects are deleted one request at a time, in the order the listing returns them.
            client.deleteObject(awsBucketName, file.getKey());
        }

    }

}
