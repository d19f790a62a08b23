/*
 * Validates sequencer run folders of several kinds and uploads them, or a prepared subset of their
 * files, through an upload service chosen from a configured destination. uploadRunFolder times the
 * whole job and hands off to validateInputAndUpload, which switches on the run type and, for
 * Illumina runs, on the sequence file type. Each branch parses a sample sheet or analysis output
 * files (dsdm.json, Summary.tsv, biomarker reports, CSV or Excel sheets) into status and feature
 * maps, turns passing samples into a map from directory path to the files in it, and passes that
 * map to the uploader. IonTorrent and CMA runs are first rebuilt in a relative temp folder with a
 * generated SampleSheet.csv. CMA runs then check accession numbers against a REST API and post
 * sequencer runs and informatics jobs per case.
 */
package com.dorraro.service;

import com.dorraro.dto.CaseDto;
import com.dorraro.dto.InformaticsJobInputDto;
import com.dorraro.dto.InformaticsJobReqDto;
import com.dorraro.dto.SequencerRunDto;
import com.dorraro.dto.SequencerRunInfoDto;
import com.dorraro.dto.SpecimenDto;
import com.dorraro.utility.CgwFileUtils;
import com.dorraro.utility.Constants;
import com.dorraro.view.SequencerTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Spring creates one instance of this bean and shares it across callers, so every upload uses the
 * same relative temp folder path on disk.
 */
@Service
public class SequncerService {

  /**
   * Relative path, so it resolves against the process working directory; IonTorrent and CMA
   * staging build their run folders under it, and the IonTorrent and Illumina branches delete it
   * after uploading.
   */
  private String tempFolder = "tempFolder";

  @Value("${cgw.run.institution}")
  String institution;

  @Value("${cgw.run.destination}")
  String destination;

  /**
   * Number of lanes that CMA rows cycle through before the next barcode is used; it must be
   * positive, because validateCMASampleSheet divides by it and takes the remainder.
   */
  @Value("${cgw.run.maxLaneNumber}")
  Integer maxLaneNumber;

  /**
   * Comma-separated barcode list for CMA runs, indexed by (row - 2) / maxLaneNumber; it needs at
   * least ceil(dataRows / maxLaneNumber) entries, so 10 rows with 4 lanes need 3 barcodes.
   */
  @Value("${cgw.run.barcodes}")
  String barcodes;

  /**
   * The trailing colon in the placeholder makes the default an empty string, so
   * initializeProxyAuthenticator can test the length without a null check.
   */
  @Value("${cgw.http.proxyUser:}")
  String proxyUser;

  @Value("${cgw.http.proxyPassword:}")
  String proxyPassword;

  @Autowired
  MailService mailService;

  @Autowired
  UploadServiceFactory uploadServiceFactory;

  @Autowired
  RestCallerService restCallerService;

  @Autowired
  private RestTemplate restTemplate;

  private static final Logger LOGGER = Logger.getLogger(SequncerService.class);


  /**
   * Entry point for one upload: it fills in a default file type, logs which folder kind is being
   * used, delegates all validation and uploading to validateInputAndUpload, and reports elapsed
   * seconds from the StopWatch; any exception from the delegate skips the completion logs and
   * propagates to the caller.
   */
  public void uploadRunFolder(String runType, String sequenceFileType, String sampleSheetPath,
      String runId, String runFolderPath, String username, String password,
      SequencerTask sequencerTask) {
    initializeProxyAuthenticator();
    StopWatch watch = new StopWatch();
    watch.start();
    LOGGER.info("Run Type is " + runType);
    // A null file type is treated as "fastq", which later selects the Illumina fastq branch when
    // the run type is Illumina.
    if (sequenceFileType == null) {
      sequenceFileType = "fastq";
    }
    LOGGER.info("Sequence File Type is " + sequenceFileType);
    // For these two VCF types the selected folder holds analysis output rather than a raw run, so
    // only the log wording differs here.
    if (sequenceFileType.equals("tst170_v1.0.1_vcf") || sequenceFileType.equals("tso500_v1.3.1_vcf")) {
      LOGGER.info("Analysis output folder path " + runFolderPath);
    } else {
      LOGGER.info("Run folder path " + runFolderPath);
    }
    validateInputAndUpload(runType, sequenceFileType, sampleSheetPath, runId, runFolderPath, username, password, sequencerTask);
    LOGGER.info("Upload completed.");
    watch.stop();
    LOGGER.info("Time taken (Seconds): " + watch.getTotalTimeSeconds());
    LOGGER.info("*********upload completed***************");
  }

  /**
   * Runs only when both proxy credentials are non-empty; it installs a JVM-wide default
   * Authenticator and sets the http.proxyUser and http.proxyPassword system properties, so it
   * changes state for every HTTP client in the process, not just this service.
   */
  private void initializeProxyAuthenticator() {
    if (proxyUser.length() != 0 && proxyPassword.length() != 0) {
      // Authenticate Proxy user
      Authenticator.setDefault(new Authenticator() {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
        }
      });

      // Set proxy user name and password
      System.setProperty("http.proxyUser", proxyUser);
      System.setProperty("http.proxyPassword", proxyPassword);
    }
  }

  /**
   * Central dispatcher: it rejects unselected folders, obtains the upload service for the
   * configured destination, then branches on runType and, for Illumina, on sequenceFileType. The
   * Illumina branches other than the two BCL types cast the uploader to S3UploadService, so they
   * need the factory to return that type for the destination. Any unknown runType or
   * sequenceFileType ends in a RuntimeException.
   */
  private void validateInputAndUpload(String runType, String sequenceFileType,
      String sampleSheetPath, String runId, String runFolderPath, String username, String password,
      SequencerTask sequencerTask) {
    // The folder path must be non-empty and not the literal "Run Folder"; null is checked first so
    // the later equals calls never see null.
    if (runFolderPath == null || "".equals(runFolderPath) || "Run Folder".equals(runFolderPath)) {
      throw new RuntimeException("Please select run folder.");
    }

    // Second placeholder check, for the literal "Output Folder" that the analysis-output folder
    // types are compared against.
    if (runFolderPath == null || "".equals(runFolderPath) || "Output Folder".equals(runFolderPath)) {
      throw new RuntimeException("Please select analysis output folder.");
    }

    try {
      // Resolved before the switch, so an unknown destination fails even before the run type is
      // examined.
      UploadService uploadService = uploadServiceFactory.getUploadService(destination);

      File tempRunFolder;
      switch (runType) {
        // A single case needs no preparation; the selected folder is uploaded as it stands.
        case "Single Case":
          uploadService.uploadDirectory(runFolderPath, sequenceFileType, runType, sequencerTask);
          break;
        // IonTorrent output is first rebuilt into a temp copy with an Illumina-style layout and
        // SampleSheet.csv, and that copy is uploaded instead of the original.
        case "IonTorrent":
          tempRunFolder = prepareIonTorrentData(runFolderPath);
          LOGGER.info("Starting s3 upload");
          uploadService.uploadDirectory(tempRunFolder.getAbsolutePath(), sequenceFileType, runType, sequencerTask);
          LOGGER.info("deleting temp folder.");
          // The temp copy is removed only after a successful upload; an exception in the upload
          // skips this line and leaves the copy for the next run, which deletes it before
          // restaging.
          FileSystemUtils.deleteRecursively(tempRunFolder);
          LOGGER.info("temp folder deleted.");
          break;
        // Illumina runs branch again on the file type; every branch that completes normally
        // reaches the deletion of the temp folder after the inner switch.
        case "Illumina":
          File tempDirectory = new File(tempFolder);
          File runFolder = new File(runFolderPath);
          switch (sequenceFileType) {
            case "fastq":
              // For fastq runs the sample sheet is picked from possibly several candidates, then
              // each sample's fastq files are found and grouped by parent folder before the
              // uploader receives the map and the chosen sheet path.
              String mainSampleSheetPath = getMainSampleSheetPath(runFolderPath);
              Map<String, List<File>> fastqFileMap = new HashMap<>();
              validateSampleSheetAndStoreMatchingFastqs(mainSampleSheetPath, runFolder, fastqFileMap);
              ((S3UploadService) uploadService).uploadIlluminaFastqRun(runFolderPath, fastqFileMap, sequencerTask, mainSampleSheetPath);
              break;
            // BCL runs must have SampleSheet.csv directly in the run folder; only the sheet is
            // validated and the whole folder is uploaded.
            case "TSO500 (v1.3.1) or TST170 (v1.0.1) BCL":
              String sampleSheetPathForBCL =
                  runFolder.getAbsolutePath().concat(File.separator).concat("SampleSheet.csv");
              validateSampleSheetForBCLRun(sampleSheetPathForBCL);
              uploadService
                  .uploadDirectory(runFolder.getAbsolutePath(), sequenceFileType, runType, sequencerTask);
              break;
            // Both v2 BCL types share one validator, which is given the file type because only
            // v2.2 also restricts the instrument type.
            case "TSO500 (v2) BCL":
            case "TSO500 (v2.2) BCL":
              String sampleSheetPathForBCLV2 =
                  runFolder.getAbsolutePath().concat(File.separator).concat("SampleSheet.csv");
              validateSampleSheetForBCLTSO500V2Run(sampleSheetPathForBCLV2, sequenceFileType);
              uploadService
                  .uploadDirectory(runFolder.getAbsolutePath(), sequenceFileType, runType, sequencerTask);
              break;
            // VCF-only workflows need a run ID, since the uploader places the selected samples
            // under that ID.
            case "tso500_v1.3.1_vcf":
              validateRunId(runId);
              // The literal "Sample Sheet" means no sheet was picked, so the upload stops here
              // before any file is read.
              if ("Sample Sheet".equals(sampleSheetPath)) {
                throw new RuntimeException("Please select sample sheet.");
              }
              // Results holds dsdm.json and per-sample reports; Logs_Intermediates holds the
              // per-sample VCF and JSON outputs that are gathered alongside them.
              File resultsDir = CgwFileUtils.getSubDirectoryWithPrefix(runFolder, "Results");
              File logsIntermediatesDir = CgwFileUtils.getSubDirectoryWithPrefix(runFolder, "Logs_Intermediates");
              Map<String, Boolean> sampleAnalysisStatusMap = new HashMap<>();
              Map<String, Map<String, String>> sampleFeaturesMap = new HashMap<>();
              // Validation fills both maps in place: the feature map from the sheet, then the
              // pass/fail map from dsdm.json; only samples marked true are turned into upload
              // entries on the next line.
              validateInputForTSO500VcfWorkflowV131(resultsDir, sampleAnalysisStatusMap, sampleFeaturesMap, sampleSheetPath, sequencerTask);
              Map<String, List<File>> sampleFileMap = retrieveTSO500ValidatedSampleFilesV131(sampleAnalysisStatusMap, resultsDir, logsIntermediatesDir);
              ((S3UploadService) uploadService).uploadSpecifiedSamplesToSpecifiedRunIDFolder(runFolder, new File(sampleSheetPath), runId, sequencerTask, sampleFileMap);
              break;
            // Same flow as v1.3.1, but without the biomarker report cross-check, and files are
            // located using each sample's Pair_ID and Sample_Type.
            case "tso500_v2_vcf":
              validateRunId(runId);
              if ("Sample Sheet".equals(sampleSheetPath)) {
                throw new RuntimeException("Please select sample sheet.");
              }
              File resultsDirV2 = CgwFileUtils.getSubDirectoryWithPrefix(runFolder, "Results");
              File logsIntermediatesDirV2 = CgwFileUtils.getSubDirectoryWithPrefix(runFolder, "Logs_Intermediates");
              Map<String, Boolean> sampleAnalysisStatusMapV2 = new HashMap<>();
              Map<String, Map<String, String>> sampleFeaturesMapV2 = new HashMap<>();
              validateInputForTSO500VcfWorkflowV2(resultsDirV2, sampleAnalysisStatusMapV2, sampleFeaturesMapV2, sampleSheetPath, sequencerTask);
              Map<String, List<File>> sampleFileMapV2 = retrieveTSO500ValidatedSampleFilesV2(sampleAnalysisStatusMapV2, sampleFeaturesMapV2, resultsDirV2, logsIntermediatesDirV2);
              ((S3UploadService) uploadService).uploadSpecifiedSamplesToSpecifiedRunIDFolder(runFolder, new File(sampleSheetPath), runId, sequencerTask, sampleFileMapV2);
              break;
            // The HT workflow reads the sheet with its own parser, which also rejects duplicate
            // sample IDs and duplicate barcodes within a lane.
            case "TSO500 HT VCF only workflow":
              validateRunId(runId);
              if ("Sample Sheet".equals(sampleSheetPath)) {
                throw new RuntimeException("Please select sample sheet.");
              }
              File resultsDirHT = CgwFileUtils.getSubDirectoryWithPrefix(runFolder, "Results");
              File logsIntermediatesDirHT = CgwFileUtils.getSubDirectoryWithPrefix(runFolder, "Logs_Intermediates");
              Map<String, Boolean> sampleAnalysisStatusMapHT = new HashMap<>();
              Map<String, Map<String, String>> sampleFeaturesMapHT = new HashMap<>();
              validateInputForTSO500htWorkflow(resultsDirHT, sampleAnalysisStatusMapHT, sampleFeaturesMapHT, sampleSheetPath, sequencerTask);
              Map<String, List<File>> sampleFileMapHT = retrieveTSO500htDNAValidatedSampleFiles(sampleAnalysisStatusMapHT, sampleFeaturesMapHT, resultsDirHT, logsIntermediatesDirHT);
              ((S3UploadService) uploadService).uploadSpecifiedSamplesToSpecifiedRunIDFolder(runFolder, new File(sampleSheetPath), runId, sequencerTask, sampleFileMapHT);
              break;
            // ctDNA samples are read with barcode checks and must have a Sample_Type of DNA when
            // they pass.
            case "TSO500 ctDNA VCF Workflow":
              validateRunId(runId);
              if ("Sample Sheet".equals(sampleSheetPath)) {
                throw new RuntimeException("Please select sample sheet.");
              }
              File resultsDirctDNA = CgwFileUtils.getSubDirectoryWithPrefix(runFolder, "Results");
              File logsIntermediatesDirctDNA = CgwFileUtils.getSubDirectoryWithPrefix(runFolder, "Logs_Intermediates");
              Map<String, Boolean> sampleAnalysisStatusMapctDNA = new HashMap<>();
              Map<String, Map<String, String>> sampleFeaturesMapctDNA = new HashMap<>();
              validateInputForTSO500ctDNAWorkflow(resultsDirctDNA, sampleAnalysisStatusMapctDNA, sampleFeaturesMapctDNA, sampleSheetPath, sequencerTask);
              Map<String, List<File>> sampleFileMapctDNA = retrieveTSO500ctDNAValidatedSampleFiles(sampleAnalysisStatusMapctDNA, sampleFeaturesMapctDNA, resultsDirctDNA, logsIntermediatesDirctDNA);
              ((S3UploadService) uploadService).uploadSpecifiedSamplesToSpecifiedRunIDFolder(runFolder, new File(sampleSheetPath), runId, sequencerTask, sampleFileMapctDNA);
              break;
            // TST170 takes its sample sheet from the run folder itself, so no separate sheet
            // selection is checked.
            case "tst170_v1.0.1_vcf":
              validateRunId(runId);
              Map<String, List<File>> tst170SampleFileMap = validateInputAndRetrieveSampleFilesForTST170V101(runFolder, sequencerTask);
              ((S3UploadService) uploadService).uploadSpecifiedSamplesToSpecifiedRunIDFolder(runFolder, new File(runFolder, "SampleSheet.csv"),
                  runId, sequencerTask, tst170SampleFileMap);
              break;
            default:
              throw new RuntimeException("Unknown sequenceFileType, please provide correct one.");
          }
          // Deletes the relative temp folder even though most Illumina branches never write to it.
          FileSystemUtils.deleteRecursively(tempDirectory);
          LOGGER.info("temp folder deleted.");
          break;
        // Both CMA variants need API credentials, because accession numbers are looked up and
        // sequencer runs are created through the REST API.
        case "Affymetrix CMA":
        case "Agilent CMA":
          if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            throw new RuntimeException("Please provide the username and password.");
          }
          // Returns a staged copy under the temp folder containing the sample files, empty fastq
          // placeholders and a generated SampleSheet.csv.
          File cmaTempRunFolder = validateCMASampleSheet(runFolderPath, username, password, runType);
          uploadService
              .uploadDirectory(cmaTempRunFolder.getAbsolutePath(), sequenceFileType, runType, sequencerTask);
          String sampleSheetPathForCma =
              cmaTempRunFolder.getAbsolutePath().concat(File.separator).concat("SampleSheet.csv");
          // The API calls happen only after the upload returns, and they read back the
          // SampleSheet.csv that staging wrote.
          createSequencerRunForCMA(sampleSheetPathForCma, username, password);
          break;
        default:
          throw new RuntimeException("Unknown sequencer Type, please provide correct one.");
      }
    } catch (Exception e) {
      mailService.sendFailureEmail(runType + " upload failed for " + runFolderPath, e);
      throw e;
    }
  }

  /**
   * Accepts 1 to 45 characters drawn only from letters, digits, underscore and hyphen; a null
   * runId throws a NullPointerException from length().
   */
  private void validateRunId(String runId) {
    if (runId.length() == 0) {
      throw new RuntimeException("The run ID is missing. Please include it.");
    } else if (runId.length() > Constants.RUN_ID_CHAR_LIMIT) {
      throw new RuntimeException(
          "The run ID can be a maximum of 45 characters long. Please shorten it.");
    }
    // Any character outside \w (ASCII letters, digits, underscore) and '-' is found by find(), so
    // "Run_01-A" passes while "Run 01" or "Run.01" fails.
    Pattern regex = Pattern.compile("[^\\w-]");
    Matcher matcher = regex.matcher(runId);
    if (matcher.find()) {
      throw new RuntimeException(
          "The run ID can only contain alphanumeric characters, hyphens, and underscores. Please remove invalid characters.");
    }
  }

  /**
   * Rebuilds an IonTorrent run in tempFolder/<run folder name>: it creates an empty IonTorrent
   * marker file, copies barcodeList.txt, writes a SampleSheet.csv with a [Data] block, and copies
   * each sample's files into Data/Intensities/BaseCalls. Samples whose barcode line has too few
   * fields, or that have no matching files, are skipped rather than failing the run.
   */
  private File prepareIonTorrentData(String runFolderPath) {
    File runFolder = new File(runFolderPath);
    File temp = new File(tempFolder);
    try {
      // mkdirs is attempted only when the folder is absent; a false result is turned into an
      // IOException so the catch below gives one message about write permission.
      if (!temp.exists() && !temp.mkdirs()) {
        throw new IOException("Could not create directory " + temp);
      }
    } catch (IOException e) {
      LOGGER.error("Unable to create temp directory inside same directory as runuploader", e);
      throw new RuntimeException(
          "Unable to create temp directory inside same directory as runuploader. Please make sure the directory in which you have placed the runuploader has write permissions enabled.");
    }
    File tempRunFolder = new File(temp, runFolder.getName());
    try {
      // A leftover copy from an earlier run is deleted first, so files from a previous attempt
      // never mix into this upload.
      if (tempRunFolder.exists()) {
        FileUtils.deleteDirectory(tempRunFolder);
        LOGGER.info("Run folder " + tempRunFolder.getAbsolutePath() + " deleted.");
      }
      tempRunFolder.mkdir();
      LOGGER.info("Temporary Run folder created " + tempRunFolder.getAbsolutePath());
      // The empty IonTorrent file is created inside the staged copy, so the uploaded folder
      // carries it alongside the generated sheet and data.
      File ionTorrent = new File(tempRunFolder, "IonTorrent");
      LOGGER.info("Adding IonTorrent file");
      ionTorrent.createNewFile();
    } catch (IOException e) {
      LOGGER.error("Error while creating ionTorrent file.", e);
      throw new RuntimeException(
          "Error while writting file to temporary directory, please contact administrator");
    }
    LOGGER.info("Copying barcodeList.txt");
    // barcodeList.txt is required; without it there is no way to learn sample prefixes or indexes.
    File barcodeListFile = new File(runFolder, "barcodeList.txt");
    if (!barcodeListFile.exists()) {
      throw new RuntimeException("barcodeList.txt file not found inside the run folder.");
    }

    // The writer is opened before the barcode list is copied and read, and try-with-resources
    // closes it whether or not the loop fails.
    try (BufferedWriter writer = Files
        .newBufferedWriter(Paths.get(tempRunFolder + File.separator + "SampleSheet.csv"))) {
      FileUtils.copyFile(barcodeListFile, new File(tempRunFolder, barcodeListFile.getName()));
      LOGGER.info("Starting to create samplesheet file now.");
      writer.write("[Data]\n");
      writer.write(
          "Sample_ID,Sample_Name,Sample_Plate,Sample_Well,I7_Index_ID,index,I5_Index_ID,Manifest,GenomeFolder,Sample_Project,Description\n");
      LOGGER.info("samplesheet file generated.");
      List<String> barcodeLines = Files.readAllLines(Paths.get(barcodeListFile.getAbsolutePath()));
      for (String barcodeLine : barcodeLines) {
        // A line such as "a,b,c" has 3 fields and is skipped; the second field is the sample
        // prefix and the third is the index written into the sheet.
        List<String> splittedLine = Arrays.asList(barcodeLine.split(","));
        LOGGER.info("Processing line " + splittedLine);
        if (splittedLine.size() <= 3) {
          LOGGER.info("Not enough values, proceeding to next line.");
        } else {
          // The prefix is matched against file names under plugin_out, so a sample is written to
          // the sheet only when at least one file for it exists.
          String prefix = splittedLine.get(1);
          File pluginOutFolder = new File(runFolder, "plugin_out");
          List<String> ionTorrentFiles = getIonTorrentFilesPath(prefix, pluginOutFolder);
          if (!ionTorrentFiles.isEmpty()) {
            // The first found file name, cut at its first dot, becomes the name given to the VCF
            // copy; for example "S1_rawlib.basecaller.bam" gives "S1_rawlib".
            String sampleFileName = new File(ionTorrentFiles.get(0)).getName();
            sampleFileName = sampleFileName.substring(0, sampleFileName.indexOf("."));
            File baseCallsDir = new File(tempRunFolder,
                "Data" + File.separator + "Intensities" + File.separator + "BaseCalls");
            baseCallsDir.mkdirs();
            // Writes 11 fields to match the 11 header columns, with the prefix as Sample_ID and
            // Sample_Name and the index in the sixth column; for the line "a,S1,ACGT,x" it writes
            // "S1,S1,,,,ACGT,,,,,".
            writer.write(splittedLine.get(1) + "," + splittedLine.get(1) + ",,,," + splittedLine
                .get(2) + ",,,,,\n");
            copyIonTorrentFiles(ionTorrentFiles, baseCallsDir, sampleFileName);
          } else {
            LOGGER.info(
                "No files found for sample " + prefix + " proceeding to next sample.");
          }
        }
      }
    } catch (IOException e) {
      LOGGER.error("Error while preparing run folder.", e);
      throw new RuntimeException(
          "Error while preparing run folder, please contact administrator");
    }
    return tempRunFolder;
  }

  /**
   * Copies one sample's files into the BaseCalls folder, choosing by extension: plain fastq is
   * gzipped, VCFs are renamed to the sample file name, and anything else keeps its name.
   */
  private void copyIonTorrentFiles(List<String> ionTorrentFiles, File targetFolder, String sampleFileName)
      throws IOException {
    for (String filePath : ionTorrentFiles) {
      File sourceFile = new File(filePath);
      LOGGER.info("Processing file " + filePath);
      // Only uncompressed names ending .fastq or .fq are gzipped, with ".gz" appended, so
      // "S1.fastq" becomes "S1.fastq.gz"; an existing "S1.fastq.gz" falls through to the plain
      // copy.
      if (filePath.endsWith(".fastq") || filePath.endsWith(".fq")) {
        CgwFileUtils.gzipIt(sourceFile, new File(targetFolder, sourceFile.getName() + ".gz"));
      } else if (filePath.endsWith(".vcf")) {
        FileUtils.copyFile(sourceFile, new File(targetFolder, sampleFileName + ".vcf"));
      } else {
        FileUtils.copyFile(sourceFile, new File(targetFolder, sourceFile.getName()));
      }
      LOGGER.info("Processing completed for " + filePath);
    }
  }

  /**
   * Gathers a sample's fastq and bam files from the Fileexporter_out directory under plugin_out,
   * and only if some are found adds the TSVC_variants VCF from the sample's directory under
   * Variantcaller.
   */
  private List<String> getIonTorrentFilesPath(String prefix, File pluginFolder) {
    List<String> ionTorrentFiles = new ArrayList<>();
    File fastqDir = CgwFileUtils.getSubDirectoryWithPrefix(pluginFolder, "Fileexporter_out");
    LOGGER.info("Finding files with prefix " + prefix);
    ionTorrentFiles.addAll(
        CgwFileUtils.getFilesPath(prefix, fastqDir.getAbsolutePath(), false, "fastq", "fastq.gz",
            "bam", "bam.bai"));
    // When no exported files exist the Variantcaller lookup is skipped entirely, so an empty list
    // tells the caller to skip the sample.
    if (ionTorrentFiles.size() > 0) {
      File vcfDir = CgwFileUtils.getSubDirectoryWithPrefix(pluginFolder, "Variantcaller");
      vcfDir = CgwFileUtils.getSubDirectoryWithPrefix(vcfDir, prefix);
      ionTorrentFiles.addAll(
          CgwFileUtils.getFilesPath("TSVC_variants", vcfDir.getAbsolutePath(), false, "vcf"));
    }
    LOGGER.info("Found files are  " + ionTorrentFiles);
    return ionTorrentFiles;
  }

  /**
   * Collects every CSV whose name CgwFileUtils matches against "samplesheet" anywhere under the
   * run folder, then lets getMainSampleSheetPathFromAllSampleSheets pick one; each IOException is
   * rethrown as a RuntimeException with a user-facing message and the cause attached.
   */
  private String getMainSampleSheetPath(String runFolderPath) {
    String mainSampleSheetPath;
    File runFolder = new File(runFolderPath);
    List<String> sampleSheetPaths;
    try {
      sampleSheetPaths = CgwFileUtils
          .getFilesPathRecursively("samplesheet", runFolder.getAbsolutePath(), true, "csv");
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Sample sheet file could not be found. Please make sure you have a sample sheet that contains the word 'SampleSheet' with the .csv extension.",
          e);
    }
    try {
      mainSampleSheetPath = getMainSampleSheetPathFromAllSampleSheets(sampleSheetPaths,
          runFolder.getAbsolutePath());
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "There was an error while trying to identify the correct sample sheet for this run.", e);
    }
    return mainSampleSheetPath;
  }

  /**
   * Reads the [Data] block of an Illumina sheet and, for each sample row, finds fastq.gz or fq.gz
   * files whose names start with the Sample_ID, falling back to Sample_Name. Found files are added
   * to fastqFileMap keyed by their parent folder's absolute path. Any row without matching files
   * stops the upload with an error.
   */
  private void validateSampleSheetAndStoreMatchingFastqs(String sampleSheetPath, File runFolder,
      Map<String, List<File>> fastqFileMap) {
    File sampleSheet = new File(sampleSheetPath);
    if (!sampleSheet.exists()) {
      throw new RuntimeException("Sample sheet file not found at " + sampleSheetPath);
    }
    boolean sampleReadStarted = false;
    int lineNumber = 0;
    try (BufferedReader br = Files.newBufferedReader(Paths.get(sampleSheetPath))) {
      String previousLine = "";
      int sampleIdIndex = -1;
      int sampleNameIndex = -1;
      // Files.newBufferedReader decodes as UTF-8, so a sheet containing bytes that are invalid in
      // UTF-8 fails while the lines are collected and surfaces as the generic read error below.
      for (String line : br.lines().collect(Collectors.toList())) {
        lineNumber++;
        // While rows are being read, any bracketed section line ends the block, unless the line
        // before it is itself a section line ending in "data]".
        if (sampleReadStarted) {
          //if next block starts
          if (Pattern.compile("\\[(.*?)]").matcher(line.trim().toLowerCase()).find()
              && !Pattern.compile("\\[(.*?)data]").matcher(previousLine.trim().toLowerCase()).find()) {
            sampleReadStarted = false;
            // The continue skips the previousLine update at the bottom, so the section line that
            // ended the block never becomes previousLine and the line after it is not taken as a
            // new header row.
            continue;
          }
          // A negative limit keeps trailing empty fields, so "S1,S1,," gives 4 values and column
          // indexes stay aligned with the header even when the last columns are blank.
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (lineValues.size() < 3) {
            throw new RuntimeException(
                "Less than 3 values found on line " + lineNumber + " in samplesheet.");
          }
          LOGGER.info("line info is " + lineValues);
          String sampleId = "";
          String sampleName = "";
          if (sampleIdIndex > -1) {
            sampleId = lineValues.get(sampleIdIndex);
          }
          if (sampleNameIndex > -1) {
            sampleName = lineValues.get(sampleNameIndex);
          }
          if (sampleName.equals("") && sampleId.equals("")) {
            throw new RuntimeException("There appears to be an empty sample for line "
                + lineNumber + " under [Data] in the sample sheet. Please fix this.");
          }
          if (sampleId.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample ID: " + sampleId
                    + ". Please remove this.");
          }
          if (sampleName.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample name: " + sampleName
                    + ". Please remove this.");
          }
          List<File> fastqFiles = CgwFileUtils
              .getFastqFilesRecursively(sampleId, runFolder.getAbsolutePath(), false, "fastq.gz",
                  "fq.gz");
          // The Sample_ID search result is kept if it is non-empty; only otherwise are files
          // looked up by Sample_Name.
          fastqFiles = (fastqFiles.size() > 0) ? fastqFiles
              : CgwFileUtils
                  .getFastqFilesRecursively(sampleName, runFolder.getAbsolutePath(), false,
                      "fastq.gz", "fq.gz");
          if (fastqFiles.size() == 0) {
            throw new RuntimeException(
                "Fastq files not found for sample name " + sampleName + " or sample ID " + sampleId
                    + ". Please make sure that your fastq file name starts with the sample name or sample ID.");
          } else {
            for (File fastqFile : fastqFiles) {
              String fastqParentFolderPath = fastqFile.getParentFile().getAbsolutePath();
              List<File> fastqFileList = fastqFileMap.get(fastqParentFolderPath);
              if (fastqFileList == null) {
                fastqFileList = new ArrayList<>();
              }
              // The list is put back under its key on every pass; for two files in /run/Fastq the
              // map ends with one entry, "/run/Fastq" mapped to both files.
              fastqFileMap.put(fastqParentFolderPath, fastqFileList);
              fastqFileList.add(fastqFile);
            }
          }
        }
        // The negative lookbehind accepts a previous line like "[Data]" (lowercased to "[data]")
        // but rejects "[BCLConvert_Data]", so the line after a plain data section is parsed as the
        // column header.
        if (Pattern.compile("((?<!bclconvert[\\_])data)]").matcher(previousLine.trim().toLowerCase()).find()) {
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (!lineValues.contains("Sample_ID") && !lineValues.contains("Sample_Name")) {
            throw new RuntimeException(
                "Please make sure there is a column header under [Data] for Sample_ID and/or Sample_Name");
          }
          // Header names are trimmed before comparison; a column present more than once keeps the
          // last index seen.
          for (int i = 0; i < lineValues.size(); i++) {
            if (lineValues.get(i).trim().equals("Sample_ID")) {
              sampleIdIndex = i;
            } else if (lineValues.get(i).trim().equals("Sample_Name")) {
              sampleNameIndex = i;
            }
          }
          sampleReadStarted = true;
        }
        previousLine = line;
      }
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while reading sample sheet file, please contact administrator.", e);
    }
  }

  /**
   * v1.3.1 flow: sheet samples, then dsdm.json statuses, then a per-sample check that each
   * BiomarkerReport agrees with dsdm.json; the results text, listing failed samples first, is
   * pushed to the task for display.
   */
  private void validateInputForTSO500VcfWorkflowV131(File resultsDir,
      Map<String, Boolean> sampleAnalysisStatusMap,
      Map<String, Map<String, String>> sampleFeaturesMap, String sampleSheetPath,
      SequencerTask sequencerTask) {
    File sampleSheet = new File(sampleSheetPath);
    identifySamplesInSampleSheet(sampleSheet, sampleFeaturesMap);
    identifySampleStatusInDSDMJson(resultsDir, sampleAnalysisStatusMap, sampleFeaturesMap);
    // Runs before the summary text is built, so any disagreement aborts the upload and no partial
    // results are displayed.
    validateBiomarkerReports(resultsDir, sampleAnalysisStatusMap);
    String sampleValidationResults = "The following samples that have PASSED all steps of analysis will be uploaded. "
        + "Those that have FAILED will not be uploaded.\n\n";
    LOGGER.info(sampleValidationResults);
    sampleValidationResults = sampleValidationResults + displaySampleStatus(sampleAnalysisStatusMap);
    sequencerTask.updateValidationResults(sampleValidationResults);
  }

  /**
   * Same as the v1.3.1 flow without the biomarker report cross-check.
   */
  private void validateInputForTSO500VcfWorkflowV2(File resultsDir,
                                                     Map<String, Boolean> sampleAnalysisStatusMap,
                                                     Map<String, Map<String, String>> sampleFeaturesMap, String sampleSheetPath,
                                                     SequencerTask sequencerTask) {
    File sampleSheet = new File(sampleSheetPath);
    identifySamplesInSampleSheet(sampleSheet, sampleFeaturesMap);
    identifySampleStatusInDSDMJson(resultsDir, sampleAnalysisStatusMap, sampleFeaturesMap);
    String sampleValidationResults = "The following samples that have PASSED all steps of analysis will be uploaded. "
        + "Those that have FAILED will not be uploaded.\n\n";
    LOGGER.info(sampleValidationResults);
    sampleValidationResults = sampleValidationResults + displaySampleStatus(sampleAnalysisStatusMap);
    sequencerTask.updateValidationResults(sampleValidationResults);
  }

  /**
   * Differs from the v2 flow only in the sheet parser, which enforces barcode uniqueness and
   * records no Pair_ID.
   */
  private void validateInputForTSO500ctDNAWorkflow(File resultsDir,
                                                     Map<String, Boolean> sampleAnalysisStatusMap,
                                                     Map<String, Map<String, String>> sampleFeaturesMap, String sampleSheetPath,
                                                     SequencerTask sequencerTask) {
    File sampleSheet = new File(sampleSheetPath);
    identifySamplesInSampleSheetForctDNA(sampleSheet, sampleFeaturesMap);
    identifySampleStatusInDSDMJson(resultsDir, sampleAnalysisStatusMap, sampleFeaturesMap);
    String sampleValidationResults = "The following samples that have PASSED all steps of analysis will be uploaded. "
        + "Those that have FAILED will not be uploaded.\n\n";
    LOGGER.info(sampleValidationResults);
    sampleValidationResults = sampleValidationResults + displaySampleStatus(sampleAnalysisStatusMap);
    sequencerTask.updateValidationResults(sampleValidationResults);
  }

  /**
   * Differs from the v2 flow only in the sheet parser, which also rejects duplicate sample IDs and
   * lane-duplicate barcodes.
   */
  private void validateInputForTSO500htWorkflow(File resultsDir, Map<String, Boolean> sampleAnalysisStatusMap,
                                                  Map<String, Map<String, String>> sampleFeaturesMap, String sampleSheetPath,
                                                  SequencerTask sequencerTask) {
    File sampleSheet = new File(sampleSheetPath);
    identifySamplesInSampleSheetForHT(sampleSheet, sampleFeaturesMap);
    identifySampleStatusInDSDMJson(resultsDir, sampleAnalysisStatusMap, sampleFeaturesMap);
    String sampleValidationResults = "The following samples that have PASSED all steps of analysis will be uploaded. "
        + "Those that have FAILED will not be uploaded.\n\n";
    LOGGER.info(sampleValidationResults);
    sampleValidationResults = sampleValidationResults + displaySampleStatus(sampleAnalysisStatusMap);
    sequencerTask.updateValidationResults(sampleValidationResults);
  }

  /**
   * Reads SampleSheet.csv and Summary.tsv from the run folder, keeps separate DNA and RNA status
   * maps, shows both in the results text (DNA first), then builds the upload map from passing
   * samples of each kind.
   */
  private Map<String, List<File>> validateInputAndRetrieveSampleFilesForTST170V101(File runFolder,
      SequencerTask sequencerTask) {
    File sampleSheet = new File(runFolder, "SampleSheet.csv");
    Map<String, Map<String, String>> sampleFeaturesMap = new HashMap<>();
    identifySamplesInSampleSheet(sampleSheet, sampleFeaturesMap);
    Map<String, Boolean> dnaSampleAnalysisStatusMap = new HashMap<>();
    Map<String, Boolean> rnaSampleAnalysisStatusMap = new HashMap<>();
    identifySampleStatusInSummaryTSV(runFolder, dnaSampleAnalysisStatusMap, rnaSampleAnalysisStatusMap, sampleFeaturesMap);
    String sampleValidationResults = "The following samples that have PASSED all steps of analysis will be uploaded. "
        + "Those that have FAILED will not be uploaded.\n\n";
    LOGGER.info(sampleValidationResults);
    sampleValidationResults = sampleValidationResults + displaySampleStatus(dnaSampleAnalysisStatusMap);
    sampleValidationResults = sampleValidationResults + displaySampleStatus(rnaSampleAnalysisStatusMap);
    sequencerTask.updateValidationResults(sampleValidationResults);
    return retrieveTST170ValidatedSampleFiles(
    dnaSampleAnalysisStatusMap, rnaSampleAnalysisStatusMap, runFolder);
  }

  /**
   * Parses the [Data] block into sampleFeaturesMap, keyed by Sample_ID or, when that is empty, by
   * Sample_Name, with each value holding "pairId" and "sampleType" (empty strings when the columns
   * are absent). A later row with the same key replaces the earlier entry. The block ends at the
   * next bracketed line.
   */
  private void identifySamplesInSampleSheet(File sampleSheet,
      Map<String, Map<String, String>> sampleFeaturesMap) {
    String sampleSheetPath = sampleSheet.getAbsolutePath();
    if (!sampleSheet.exists()) {
      throw new RuntimeException("Sample sheet file not found at " + sampleSheetPath);
    }
    LOGGER.info("Reading sample sheet from path " + sampleSheetPath);
    boolean sampleSheetStarted = false;
    int lineNumber = 0;
    try (BufferedReader br = Files.newBufferedReader(Paths.get(sampleSheetPath))) {
      String previousLine = "";
      int sampleIdIndex = -1;
      int sampleNameIndex = -1;
      int pairIdIndex = -1;
      int sampleTypeIndex = -1;
      for (String line : br.lines().collect(Collectors.toList())) {
        lineNumber++;
        if (sampleSheetStarted) {
          //if next block starts
          if (Pattern.compile("\\[(.*?)]").matcher(line.trim().toLowerCase()).find()) {
            sampleSheetStarted = false;
            continue;
          }
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (lineValues.size() < 3) {
            throw new RuntimeException(
                "Less than 3 values found on line " + lineNumber + " in samplesheet.");
          }
          LOGGER.info("Sample line info is " + lineValues);
          String sampleId = "";
          String sampleName = "";
          String pairId = "";
          String sampleType = "";
          if (sampleIdIndex > -1) {
            sampleId = lineValues.get(sampleIdIndex);
          }
          if (sampleNameIndex > -1) {
            sampleName = lineValues.get(sampleNameIndex);
          }
          if (pairIdIndex > -1) {
            pairId = lineValues.get(pairIdIndex).trim();
          }
          if (sampleTypeIndex > -1) {
            sampleType = lineValues.get(sampleTypeIndex).trim();
          }
          if (sampleName.equals("") && sampleId.equals("")) {
            throw new RuntimeException("There appears to be an empty sample for line "
                + lineNumber + " under [Data] in the sample sheet. Please fix this.");
          }
          if (sampleId.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample ID: " + sampleId
                    + ". Please remove this.");
          }
          if (sampleName.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample name: " + sampleName
                    + ". Please remove this.");
          }
          // Sample_ID wins as the key; Sample_Name is used only for rows with an empty ID,
          // matching how dsdm.json identifiers are looked up later.
          if (!sampleId.equals("")) {
            sampleFeaturesMap.put(sampleId, new HashMap<>());
            sampleFeaturesMap.get(sampleId).put("pairId", pairId);
            sampleFeaturesMap.get(sampleId).put("sampleType", sampleType);
          } else {
            if (!sampleName.equals("")) {
              sampleFeaturesMap.put(sampleName, new HashMap<>());
              sampleFeaturesMap.get(sampleName).put("pairId", pairId);
              sampleFeaturesMap.get(sampleName).put("sampleType", sampleType);
            }
          }
        }
        // Same section detection as the fastq reader: the line after "[Data]" but not after
        // "[BCLConvert_Data]" is the header row.
        if (Pattern.compile("((?<!bclconvert[\\_])data)]").matcher(previousLine.trim().toLowerCase()).find()) {
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (!lineValues.contains("Sample_ID") && !lineValues.contains("Sample_Name")) {
            throw new RuntimeException(
                "Please make sure there is a column header under [Data] for Sample_ID and/or Sample_Name");
          }
          for (int i = 0; i < lineValues.size(); i++) {
            // Unlike the fastq and BCL readers, header names here are compared untrimmed, so "
            // Sample_ID" with a leading space is not recognised.
            if (lineValues.get(i).equals("Sample_ID")) {
              sampleIdIndex = i;
            } else if (lineValues.get(i).equals("Sample_Name")) {
              sampleNameIndex = i;
            } else if (lineValues.get(i).equals("Pair_ID")) {
              pairIdIndex = i;
            } else if (lineValues.get(i).equals("Sample_Type")) {
              sampleTypeIndex = i;
            }
          }
          sampleSheetStarted = true;
        }
        previousLine = line;
      }
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while reading sample sheet file, please contact administrator.", e);
    }
  }

  /**
   * Parses the ctDNA [Data] block into sampleFeaturesMap, storing only "sampleType" per sample,
   * and checks barcodes formed as "index-index2". With a Lane column every row needs a lane and
   * barcodes must be unique within it; without one, barcodes must be unique across the whole
   * sheet.
   */
  private void identifySamplesInSampleSheetForctDNA(File sampleSheet,
      Map<String, Map<String, String>> sampleFeaturesMap) {
    String sampleSheetPath = sampleSheet.getAbsolutePath();
    Map<String, List<String>> barCodesMap=new HashMap<>();
    Map<String, String> sampleToBarcodeMap = new HashMap<>();
    if (!sampleSheet.exists()) {
      throw new RuntimeException("Sample sheet file not found at " + sampleSheetPath);
    }
    LOGGER.info("Reading sample sheet from path " + sampleSheetPath);
    boolean sampleSheetStarted = false;
    int lineNumber = 0;
    try (BufferedReader br = Files.newBufferedReader(Paths.get(sampleSheetPath))) {
      String previousLine = "";
      int sampleIdIndex = -1;
      int sampleNameIndex = -1;
      int sampleTypeIndex = -1;
      int laneIndex = -1;
      int barcodeIndex = -1;
      int barcodeIndex2 = -1;
      List<String> barcodes = new ArrayList<>();

      for (String line : br.lines().collect(Collectors.toList())) {
        lineNumber++;
        if (sampleSheetStarted) {
          //if next block starts
          if (Pattern.compile("\\[(.*?)]").matcher(line.trim().toLowerCase()).find()) {
            sampleSheetStarted = false;
            continue;
          }
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (lineValues.size() < 3) {
            throw new RuntimeException(
                "Less than 3 values found on line " + lineNumber + " in samplesheet.");
          }
          LOGGER.info("Sample line info is " + lineValues);
          String sampleId = "";
          String sampleName = "";
          String sampleType = "";
          String lane = "";
          String barcodeFirstHalf = "";
          String barcodeSecondHalf = "";
          if (sampleIdIndex > -1) {
            sampleId = lineValues.get(sampleIdIndex);
          }
          if (sampleNameIndex > -1) {
            sampleName = lineValues.get(sampleNameIndex);
          }
          if (sampleTypeIndex > -1) {
            sampleType = lineValues.get(sampleTypeIndex).trim();
          }
          if(barcodeIndex > -1){
            barcodeFirstHalf = lineValues.get(barcodeIndex);
          }
          if(barcodeIndex2 > -1){
            barcodeSecondHalf = lineValues.get(barcodeIndex2);
          }
          // Missing index columns leave empty halves, so a sheet with neither column gives every
          // row the barcode "-".
          String barcode = barcodeFirstHalf + "-" + barcodeSecondHalf;

          // When the Lane column exists, an empty lane fails the row; the global barcode list is
          // consulted only when there is no Lane column.
          if (laneIndex > -1) {
            lane = lineValues.get(laneIndex);
            if(lane == null || lane.isEmpty()){
              throw new RuntimeException("There appears to be an empty lane for line "
              + lineNumber + " under [Data] in the sample sheet. Please fix this.");
            }
          } else {
            if (barcodes.contains(barcode)) {
              throw new RuntimeException("Barcode " + barcode
                      + " is duplicated for sample " + sampleId
                      + " Please make sure there are distinct barcodes present in the sheet");
            } else {
              barcodes.add(barcode);
            }
          }
          if (sampleName.equals("") && sampleId.equals("")) {
            throw new RuntimeException("There appears to be an empty sample for line "
                + lineNumber + " under [Data] in the sample sheet. Please fix this.");
          }
          if (sampleId.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample ID: " + sampleId
                    + ". Please remove this.");
          }
          if (sampleName.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample name: " + sampleName
                    + ". Please remove this.");
          }
          if (!sampleId.equals("")) {
            sampleFeaturesMap.put(sampleId, new HashMap<>());
            sampleFeaturesMap.get(sampleId).put("sampleType", sampleType);
            // Compares against the barcode last recorded for this sample, ignoring case, so a
            // second row for sample S1 with "acgt-tt" after "ACGT-TT" throws, while a different
            // barcode replaces the recorded one.
            if(barcode.equalsIgnoreCase(sampleToBarcodeMap.get(sampleId))){
              throw new RuntimeException("Barcode " + barcode
                  + " is duplicated for sample " + sampleId
                  + " Please make sure there are distinct barcodes present in the sheet");
            } else {
              sampleToBarcodeMap.put(sampleId, barcode);
            }
          } else {
            if (!sampleName.equals("")) {
              sampleFeaturesMap.put(sampleName, new HashMap<>());
              sampleFeaturesMap.get(sampleName).put("sampleType", sampleType);
              if(barcode.equalsIgnoreCase(sampleToBarcodeMap.get(sampleName))){
                throw new RuntimeException("Barcode " + barcode
                    + " is duplicated for sample " + sampleName
                    + " Please make sure there are distinct barcodes present in the sheet");
              } else {
                sampleToBarcodeMap.put(sampleName, barcode);
              }
            }
          }
          // Without a Lane column the lane is "", so all rows share one bucket and this repeats
          // the whole-sheet uniqueness check.
          validateUniqueBarcodeAcrossLane(lane,barcodeFirstHalf + "-" +barcodeSecondHalf,barCodesMap);

        }
        if (Pattern.compile("((?<!bclconvert[\\_])data)]").matcher(previousLine.trim().toLowerCase()).find()) {
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (!lineValues.contains("Sample_ID") && !lineValues.contains("Sample_Name")) {
            throw new RuntimeException(
                "Please make sure there is a column header under [Data] for Sample_ID and/or Sample_Name");
          }
          for (int i = 0; i < lineValues.size(); i++) {
            if (lineValues.get(i).equals("Sample_ID")) {
              sampleIdIndex = i;
            } else if (lineValues.get(i).equals("Sample_Name")) {
              sampleNameIndex = i;
            } else if (lineValues.get(i).equals("Sample_Type")) {
              sampleTypeIndex = i;
            } else if(lineValues.get(i).equals("Lane")){
              laneIndex = i;
            } else if(lineValues.get(i).equals("index")){
              barcodeIndex = i;
            } else if(lineValues.get(i).equals("index2")){
              barcodeIndex2 = i;
            }
          }
          sampleSheetStarted = true;
        }
        previousLine = line;
      }
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while reading sample sheet file, please contact administrator.", e);
    }
  }

  /**
   * Parses the HT [Data] block like identifySamplesInSampleSheet, and in addition rejects repeated
   * Sample_ID values and repeats the ctDNA barcode and lane checks; the feature map stores both
   * pairId and sampleType.
   */
  private void identifySamplesInSampleSheetForHT(File sampleSheet,
                                               Map<String, Map<String, String>> sampleFeaturesMap) {
    String sampleSheetPath = sampleSheet.getAbsolutePath();
    Map<String, List<String>> barCodesMap=new HashMap<>();
    if (!sampleSheet.exists()) {
      throw new RuntimeException("Sample sheet file not found at " + sampleSheetPath);
    }
    LOGGER.info("Reading sample sheet from path " + sampleSheetPath);
    boolean sampleSheetStarted = false;
    int lineNumber = 0;
    try (BufferedReader br = Files.newBufferedReader(Paths.get(sampleSheetPath))) {
      String previousLine = "";
      int sampleIdIndex = -1;
      int sampleNameIndex = -1;
      int laneIndex = -1;
      int pairIdIndex = -1;
      int sampleTypeIndex = -1;
      int barcodeIndex = -1;
      int barcodeIndex2 = -1;
      List<String> sampleIds = new ArrayList<>();
      List<String> barcodes = new ArrayList<>();
      for (String line : br.lines().collect(Collectors.toList())) {
        lineNumber++;
        if (sampleSheetStarted) {
          //if next block starts
          if (Pattern.compile("\\[(.*?)]").matcher(line.trim().toLowerCase()).find()) {
            sampleSheetStarted = false;
            continue;
          }
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (lineValues.size() < 3) {
            throw new RuntimeException(
                    "Less than 3 values found on line " + lineNumber + " in samplesheet.");
          }
          LOGGER.info("Sample line info is " + lineValues);
          String sampleId = "";
          String sampleName = "";
          String lane = "";
          String pairId = "";
          String sampleType = "";
          String barcodeFirstHalf = "";
          String barcodeSecondHalf = "";
          if (sampleIdIndex > -1) {
            sampleId = lineValues.get(sampleIdIndex);
          }
          if (sampleNameIndex > -1) {
            sampleName = lineValues.get(sampleNameIndex);
          }
          if (sampleTypeIndex > -1) {
            sampleType = lineValues.get(sampleTypeIndex).trim();
          }
          if (pairIdIndex > -1) {
            pairId = lineValues.get(pairIdIndex).trim();
          }
          if(barcodeIndex > -1){
            barcodeFirstHalf = lineValues.get(barcodeIndex);
          }
           if(barcodeIndex2 > -1){
            barcodeSecondHalf = lineValues.get(barcodeIndex2);
          }
          // The duplicate check runs on the raw Sample_ID, so when the column is missing every row
          // has "" and the second row already throws.
          if(sampleIds.contains(sampleId)){
            throw new RuntimeException("For SampleId, " + sampleId
                    + ", duplicates are present in sample sheet. Please make sure there are distinct sampleIds present in the sheet");
          }
          sampleIds.add(sampleId);
          String barcode = barcodeFirstHalf + "-" + barcodeSecondHalf;
          if (laneIndex > -1) {
            lane = lineValues.get(laneIndex);
            if(lane == null || lane.isEmpty()){
              throw new RuntimeException("There appears to be an empty lane for line "
                  + lineNumber + " under [Data] in the sample sheet. Please fix this.");
            }
          } else {
            if (barcodes.contains(barcode)) {
              throw new RuntimeException("Barcode " + barcode
                      + " is duplicated for sample " + sampleId
                      + " Please make sure there are distinct barcodes present in the sheet");
            } else {
              barcodes.add(barcode);
            }
          }
          if (sampleName.equals("") && sampleId.equals("")) {
            throw new RuntimeException("There appears to be an empty sample for line "
                    + lineNumber + " under [Data] in the sample sheet. Please fix this.");
          }
          if (sampleId.contains(" ")) {
            throw new RuntimeException(
                    "There appears to be a space in the sample sheet for the sample ID: " + sampleId
                            + ". Please remove this.");
          }
          if (sampleName.contains(" ")) {
            throw new RuntimeException(
                    "There appears to be a space in the sample sheet for the sample name: " + sampleName
                            + ". Please remove this.");
          }
          if (!sampleId.equals("")) {
            sampleFeaturesMap.put(sampleId, new HashMap<>());
            sampleFeaturesMap.get(sampleId).put("pairId", pairId);
            sampleFeaturesMap.get(sampleId).put("sampleType", sampleType);
          } else {
            if (!sampleName.equals("")) {
              sampleFeaturesMap.put(sampleName, new HashMap<>());
              sampleFeaturesMap.get(sampleName).put("pairId", pairId);
              sampleFeaturesMap.get(sampleName).put("sampleType", sampleType);
            }
          }
          validateUniqueBarcodeAcrossLane(lane,barcodeFirstHalf + "-" +barcodeSecondHalf,barCodesMap);
        }
        if (Pattern.compile("((?<!bclconvert[\\_])data)]").matcher(previousLine.trim().toLowerCase()).find()) {
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (!lineValues.contains("Sample_ID") && !lineValues.contains("Sample_Name")) {
            throw new RuntimeException(
                    "Please make sure there is a column header under [Data] for Sample_ID and/or Sample_Name");
          }
          for (int i = 0; i < lineValues.size(); i++) {
            if (lineValues.get(i).equals("Sample_ID")) {
              sampleIdIndex = i;
            } else if (lineValues.get(i).equals("Sample_Name")) {
              sampleNameIndex = i;
            } else if (lineValues.get(i).equals("Sample_Type")) {
              sampleTypeIndex = i;
            } else if(lineValues.get(i).equals("Lane")){
              laneIndex = i;
            } else if (lineValues.get(i).equals("Pair_ID")) {
              pairIdIndex = i;
            } else if(lineValues.get(i).equals("index")){
              barcodeIndex = i;
            } else if(lineValues.get(i).equals("index2")){
              barcodeIndex2 = i;
            }
          }
          sampleSheetStarted = true;
        }
        previousLine = line;
      }
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
              "Error while reading sample sheet file, please contact administrator.", e);
    }
  }

  /**
   * Tracks barcodes per lane in barCodesMap, which the caller keeps for a whole sheet; for example
   * barcode "ACGT-TTGA" may appear in lanes "1" and "2" but a second time in lane "1" throws.
   */
  private void validateUniqueBarcodeAcrossLane(String lane, String barcode, Map<String, List<String>> barCodesMap) {
    if(barCodesMap.containsKey(lane)){
      if(barCodesMap.get(lane).contains(barcode)){
        throw new RuntimeException("Barcode " + barcode
                + " is duplicated in lane "+lane+" please make sure there are distinct barcodes in a particular lane");
      } else {
        barCodesMap.get(lane).add(barcode);
      }
    } else {
      List<String> list =new ArrayList<>();
      list.add(barcode);
      barCodesMap.put(lane,list);
    }
  }

  /**
   * Reads Results/dsdm.json and records, for each entry in its "samples" array, true when
   * "executedAndFailed" is empty and false otherwise. Every identifier must already be a key in
   * sampleFeaturesMap, which guarantees later feature lookups for these samples find an entry.
   * Sheet samples absent from the JSON get no status and are neither shown nor uploaded.
   */
  private void identifySampleStatusInDSDMJson(File resultsDir,
      Map<String, Boolean> sampleAnalysisStatusMap,
      Map<String, Map<String, String>> sampleFeaturesMap) {
    File dsdm = new File(resultsDir, "dsdm.json");
    JSONParser parser = new JSONParser();
    FileReader reader;
    try {
      reader = new FileReader(dsdm);
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while initializing reader for " + dsdm.getAbsolutePath() + " file, please contact"
              + " administrator.", e);
    }
    JSONObject jo;
    try (reader) {
      jo = (JSONObject) parser.parse(reader);
    } catch (ParseException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while parsing " + dsdm.getAbsolutePath() + " file, please contact administrator.",
          e);
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while opening " + dsdm.getAbsolutePath() + " file for parsing, please contact"
              + " administrator.", e);
    }
    // A missing "samples" key yields null here; calling iterator() below then throws and is
    // reported as a JSON format error.
    JSONArray samples = (JSONArray) jo.get("samples");
    Iterator samplesIterator;
    try {
      // The catch covers the null case above, turning a NullPointerException into a message that
      // names the file.
      samplesIterator = samples.iterator();
    } catch (Exception e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while reading samples from " + dsdm.getAbsolutePath() + " file. Please ensure the"
              + " JSON is in the proper format.", e);
    }
    while (samplesIterator.hasNext()) {
      Map sampleDetails;
      try {
        sampleDetails = (Map) samplesIterator.next();
      } catch (Exception e) {
        LOGGER.error(e);
        throw new RuntimeException(
            "Error while reading samples from " + dsdm.getAbsolutePath() + " file. "
                + "Please ensure the JSON is in the proper format.", e);
      }
      String sample = (String) sampleDetails.get("identifier");
      if (sample == null) {
        throw new RuntimeException(
            "Error while reading identifier field for sample in " + dsdm.getAbsolutePath() + " file."
                + " Please ensure the JSON is in the proper format.");
      } else {
        // A sample in the JSON but not in the sheet fails the whole upload, rather than being
        // skipped.
        if (!sampleFeaturesMap.containsKey(sample)) {
          throw new RuntimeException("Sample " + sample + " is listed in dsdm.json, but not listed "
              + "in the sample sheet. Please make sure sample sheet is valid and lists this sample"
              + " below [Data] section with appropriate details for the other columns.");
        }
      }
      JSONArray failedSteps = (JSONArray) sampleDetails.get("executedAndFailed");
      if (failedSteps == null) {
        throw new RuntimeException(
            "Error while reading executedAndFailed field for sample " + sample + " in " + dsdm
                .getAbsolutePath() + " file." + " Please ensure the JSON is in the proper format.");
      }
      // Any entry in executedAndFailed, however many, marks the sample failed; an empty array
      // means it passed.
      if (failedSteps.size() > 0) {
        sampleAnalysisStatusMap.put(sample, false);
      } else {
        sampleAnalysisStatusMap.put(sample, true);
      }
    }
  }

  /**
   * Reads Summary.tsv from the run folder, where a line reading exactly "DNA" or "RNA" selects
   * which status map later rows fill. Rows start after a line beginning "Sample_ID\tSummary" and
   * continue until the next DNA or RNA line; blank lines and lines starting "no samples" are
   * skipped. A status of "Analysis Completed." means passed, any other value failed.
   */
  private void identifySampleStatusInSummaryTSV(File runFolder, Map<String, Boolean> dnaSampleAnalysisStatusMap,
                                                Map<String, Boolean> rnaSampleAnalysisStatusMap,
                                                Map<String, Map<String, String>> sampleFeaturesMap) {
    File summaryTSV = new File(runFolder, "Summary.tsv");
    try (BufferedReader br = Files.newBufferedReader(Paths.get(summaryTSV.getAbsolutePath()))) {
      String previousLine = "";
      boolean readingSamples = false;
      // Starts as a throwaway map, so sample rows met before any DNA or RNA marker are recorded
      // nowhere.
      Map<String, Boolean> sampleAnalysisStatusMap = new HashMap<>();
      for (String line : br.lines().collect(Collectors.toList())) {
        // Switching section resets readingSamples, so only the line after the next header row
        // restarts sample reading.
        if (line.trim().equals("DNA")) {
          sampleAnalysisStatusMap = dnaSampleAnalysisStatusMap;
          readingSamples = false;
        } else if (line.trim().equals("RNA")) {
          sampleAnalysisStatusMap = rnaSampleAnalysisStatusMap;
          readingSamples = false;
        }
        // Once readingSamples is true it stays true past blank lines until a DNA or RNA line, so
        // every non-blank line in between is read as a sample row.
        if (!line.trim().equals("") && !line.trim().toLowerCase().startsWith("no samples") &&
            (previousLine.trim().startsWith("Sample_ID\tSummary") || readingSamples)) {
          String[] lineVals = line.split("\t");
          String sample = lineVals[0].trim();
          if (!sampleFeaturesMap.containsKey(sample)) {
            throw new RuntimeException("Sample " + sample + " is listed in Summary.tsv, but not"
                + " listed in the sample sheet. Please make sure it is written there under [Data]"
                + " with appropriate details for the other columns.");
          }
          // A row with no tab gives a single value, and the empty status then marks the sample
          // failed.
          String sampleStatus = (lineVals.length > 1) ? lineVals[1].trim() : "";
          if (sampleStatus.equals("Analysis Completed.")) {
            sampleAnalysisStatusMap.put(sample, true);
          } else {
            sampleAnalysisStatusMap.put(sample, false);
          }
          readingSamples = true;
        }
        previousLine = line;
      }
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException("Error while reading " + summaryTSV
          .getAbsolutePath() + " file. Please make sure the file exists and has necessary read"
          + " permissions.", e);
    }
  }

  /**
   * For every sample with a dsdm.json status, reads Results/<sample>_BiomarkerReport.txt and
   * collects samples whose line after "[SAMPLE STATUS]" disagrees with that status; a missing
   * report file aborts, and all conflicts are reported together in one exception.
   */
  private void validateBiomarkerReports(File resultsDir, Map<String, Boolean> sampleAnalysisStatusMap) {
    List<String> samplesWithConflictingStatuses = new ArrayList<>();
    for (String sample : sampleAnalysisStatusMap.keySet()) {
      File biomarkerReportFile = new File(resultsDir.getAbsolutePath() + File.separator + sample + "_BiomarkerReport.txt");
      try (BufferedReader br = Files.newBufferedReader(Paths.get(biomarkerReportFile.getAbsolutePath()))) {
        String previousLine = "";
        for (String line : br.lines().collect(Collectors.toList())) {
          if (previousLine.trim().startsWith("[SAMPLE STATUS]")) {
            // The condition is true exactly when the two sources differ: with A meaning the line
            // starts "Completed all Steps:\tTrue" and B the dsdm status, (!A || !B) && (A || B)
            // holds for A=true,B=false and A=false,B=true only.
            if ((!line.startsWith("Completed all Steps:\tTrue") || !sampleAnalysisStatusMap.get(sample)) &&
                (line.startsWith("Completed all Steps:\tTrue") || sampleAnalysisStatusMap.get(sample))) {
              samplesWithConflictingStatuses.add(sample);
            }
          }
          previousLine = line;
        }
      } catch (IOException e) {
        LOGGER.error(e);
        throw new RuntimeException("Error while reading " + biomarkerReportFile
            .getAbsolutePath() + " file. Please make sure the file exists and has necessary read"
            + " permissions.", e);
      }
    }
    if (samplesWithConflictingStatuses.size() > 0) {
      throw new RuntimeException("The following samples have conflicting analysis statuses between"
          + " BiomarkerReport.txt and dsdm.json: " + String.join(",", samplesWithConflictingStatuses)
          + ". Please make sure both files for each sample are consistent in indicating a pass or a"
          + " fail. You may need to re-run analysis.");
    }
  }

  /**
   * Builds one line per sample, "S1: PASSED" or "S1: FAILED", logging failures at warn level;
   * within each group the order follows the HashMap's key iteration.
   */
  private String displaySampleStatus(Map<String, Boolean> sampleAnalysisStatusMap) {
    StringBuilder stringBuilderPassed = new StringBuilder("");
    StringBuilder stringBuilderFailed = new StringBuilder("");
    for (String sample: sampleAnalysisStatusMap.keySet()) {
      if (sampleAnalysisStatusMap.get(sample)) {
        String message = sample + ": PASSED\n";
        LOGGER.info(message);
        stringBuilderPassed.append(message);
      } else {
        String message = sample + ": FAILED\n";
        LOGGER.warn(message);
        stringBuilderFailed.append(message);
      }
    }
    // Failed samples are listed before passed ones, so {A=true, B=false} gives "B: FAILED\nA:
    // PASSED\n".
    return stringBuilderFailed.toString() + stringBuilderPassed.toString();
  }

  /**
   * Builds the TST170 upload map: the run folder with Summary.tsv, plus for each passing DNA
   * sample the DNA_<sample> folder with its copy-number and small-variant VCFs, and for each
   * passing RNA sample the RNA_<sample> folder with its fusion and variant files. Keys are
   * absolute folder paths and each file is handed to CgwFileUtils.addToExistingFiles.
   */
  private Map<String, List<File>> retrieveTST170ValidatedSampleFiles(Map<String, Boolean> dnaSampleAnalysisStatusMap,
                                                                Map<String, Boolean> rnaSampleAnalysisStatusMap, File runFolder) {
    Map<String, List<File>> sampleFileMap = new HashMap<>();
    List<File> runDirSampleFiles = new ArrayList<>();
    // Summary.tsv is listed even when no sample passed, so the map is never empty.
    sampleFileMap.put(runFolder.getAbsolutePath(), runDirSampleFiles);
    runDirSampleFiles.add(new File(runFolder, "Summary.tsv"));
    for (String sample : dnaSampleAnalysisStatusMap.keySet()) {
      if (dnaSampleAnalysisStatusMap.get(sample)) {
        File dnaSampleFolder = new File(runFolder, "DNA_" + sample);
        List<File> dnaSampleFiles = new ArrayList<>();
        sampleFileMap.put(dnaSampleFolder.getAbsolutePath(), dnaSampleFiles);
        File dnaCNVVCF = new File(dnaSampleFolder, sample + "_CopyNumberVariants.vcf");
        CgwFileUtils.addToExistingFiles(dnaCNVVCF, dnaSampleFiles);
        File smallVariantsGVCF = new File(dnaSampleFolder, sample + "_SmallVariants.genome.vcf");
        CgwFileUtils.addToExistingFiles(smallVariantsGVCF, dnaSampleFiles);
      }
    }
    for (String sample : rnaSampleAnalysisStatusMap.keySet()) {
      if (rnaSampleAnalysisStatusMap.get(sample)) {
        File rnaSampleFolder = new File(runFolder, "RNA_" + sample);
        List<File> rnaSampleFiles = new ArrayList<>();
        sampleFileMap.put(rnaSampleFolder.getAbsolutePath(), rnaSampleFiles);
        File fusionsCSV = new File(rnaSampleFolder, sample + "_Fusions.csv");
        CgwFileUtils.addToExistingFiles(fusionsCSV, rnaSampleFiles);
        File spliceVariants = new File(rnaSampleFolder, sample + "_SpliceVariants.vcf");
        CgwFileUtils.addToExistingFiles(spliceVariants, rnaSampleFiles);
        File highConfidenceVariants = new File(rnaSampleFolder, sample + "_HighConfidenceVariants.csv");
        CgwFileUtils.addToExistingFiles(highConfidenceVariants, rnaSampleFiles);
        File publishedFusionsCSV = new File(rnaSampleFolder, sample + "_PublishedFusions.csv");
        CgwFileUtils.addToExistingFiles(publishedFusionsCSV, rnaSampleFiles);
      }
    }
    return sampleFileMap;
  }

  /**
   * For each passing v1.3.1 sample, adds its BiomarkerReport from Results plus its small-variant
   * genome VCF from Logs_Intermediates/SmallVariantFilter/<sample> and its complex VCF from
   * Logs_Intermediates/HypothesisCaller/<sample>, each under its folder's absolute path.
   */
  private Map<String, List<File>> retrieveTSO500ValidatedSampleFilesV131(Map<String, Boolean> sampleAnalysisStatusMap,
                                                                     File resultsDir, File logsIntermediatesDir) {
    Map<String, List<File>> sampleFileMap = new HashMap<>();
    for (String sample : sampleAnalysisStatusMap.keySet()) {
      if (sampleAnalysisStatusMap.get(sample)) {
        // The Results folder is shared by all samples, so its list is fetched or created and then
        // grows with one report per passing sample.
        List<File> resultsDirSampleFiles = sampleFileMap.get(resultsDir.getAbsolutePath());
        if (resultsDirSampleFiles == null) {
          resultsDirSampleFiles = new ArrayList<>();
        }
        sampleFileMap.put(resultsDir.getAbsolutePath(), resultsDirSampleFiles);
        resultsDirSampleFiles.add(new File(resultsDir, sample + "_BiomarkerReport.txt"));
        String smallVariantFilterPath = logsIntermediatesDir.getAbsolutePath()
            + File.separator + "SmallVariantFilter" + File.separator + sample;
        List<File> smallVariantFilterFiles = new ArrayList<>();
        sampleFileMap.put(smallVariantFilterPath, smallVariantFilterFiles);
        File smallVariantsVCF =
            new File(smallVariantFilterPath + File.separator + sample + "_SmallVariants.genome.vcf");
        CgwFileUtils.addToExistingFiles(smallVariantsVCF, smallVariantFilterFiles);
        String complexVCFPath = logsIntermediatesDir.getAbsolutePath() + File.separator
            + "HypothesisCaller" + File.separator + sample;
        List<File> complexVCFFiles = new ArrayList<>();
        sampleFileMap.put(complexVCFPath, complexVCFFiles);
        File complexVCF = new File(complexVCFPath + File.separator + sample + "_Complex.vcf");
        CgwFileUtils.addToExistingFiles(complexVCF, complexVCFFiles);
      }
    }
    return sampleFileMap;
  }

  /**
   * For each passing v2 sample, picks the results folder from Pair_ID and adds DNA or RNA files by
   * Sample_Type: DNA gets the merged small-variant VCF, the copy-number VCF, and the TMB and MSI
   * JSON from Logs_Intermediates; RNA gets the fusions CSV and splice-variant VCF. Any other
   * Sample_Type, including empty, aborts.
   */
  private Map<String, List<File>> retrieveTSO500ValidatedSampleFilesV2(Map<String, Boolean> sampleAnalysisStatusMap,
                                                                         Map<String, Map<String, String>> sampleFeaturesMap,
                                                                         File resultsDir, File logsIntermediatesDir) {
    Map<String, List<File>> sampleFileMap = new HashMap<>();
    for (String sample : sampleAnalysisStatusMap.keySet()) {
      if (sampleAnalysisStatusMap.get(sample)) {
        // sampleFeaturesMap has an entry for every sample here, because dsdm.json parsing rejects
        // identifiers missing from the sheet.
        String pairIDPath = sampleFeaturesMap.get(sample).get("pairId");
        String sampleType = sampleFeaturesMap.get(sample).get("sampleType");
        String sampleResultsPath = null;
        // A non-empty Pair_ID that differs from the sample nests the folder: sample "S1" with
        // pairId "P1" uses Results/P1/S1, while an empty pairId or "S1" itself uses Results/S1.
        if (!pairIDPath.equals(sample) && !pairIDPath.isEmpty()) {
          sampleResultsPath = resultsDir.getAbsolutePath() + File.separator + pairIDPath + File.separator + sample;
        } else {
          sampleResultsPath = resultsDir.getAbsolutePath() + File.separator + sample;
        }
        List<File> sampleResultsFiles = new ArrayList<>();
        sampleFileMap.put(sampleResultsPath, sampleResultsFiles);
        // The type must be exactly "DNA" or "RNA"; the sheet parser has trimmed it, but case still
        // matters, so "dna" falls into the invalid-type error.
        if (sampleType.equals("DNA")) {
          File smallVariantsVCF =
              new File(findOneOfFiles(sampleResultsPath + File.separator + sample, "MergedSmallVariants"));
          CgwFileUtils.addToExistingFiles(smallVariantsVCF, sampleResultsFiles);
          File copyNumberVCF = new File(sampleResultsPath + File.separator + sample + "_CopyNumberVariants.vcf");
          CgwFileUtils.addToExistingFiles(copyNumberVCF, sampleResultsFiles);
          String sampleTmbPath = logsIntermediatesDir.getAbsolutePath() + File.separator
              + "Tmb" + File.separator + sample;
          List<File> sampleTmbFiles = new ArrayList<>();
          sampleFileMap.put(sampleTmbPath, sampleTmbFiles);
          File tmbJson = new File(sampleTmbPath + File.separator + sample + ".tmb.json");
          CgwFileUtils.addToExistingFiles(tmbJson, sampleTmbFiles);
          String sampleMsiPath = logsIntermediatesDir.getAbsolutePath() + File.separator
              + "Msi" + File.separator + sample;
          List<File> sampleMsiFiles = new ArrayList<>();
          sampleFileMap.put(sampleMsiPath, sampleMsiFiles);
          File msiJson = new File(sampleMsiPath + File.separator + sample + ".msi.json");
          CgwFileUtils.addToExistingFiles(msiJson, sampleMsiFiles);
        } else if (sampleType.equals("RNA")) {
          File allFusionsCSV = new File(sampleResultsPath + File.separator + sample + "_AllFusions.csv");
          CgwFileUtils.addToExistingFiles(allFusionsCSV, sampleResultsFiles);
          File spliceVariantsVCF = new File(sampleResultsPath + File.separator + sample + "_SpliceVariants.vcf");
          CgwFileUtils.addToExistingFiles(spliceVariantsVCF, sampleResultsFiles);
        } else if (sampleType.equals("")) {
          throw new RuntimeException("The Sample_Type value in the sample sheet is empty for " + sample
              + ". Please make sure the Sample_Type is either 'DNA' or 'RNA'.");
        } else {
          throw new RuntimeException(sampleType + " is not a valid sample type for " + sample
            + ". Please make sure the Sample_Type in the sample sheet is either 'DNA' or 'RNA'.");
        }
      }
    }
    return sampleFileMap;
  }

  /**
   * HT version of the v2 file gathering; it differs only in taking the merged small-variant VCF as
   * the .genome.vcf name directly instead of letting findOneOfFiles choose.
   */
  private Map<String, List<File>> retrieveTSO500htDNAValidatedSampleFiles(Map<String, Boolean> sampleAnalysisStatusMap,
                                                                       Map<String, Map<String, String>> sampleFeaturesMap,
                                                                       File resultsDir, File logsIntermediatesDir) {
    Map<String, List<File>> sampleFileMap = new HashMap<>();
    for (String sample : sampleAnalysisStatusMap.keySet()) {
      if (sampleAnalysisStatusMap.get(sample)) {
        String pairIDPath = sampleFeaturesMap.get(sample).get("pairId");
        String sampleType = sampleFeaturesMap.get(sample).get("sampleType");
        String sampleResultsPath = null;
        if (!pairIDPath.equals(sample) && !pairIDPath.isEmpty()) {
          sampleResultsPath = resultsDir.getAbsolutePath() + File.separator + pairIDPath + File.separator + sample;
        } else {
          sampleResultsPath = resultsDir.getAbsolutePath() + File.separator + sample;
        }
        List<File> sampleResultsFiles = new ArrayList<>();
        sampleFileMap.put(sampleResultsPath, sampleResultsFiles);
        if (sampleType.equals("DNA")) {
          // Always builds Results/.../<sample>_MergedSmallVariants.genome.vcf; the list receives
          // it through addToExistingFiles.
          File smallVariantsVCF = new File(sampleResultsPath + File.separator + sample + "_MergedSmallVariants.genome.vcf");
          CgwFileUtils.addToExistingFiles(smallVariantsVCF, sampleResultsFiles);
          File copyNumberVCF = new File(sampleResultsPath + File.separator + sample + "_CopyNumberVariants.vcf");
          CgwFileUtils.addToExistingFiles(copyNumberVCF, sampleResultsFiles);
          String sampleTmbPath = logsIntermediatesDir.getAbsolutePath() + File.separator
                  + "Tmb" + File.separator + sample;
          List<File> sampleTmbFiles = new ArrayList<>();
          sampleFileMap.put(sampleTmbPath, sampleTmbFiles);
          File tmbJson = new File(sampleTmbPath + File.separator + sample + ".tmb.json");
          CgwFileUtils.addToExistingFiles(tmbJson, sampleTmbFiles);
          String sampleMsiPath = logsIntermediatesDir.getAbsolutePath() + File.separator
                  + "Msi" + File.separator + sample;
          List<File> sampleMsiFiles = new ArrayList<>();
          sampleFileMap.put(sampleMsiPath, sampleMsiFiles);
          File msiJson = new File(sampleMsiPath + File.separator + sample + ".msi.json");
          CgwFileUtils.addToExistingFiles(msiJson, sampleMsiFiles);
        } else if (sampleType.equals("RNA")) {
          File allFusionsCSV = new File(sampleResultsPath + File.separator + sample + "_AllFusions.csv");
          CgwFileUtils.addToExistingFiles(allFusionsCSV, sampleResultsFiles);
          File spliceVariantsVCF = new File(sampleResultsPath + File.separator + sample + "_SpliceVariants.vcf");
          CgwFileUtils.addToExistingFiles(spliceVariantsVCF, sampleResultsFiles);
        } else if (sampleType.equals("")) {
          throw new RuntimeException("The Sample_Type value in the sample sheet is empty for " + sample
                  + ". Please make sure the Sample_Type is either 'DNA' or 'RNA'.");
        } else {
          throw new RuntimeException(sampleType + " is not a valid sample type for " + sample
                  + ". Please make sure the Sample_Type in the sample sheet is either 'DNA' or 'RNA'.");
        }
      }
    }
    return sampleFileMap;
  }

  /**
   * ctDNA version of the file gathering: folders are always Results/<sample> (no Pair_ID), only
   * DNA is accepted, and DNA samples also get <sample>_Fusions.csv from the same folder.
   */
  private Map<String, List<File>> retrieveTSO500ctDNAValidatedSampleFiles(Map<String, Boolean> sampleAnalysisStatusMap,
                                                                          Map<String, Map<String, String>> sampleFeaturesMap,
                                                                          File resultsDir, File logsIntermediatesDir) {
    Map<String, List<File>> sampleFileMap = new HashMap<>();
    for (String sample : sampleAnalysisStatusMap.keySet()) {
      if (sampleAnalysisStatusMap.get(sample)) {
        String sampleType = sampleFeaturesMap.get(sample).get("sampleType");
        String sampleResultsPath = resultsDir.getAbsolutePath() + File.separator + sample;
        List<File> sampleResultsFiles = new ArrayList<>();
        sampleFileMap.put(sampleResultsPath, sampleResultsFiles);
        if (sampleType.equals("DNA")) {
          File smallVariantsVCF = new File(findOneOfFiles(sampleResultsPath + File.separator + sample, "MergedSmallVariants"));
          CgwFileUtils.addToExistingFiles(smallVariantsVCF, sampleResultsFiles);
          File copyNumberVCF = new File(sampleResultsPath + File.separator + sample + "_CopyNumberVariants.vcf");
          CgwFileUtils.addToExistingFiles(copyNumberVCF, sampleResultsFiles);
          String sampleTmbPath = logsIntermediatesDir.getAbsolutePath() + File.separator
              + "Tmb" + File.separator + sample;
          List<File> sampleTmbFiles = new ArrayList<>();
          sampleFileMap.put(sampleTmbPath, sampleTmbFiles);
          File tmbJson = new File(sampleTmbPath + File.separator + sample + ".tmb.json");
          CgwFileUtils.addToExistingFiles(tmbJson, sampleTmbFiles);
          String sampleMsiPath = logsIntermediatesDir.getAbsolutePath() + File.separator
              + "Msi" + File.separator + sample;
          List<File> sampleMsiFiles = new ArrayList<>();
          sampleFileMap.put(sampleMsiPath, sampleMsiFiles);
          File msiJson = new File(sampleMsiPath + File.separator + sample + ".msi.json");
          CgwFileUtils.addToExistingFiles(msiJson, sampleMsiFiles);
          // The fusions CSV lives in the sample's results folder next to the VCFs, so it joins the
          // same list.
          File allFusionsCSV = new File(sampleResultsPath + File.separator + sample + "_Fusions.csv");
          CgwFileUtils.addToExistingFiles(allFusionsCSV, sampleResultsFiles);

        } else if (sampleType.equals("")) {
          throw new RuntimeException("The Sample_Type value in the sample sheet is empty for " + sample
              + ". Please make sure the Sample_Type is 'DNA'");
        } else {
          throw new RuntimeException(sampleType + " is not a valid sample type for " + sample
              + ". Please make sure the Sample_Type in the sample sheet is 'DNA'.");
        }
      }
    }
    return sampleFileMap;
  }

  /**
   * Checks a v1 BCL sheet: the [Header] must contain an Experiment Name from five allowed values,
   * the [Data] header must precede the samples, and every sample row needs a Description of DNA or
   * RNA. The experiment name decides whether at least one DNA row, one RNA row, or both are
   * required.
   */
  private void validateSampleSheetForBCLRun(String sampleSheetPath) {
    File sampleSheet = new File(sampleSheetPath);
    if (!sampleSheet.exists()) {
      throw new RuntimeException("Sample sheet file not found at " + sampleSheetPath);
    }
    boolean sampleReadStarted = false;
    boolean experimentNameRowPresent = false;
    // Both requirements start satisfied; the Experiment Name line clears the ones that name needs,
    // and matching Description values set them again.
    boolean dnaRequirementSatisfied = true;
    boolean rnaRequirementSatisfied = true;
    String experimentName = "";
    int lineNumber = 0;
    try (BufferedReader br = Files.newBufferedReader(Paths.get(sampleSheetPath))) {
      String previousLine = "";
      int sampleIdIndex = -1;
      int sampleNameIndex = -1;
      int descriptionIndex = -1;
      for (String line : br.lines().collect(Collectors.toList())) {
        lineNumber++;
        // This reader has no end-of-block check, so every line after the [Data] header up to end
        // of file is treated as a sample row and must have at least 3 fields.
        if (sampleReadStarted) {
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (lineValues.size() < 3) {
            throw new RuntimeException(
                "Less than 3 values found on line " + lineNumber + " in samplesheet.");
          }
          LOGGER.info("line info is " + lineValues);
          String sampleId = "";
          String sampleName = "";
          String description = "";
          if (sampleIdIndex > -1) {
            sampleId = lineValues.get(sampleIdIndex);
          }
          if (sampleNameIndex > -1) {
            sampleName = lineValues.get(sampleNameIndex);
          }
          if (descriptionIndex > -1) {
            description = lineValues.get(descriptionIndex);
          } else {
            throw new RuntimeException(
                "The Description column should be under [Data] in the sample sheet. It appears to"
                    + " be missing. Please fix this.");
          }
          if (sampleName.equals("") && sampleId.equals("")) {
            throw new RuntimeException("There appears to be an empty sample for line "
                + lineNumber + " under [Data] in the sample sheet. Please fix this.");
          }
          if (sampleId.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample ID: " + sampleId
                    + ". Please remove this.");
          }
          if (sampleName.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample name: " + sampleName
                    + ". Please remove this.");
          }
          if (description.trim().equals("DNA")) {
            dnaRequirementSatisfied = true;
          } else if (description.trim().equals("RNA")) {
            rnaRequirementSatisfied = true;
          } else {
            throw new RuntimeException(
                "Under [Data], the value in the Description column of the sample sheet should read"
                    + " 'DNA' or 'RNA' (without the quotes). Please fix this for the following "
                    + "sample with Sample_ID of " + sampleId + " and " + "Sample_Name" + " of " +
                    sampleName);
          }
        }
        if (line.trim().startsWith("Experiment Name")) {
          experimentNameRowPresent = true;
          // A limit of 3 keeps any further commas in the third part, so "Experiment Name,TSO500
          // DNA,," gives "TSO500 DNA" as the value.
          List<String> lineValues = Arrays.asList(line.split(",", 3));
          experimentName = lineValues.get(1).trim();
          if (!experimentName.equals("TSO500 DNA + TST170 RNA") &&
              !experimentName.equals("TSO500 DNA") &&
              !experimentName.equals("TST170 DNA") &&
              !experimentName.equals("TST170 RNA") &&
              !experimentName.equals("TST170 DNA + TST170 RNA")) {
            throw new RuntimeException("Please make sure the 'Experiment Name' in the sample sheet"
                + " has one of the following values assigned to it: TSO500 DNA + TST170 RNA, "
                + "TSO500 DNA, TST170 DNA, TST170 RNA, TST170 DNA + TST170 RNA");
          }
          // For "TSO500 DNA + TST170 RNA" both flags are cleared, so the sheet needs at least one
          // DNA row and one RNA row; "TST170 RNA" needs only an RNA row.
          if (experimentName.equals("TSO500 DNA + TST170 RNA") ||
              experimentName.equals("TST170 DNA + TST170 RNA")) {
            dnaRequirementSatisfied = false;
            rnaRequirementSatisfied = false;
          } else if (experimentName.equals("TSO500 DNA") ||
              experimentName.equals("TST170 DNA")) {
            dnaRequirementSatisfied = false;
          } else if (experimentName.equals("TST170 RNA")) {
            rnaRequirementSatisfied = false;
          }
        }
        // Section detection here is case-sensitive and matches only a line starting "[Data]", and
        // the Experiment Name row must already have been seen by then.
        if (previousLine.trim().startsWith("[Data]")) {
          if (!experimentNameRowPresent) {
            throw new RuntimeException("Please make sure there is a row for 'Experiment Name' under"
                + " [Header] in the sample sheet. It should have one of the following values"
                + " assigned to it: TSO500 DNA + TST170 RNA, TSO500 DNA, TST170 DNA, TST170 RNA,"
                + " TST170 DNA + TST170 RNA");
          }
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (!lineValues.contains("Sample_ID") && !lineValues.contains("Sample_Name")) {
            throw new RuntimeException(
                "Please make sure there is a column header under [Data] for Sample_ID and/or"
                    + " Sample_Name");
          }
          for (int i = 0; i < lineValues.size(); i++) {
            if (lineValues.get(i).trim().equals("Sample_ID")) {
              sampleIdIndex = i;
            } else if (lineValues.get(i).trim().equals("Sample_Name")) {
              sampleNameIndex = i;
            } else if (lineValues.get(i).trim().equals("Description")) {
              descriptionIndex = i;
            }
          }
          sampleReadStarted = true;
        }
        previousLine = line;
      }
      // Checked after the whole file is read, so the required sample kinds may appear in any order
      // within [Data].
      if (!dnaRequirementSatisfied) {
        throw new RuntimeException("There should be at least one DNA sample listed under the"
            + " Description column of the sample sheet since the 'Experiment name' is: "
            + experimentName + ". Please fix this.");
      }
      if (!rnaRequirementSatisfied) {
        throw new RuntimeException("There should be at least one RNA sample listed under the"
            + " Description column of the sample sheet since the 'Experiment name' is: "
            + experimentName + ". Please fix this.");
      }
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while reading sample sheet file, please contact administrator.", e);
    }
  }

  /**
   * Checks a v2 BCL sheet: an Experiment Name row must precede [Data], and each sample row needs a
   * Sample_Type of DNA or RNA; unlike v1 the value of the experiment name is not checked, and the
   * block ends at the next bracketed line.
   */
  private void validateSampleSheetForBCLTSO500V2Run(String sampleSheetPath, String sequenceFileType) {
    File sampleSheet = new File(sampleSheetPath);
    if (!sampleSheet.exists()) {
      throw new RuntimeException("Sample sheet file not found at " + sampleSheetPath);
    }
    boolean sampleReadStarted = false;
    boolean experimentNameRowPresent = false;
    int lineNumber = 0;
    try (BufferedReader br = Files.newBufferedReader(Paths.get(sampleSheetPath))) {
      String previousLine = "";
      int sampleIdIndex = -1;
      int sampleNameIndex = -1;
      int sampleTypeIndex = -1;
      for (String line : br.lines().collect(Collectors.toList())) {
        lineNumber++;
        if (sampleReadStarted) {
          // If next block starts, stop reading sample lines
          if (Pattern.compile("\\[(.*?)]").matcher(line.trim().toLowerCase()).find()) {
            sampleReadStarted = false;
            continue;
          }
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (lineValues.size() < 3) {
            throw new RuntimeException(
                "Less than 3 values found on line " + lineNumber + " in samplesheet.");
          }
          LOGGER.info("line info is " + lineValues);
          String sampleId = "";
          String sampleName = "";
          String sampleType = "";
          if (sampleIdIndex > -1) {
            sampleId = lineValues.get(sampleIdIndex);
          }
          if (sampleNameIndex > -1) {
            sampleName = lineValues.get(sampleNameIndex);
          }
          if (sampleTypeIndex > -1) {
            sampleType = lineValues.get(sampleTypeIndex);
          } else {
            throw new RuntimeException(
                "The Sample_Type column should be under [Data] in the sample sheet. It appears to"
                    + " be missing. Please fix this.");
          }
          if (sampleName.equals("") && sampleId.equals("")) {
            throw new RuntimeException("There appears to be an empty sample for line "
                + lineNumber + " under [Data] in the sample sheet. Please fix this.");
          }
          if (sampleId.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample ID: " + sampleId
                    + ". Please remove this.");
          }
          if (sampleName.contains(" ")) {
            throw new RuntimeException(
                "There appears to be a space in the sample sheet for the sample name: " + sampleName
                    + ". Please remove this.");
          }
          if (!(sampleType.trim().equals("DNA") || sampleType.trim().equals("RNA"))) {
            throw new RuntimeException(
                "Under [Data], the value in the Sample Type column of the sample sheet should read"
                    + " 'DNA' or 'RNA' (without the quotes). Please fix this for the following "
                    + "sample with Sample_ID of " + sampleId + " and " + "Sample_Name" + " of " +
                    sampleName);
          }
        }
        if (line.trim().startsWith("Experiment Name")) {
          experimentNameRowPresent = true;
        }
        // Applies only to v2.2: any line starting "InstrumentType" in any case must contain
        // "nextseq" once lowercased, so "InstrumentType,NextSeq2000" passes.
        if (line.trim().toLowerCase().startsWith("instrumenttype")
            && "TSO500 (v2.2) BCL".equals(sequenceFileType)
            && !Pattern.compile("nextseq").matcher(line.trim().toLowerCase()).find()) {
          throw new RuntimeException("There appears to be a InstrumentType that is not NextSeq." +
              " This is not supported in TSO500 (v2.2) BCL.");
        }
        // Same lookbehind as the other readers, so "[BCLConvert_Data]" never starts the sample
        // block.
        if (Pattern.compile("((?<!bclconvert[\\_])data)]").matcher(previousLine.trim().toLowerCase()).find()) {
          if (!experimentNameRowPresent) {
            throw new RuntimeException("Please make sure there is a row for 'Experiment Name' under"
                + " [Header] in the sample sheet.");
          }
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          if (!lineValues.contains("Sample_ID") && !lineValues.contains("Sample_Name")) {
            throw new RuntimeException(
                "Please make sure there is a column header under [Data] for Sample_ID and/or"
                    + " Sample_Name");
          }
          for (int i = 0; i < lineValues.size(); i++) {
            if (lineValues.get(i).trim().equals("Sample_ID")) {
              sampleIdIndex = i;
            } else if (lineValues.get(i).trim().equals("Sample_Name")) {
              sampleNameIndex = i;
            } else if (lineValues.get(i).trim().equals("Sample_Type")) {
              sampleTypeIndex = i;
            }
          }
          sampleReadStarted = true;
        }
        previousLine = line;
      }
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while reading sample sheet file, please contact administrator.", e);
    }
  }

  /**
   * Turns a spreadsheet cell into text: string, boolean and numeric cells give their value, while
   * null, blank, error and formula cells give an empty string.
   */
  private String getCellValue(Cell cell) {
    if (cell != null) {
      switch (cell.getCellTypeEnum()) {
        case STRING:
          return cell.getStringCellValue();
        case BOOLEAN:
          return String.valueOf(cell.getBooleanCellValue());
        case NUMERIC:
          // Numeric cells always come back as a double's text, so a cell holding 123 yields
          // "123.0".
          return String.valueOf(cell.getNumericCellValue());
        case _NONE:
        case BLANK:
        case ERROR:
        case FORMULA:
        default:
          break;
      }
    }
    return "";
  }

  /**
   * Requires exactly one xls or xlsx path from CgwFileUtils.getFilesPath for the run folder; zero
   * or several found paths stop the upload.
   */
  private String getExcelFilePath(String runFolderPath) throws IOException {
    List<String> filePaths = CgwFileUtils
        .getFilesPath("", runFolderPath, true, "xls", "xlsx");
    if (filePaths.size() == 0) {
      throw new RuntimeException(
          "Sample sheet file not found at " + runFolderPath);
    }
    if (filePaths.size() > 1) {
      LOGGER.info("Excel filePaths: " + filePaths);
      throw new RuntimeException(
          "there are more than one Sample sheet file at " + runFolderPath);
    }
    return filePaths.get(0);
  }

  /**
   * Compares the two files as sets of lines, so line order and repeated lines are ignored: lines
   * "x","y","x" and "y","x" count as the same content.
   */
  private boolean isSameContentInFiles(String firstFilePath, String secondFilePath) throws IOException {
    HashSet<String> firstFileContent = new HashSet<>(FileUtils.readLines(new File(firstFilePath)));
    HashSet<String> secondFileContent = new HashSet<>(FileUtils.readLines(new File(secondFilePath)));
    return CollectionUtils.isEqualCollection(firstFileContent, secondFileContent);
  }

  /**
   * Prefers a candidate whose file name is exactly SampleSheet.csv; otherwise every pair of
   * candidates must have the same content, and the first path is used. For three candidates this
   * makes three pairwise comparisons and fails on the first differing pair.
   */
  private String getMainSampleSheetPathFromAllSampleSheets(List<String> filePaths, String runFolderPath) throws IOException {
    String mainSampleSheetPath = "";
    if (filePaths.size() == 0) {
      throw new RuntimeException(
        "Sample sheet file not found at " + runFolderPath);
    }
    if (filePaths.size() > 0) {
      for (String filePath : filePaths) {
        // Matching the separator and name together requires the file name itself to be exactly
        // "SampleSheet.csv", not merely to end with it, so "OldSampleSheet.csv" does not match.
        if (filePath.endsWith(File.separator + "SampleSheet.csv")) {
          mainSampleSheetPath = filePath;
          break;
        }
      }
      if (mainSampleSheetPath.equals("")) {
        LOGGER.info("Unable to find SampleSheet.csv. Looking through other sample sheet(s)"
            + " to identify substitute sample sheet file.");
        // Each unordered pair is compared once, with j starting after i.
        for (int i = 0; i < filePaths.size(); i++) {
          for (int j = i + 1; j < filePaths.size(); j++) {
            if (!isSameContentInFiles(filePaths.get(i), filePaths.get(j))) {
              LOGGER.info("Conflicting sample sheets: " + filePaths.get(i) + ", " + filePaths.get(j));
              throw new RuntimeException("The following two sample sheets have different content: "
                  + filePaths.get(i) + ", " + filePaths.get(j) + "."
                  + " Please rename the main sample sheet you would like to use to SampleSheet.csv.");
            }
          }
        }
        mainSampleSheetPath = filePaths.get(0);
        LOGGER.info("All other sample sheet(s) are identical. Copying this"
            + " file to create SampleSheet.csv: " + mainSampleSheetPath);
      }
      return mainSampleSheetPath;
    }
    return mainSampleSheetPath;
  }

  /**
   * Reads the first sheet of the CMA workbook row by row, copies each sample's files into a staged
   * BaseCalls folder, creates empty R1 and R2 fastq placeholders, and builds a CSV [Data] block
   * with lanes and barcodes. Accession numbers are then checked against the API, and
   * SampleSheet.csv is written into the staged folder, which is returned. Row 1 is the header, and
   * reading stops at the first row whose accession and sample file name are both empty.
   */
  private File validateCMASampleSheet(String runFolderPath, String username, String password, String runType) {
    try {
      String sampleSheetPath = getExcelFilePath(runFolderPath);
      File sampleSheetFile = new File(sampleSheetPath);
      if (!sampleSheetFile.exists()) {
        throw new RuntimeException("Sample sheet file not found at " + runFolderPath);
      }
      int lineNumber = 0;
      Workbook workbook;
      try (FileInputStream inputStream = new FileInputStream(sampleSheetFile)) {
        workbook = sampleSheetPath.endsWith(".xlsx")
            ? new XSSFWorkbook(inputStream) : new HSSFWorkbook(inputStream);
      }
      Sheet sampleSheet = workbook.getSheetAt(0);
      Set<String> accessionNumbers = new HashSet<>();
      List<String> linesWithSequencingDetails = new ArrayList<>();
      linesWithSequencingDetails.add("[Data]");
      // Split once so each data row can pick its barcode by position.
      List<String> barcodesList = Arrays.asList(barcodes.split(",") );
      File runDirFile = sampleSheetFile.getParentFile();
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
      File temp = new File(tempFolder);
      if (!temp.exists() && !temp.mkdirs()) {
        throw new IOException("Could not create directory " + temp);
      }
      // The staged folder name is the current date as yyMMdd followed by "_CMA_" and the run
      // folder name, for example yyMMdd_CMA_Run7.
      File tempRunFolder = new File(temp, dateFormat.format(new Date()) + "_CMA_" +
          runDirFile.getName());
      String baseCallPath = "Data" + File.separator + "Intensities" + File.separator + "BaseCalls";
      File destinationDir = new File(tempRunFolder, baseCallPath);
      // Clears any BaseCalls left from an earlier attempt on the same day and folder before
      // recreating it.
      FileUtils.deleteDirectory(destinationDir);
      destinationDir.mkdirs();
      for (int rowIndex = 0; rowIndex <= sampleSheet.getLastRowNum(); rowIndex++) {
        Row nextRow = sampleSheet.getRow(rowIndex);
        lineNumber = rowIndex + 1;
        // Row 1 produces the CSV header instead of a sample line; every later row is a sample.
        if (lineNumber > 1) {
          // A row with no cells is blank and ends the sheet like a row with empty key values.
          if (nextRow == null || nextRow.getLastCellNum() < 0) {
            break;
          }
          List<String> lineValues = new ArrayList<>();
          for (int cellIndex = 0; cellIndex < nextRow.getLastCellNum(); cellIndex++) {
            Cell cell = nextRow.getCell(cellIndex);
            lineValues.add(getCellValue(cell));
          }
          // Affymetrix rows need at least 4 cells, Agilent rows at least 2; the counts come from
          // getLastCellNum, so trailing empty cells do not count.
          if (((runType.equals("Affymetrix CMA")) && (lineValues.size() < 4))
              || ((runType.equals("Agilent CMA")) && (lineValues.size() < 2))) {
            throw new RuntimeException(
                "Less than 4 values found on line " + lineNumber + " in samplesheet.");
          }
          LOGGER.info("line info is " + lineValues);
          String accessionNumber = lineValues.get(0);
          // Affymetrix takes the sample file name from column 4 and its subfolder from column 2;
          // Agilent takes it from column 2, with an optional TIF name in column 3.
          String sampleFileName = runType.equals("Affymetrix CMA") ?
          lineValues.get(3) : lineValues.get(1);
          String tifFileName = runType.equals("Agilent CMA") && (lineValues.size() >= 3)
          ? lineValues.get(2) : null;
          // The first row with both key values empty ends the sheet, so rows after a blank
          // separator are never read.
          if (StringUtils.isEmpty(accessionNumber) && StringUtils.isEmpty(sampleFileName)) {
            break;
          }
          if (StringUtils.isEmpty(accessionNumber)) {
            throw new RuntimeException("Accession number is empty on line " + lineNumber
                + " in samplesheet.");
          }
          if (StringUtils.isEmpty(sampleFileName)) {
            throw new RuntimeException("Sample file name is empty on line " + lineNumber
                + " in samplesheet.");
          }
          String sampleFilePath = sampleSheetFile.getParent();
          // Affymetrix files are looked up in a subfolder named by column 2 next to the workbook;
          // Agilent files in the workbook's own folder.
          sampleFilePath = runType.equals("Affymetrix CMA") ? sampleFilePath + File.separator
              + lineValues.get(1) : sampleFilePath;
          List<String> filePaths = new ArrayList<>();
          // Affymetrix samples need both a cychp file and a txt file whose names start with the
          // sample file name; each missing kind aborts.
          if (runType.equals("Affymetrix CMA")) {
            filePaths = CgwFileUtils
              .getFilesPath(sampleFileName, sampleFilePath, false, "cychp");
            if (filePaths.size() == 0) {
              throw new RuntimeException("Cychp files not found for accession number "
                  + accessionNumber + ".");
            }
            List<String> txtFilePaths = CgwFileUtils
              .getFilesPath(sampleFileName, sampleFilePath, false, "txt");
            if (txtFilePaths.size() == 0) {
              throw new RuntimeException("txt files not found for accession number "
                  + accessionNumber + ".");
            }
            filePaths.addAll(txtFilePaths);
          } else if (runType.equals("Agilent CMA")) {
            filePaths = CgwFileUtils
                .getFilesPath(sampleFileName, sampleFilePath, false, "zip");
              if (filePaths.size() == 0) {
                throw new RuntimeException("Zip files not found for accession number "
                  + accessionNumber + ".");
              }
            if (tifFileName != null) {
              filePaths.addAll(
                  CgwFileUtils
                .getFilesPath(tifFileName, sampleFilePath, false, "tif")
              );
            }
          }
          LOGGER.info("Copying files to BaseCalls folder: " + destinationDir.getAbsolutePath());
          for (String eachFilePath : filePaths) {
            FileUtils.copyFileToDirectory(new File(eachFilePath), destinationDir);
          }
          accessionNumbers.add(accessionNumber);
          // Rows cycle through lanes and move to the next barcode after every maxLaneNumber rows:
          // with 4 lanes, sheet rows 2 to 5 get lanes 1 to 4 with barcode 0, and row 6 gets lane 1
          // with barcode 1.
          Integer laneNumber =
            ((lineNumber - 2) % maxLaneNumber) + 1;
          String barcode = barcodesList.get((lineNumber - 2 ) / maxLaneNumber);
          // Spaces become underscores so the name can go into the CSV and file names, for example
          // "Sample A" becomes "Sample_A".
          sampleFileName = sampleFileName.replaceAll(" ", "_");
          linesWithSequencingDetails.add(sampleFileName + "," + sampleFileName + "," +
          accessionNumber + "," + laneNumber + "," + barcode + ",");
          // Each sample gets two empty fastq files numbered from 1 by row; sheet row 3 in lane 2
          // named "Sample_A" gives Sample_A_S2_L002R1_001.fastq.gz and its R2 twin.
          new File(destinationDir, sampleFileName + "_S" + (lineNumber - 1) +
          "_L" + String.format("%03d", laneNumber) + "R1_001.fastq.gz").createNewFile();
          new File(destinationDir, sampleFileName + "_S" + (lineNumber - 1) +
          "_L" + String.format("%03d", laneNumber) + "R2_001.fastq.gz").createNewFile();
        }
        else {
          // This header has 6 columns, matching the 6 values each sample line carries (the last
          // one empty), which createSequencerRunForCMA later requires.
          linesWithSequencingDetails.add("Sample_ID,Sample_Name,Accession_Number,Lane,index,Description");
        }
      }
      // Runs after all files are staged, so an unknown accession number still leaves the copied
      // files in the temp folder.
      validateAccessionNumbers(accessionNumbers, username, password);
      LOGGER.info("preparing sample sheet with barcodes and lanes");
      // The file holds "[Data]", the header, then one line per sample, joined with newlines and no
      // trailing newline.
      BufferedWriter writer = Files.newBufferedWriter(Paths.get(tempRunFolder.getAbsolutePath()
      + File.separator + "SampleSheet.csv"));
      writer.write(String.join("\n",linesWithSequencingDetails));
      writer.close();
      return tempRunFolder;
    } catch (IOException | ParseException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while reading sample sheet file, please contact administrator.", e);
    } catch (HttpStatusCodeException e) {
      e.printStackTrace();
      throw new RuntimeException(e.getResponseBodyAsString());
    }
  }

  /**
   * Looks up each distinct accession once, since the set removes duplicates, collects every one
   * the API does not return, and throws once listing all of them.
   */
  private void validateAccessionNumbers(Set<String> accessionNumbers, String username,
      String password) throws IOException, ParseException {
    LOGGER.info("Validating accession numbers: " + String.join(",", accessionNumbers));
    List<String> invalidAccessionNumbers = new ArrayList<>();
    for (String accessionNumber: accessionNumbers) {
      CaseDto caseDto = getCaseDetails(accessionNumber, username, password);
      if (caseDto == null) {
        invalidAccessionNumbers.add(accessionNumber);
      }
    }
    if (invalidAccessionNumbers.size() > 0) {
      String errMsg = "The following accession numbers are not present in CGW: " + String.join(",", invalidAccessionNumbers);
      LOGGER.error(errMsg);
      throw new RuntimeException(errMsg);
    }
  }

  /**
   * Queries cases by accession number with the caller's credentials and returns the first returned
   * case whose accession equals the input exactly, or null when none does.
   */
  private CaseDto getCaseDetails(String accessionNumber, String username, String password) {
    String getCasesUrl = restCallerService.getReqUrl("/case?accessionNumber="+accessionNumber);
    HttpEntity<String> httpEntity = new HttpEntity<String>("parameters",
    restCallerService.getReqHeaders(username, password, null));
    ResponseEntity<CaseDto[]> casesResponse =
        restTemplate.exchange(getCasesUrl, HttpMethod.GET, httpEntity, CaseDto[].class);
    // The response is scanned for an exact match because the query may return cases whose
    // accession only resembles the one asked for.
    for (CaseDto eachCase : casesResponse.getBody()) {
      if (accessionNumber.equals(eachCase.getAccessionNumber())) {
        return eachCase;
      }
    }
    return null;
  }

  /**
   * Reads back the generated CMA SampleSheet.csv, looks up each accession's case, and groups rows
   * by case id: one paired-end sequencer run per case named after the staged folder, with a
   * specimen per row, and one informatics job request per case listing each accession with its
   * lane and barcode entries. Runs are posted before jobs.
   */
  private void createSequencerRunForCMA(String sampleSheetPath, String username, String password) {
    LOGGER.info("Creating sequencer runs");
    File sampleSheet = new File(sampleSheetPath);
    if (!sampleSheet.exists()) {
      throw new RuntimeException("Sample sheet file not found at " + sampleSheetPath);
    }
    int lineNumber = 0;
    try (BufferedReader br = Files.newBufferedReader(Paths.get(sampleSheetPath))) {
      String runDir = sampleSheet.getParentFile().getName();
      Map<Long, SequencerRunDto> sequencerRunRequestDataMap = new HashMap<>();
      Map<Long, Map<String, List<SequencerRunInfoDto>>> sequencerRunInfoMap = new HashMap<>();
      for (String line : br.lines().collect(Collectors.toList())) {
        lineNumber++;
        if (lineNumber > 2) {
          List<String> lineValues = Arrays.asList(line.split(",", -2));
          // Each generated line ends with a comma, and the negative limit keeps that trailing
          // empty field, giving exactly 6 values.
          if (lineValues.size() != 6) {
            throw new RuntimeException(
                "Less than 6 values found on line " + lineNumber + " in samplesheet.");
          }
          LOGGER.info("line info is " + lineValues);
          String accessionNumber = lineValues.get(2);
          String laneNumber = lineValues.get(3);
          String barcode = lineValues.get(4);
          CaseDto caseDto = getCaseDetails(accessionNumber, username, password);
          // Several accession numbers can map to one case, so their specimens accumulate in the
          // same run request.
          if(!sequencerRunRequestDataMap.containsKey(caseDto.getId())) {
            sequencerRunRequestDataMap.put(caseDto.getId(), new SequencerRunDto("pairedEnd",
             runDir, new ArrayList<>()));
          }
          sequencerRunRequestDataMap.get(caseDto.getId()).getSpecimens().add(new SpecimenDto(
          accessionNumber, laneNumber, barcode));
          if (!sequencerRunInfoMap.containsKey(caseDto.getId())) {
            sequencerRunInfoMap.put(caseDto.getId(), new HashMap<>());
          }
          if (!sequencerRunInfoMap.get(caseDto.getId()).containsKey(accessionNumber)) {
            sequencerRunInfoMap.get(caseDto.getId()).put(accessionNumber, new ArrayList<>());
          }
          sequencerRunInfoMap.get(caseDto.getId()).get(accessionNumber).add(
          new SequencerRunInfoDto(runDir, laneNumber, barcode));
        }
      }
      // Built from the grouped run info: for each case, one job input per accession number
      // carrying all of that accession's lane and barcode entries.
      Map<Long, InformaticsJobReqDto> informaticsJobRequestDataMap = new HashMap<>();
      for (Long caseId : sequencerRunInfoMap.keySet()) {
        List<InformaticsJobInputDto> informaticsJobInputs = new ArrayList<>();
        for (String accessionNumber : sequencerRunInfoMap.get(caseId).keySet()) {
          informaticsJobInputs.add(new InformaticsJobInputDto(accessionNumber,
          sequencerRunInfoMap.get(caseId).get(accessionNumber)));
        }
        informaticsJobRequestDataMap.put(caseId, new InformaticsJobReqDto(informaticsJobInputs));
      }
      // All sequencer runs are posted before any informatics job, and an HTTP error in either
      // stops the rest and is rethrown with the response body.
      sendSequencerRunToApi(sequencerRunRequestDataMap, username, password);
      sendInformaticsJobToApi(informaticsJobRequestDataMap, username, password);
    } catch (IOException e) {
      LOGGER.error(e);
      throw new RuntimeException(
          "Error while reading sample sheet file, please contact administrator.", e);
    } catch (HttpStatusCodeException e) {
      throw new RuntimeException(e.getResponseBodyAsString() + ". Please contact administrator.");
    }
  }

  /**
   * Posts each case's sequencer run to the /sequencerRun endpoint with the caller's authentication
   * headers, one request per case.
   */
  private void sendSequencerRunToApi(Map<Long, SequencerRunDto> requestData, String username, String password)
      throws IOException {
    HttpHeaders headers = restCallerService.getReqHeaders(username, password, null);
    for (SequencerRunDto sequencerRunDto : requestData.values()) {
      HttpEntity httpEntity = new HttpEntity<SequencerRunDto>(sequencerRunDto, headers);
      String sequencerRunUrl = restCallerService.getReqUrl("/sequencerRun");
      restTemplate.exchange(sequencerRunUrl, HttpMethod.POST, httpEntity, String.class);
    }
  }

  /**
   * Posts each case's job request to /case/<caseId>/informaticsJobs, so every case gets its own
   * request.
   */
  private void sendInformaticsJobToApi(Map<Long, InformaticsJobReqDto> requestDataMap, String username, String password)
      throws IOException {
    HttpHeaders headers = restCallerService.getReqHeaders(username, password, null);
    for (Long caseId : requestDataMap.keySet()) {
      HttpEntity httpEntity = new HttpEntity<InformaticsJobReqDto>(requestDataMap.get(caseId), headers);
      String informaticsJobUrl = restCallerService.getReqUrl("/case/"+caseId+"/informaticsJobs");
      restTemplate.exchange(informaticsJobUrl, HttpMethod.POST, httpEntity, String.class);
    }
  }

  /**
   * For the MergedSmallVariants type, returns path + "_MergedSmallVariants.vcf" if that file
   * exists and otherwise the .genome.vcf name, without checking that the second file exists; for
   * ".../S1/S1" it yields ".../S1/S1_MergedSmallVariants.vcf" when present. For any other type it
   * returns an empty string. The callers in this class pass the same string literal, which Java
   * interns, so the reference comparison matches for them.
   */
  private String findOneOfFiles(String path, String type) {
    String setPath = "";
    if (type == "MergedSmallVariants") {
      if (new File(path+"_MergedSmallVariants.vcf").exists()) {
        setPath = path+"_MergedSmallVariants.vcf";
      } else {
        setPath = path+"_MergedSmallVariants.genome.vcf";
      }
    }
    return setPath;
  }
}
