/*
 * Gives the upload service run folders and sample sheets that each break one rule, and checks the
 * message of the RuntimeException it throws; it also checks lane assignment and where CMA sheets
 * end. failure() runs an upload with credentials and returns the exception text. write() puts a
 * file into a fresh temporary folder made for each test, turning '|' into line breaks. The context
 * starts with maxLaneNumber set to 2, and the CMA tests depend on that when rows wrap back to lane
 * 1.
 */
package com.dorraro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorraro.commandLine.ApplicationCommandLine;
import com.dorraro.view.SequencerTask;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The rules the upload jobs rest on: run IDs, sample sheets, analysis results and CMA lanes.
 * Sample sheets are written with '|' for a line break.
 */
@SpringBootTest(classes = ApplicationCommandLine.class, properties = "cgw.run.maxLaneNumber=2")
class SequncerServiceRulesTest {

    /**
     * This reuses the absolute resources path from UploadJobsTest, so both classes read the same
     * run folders.
     */
    static final String RUNS = UploadJobsTest.RUNS;

    @Autowired
    SequncerService sequncerService;

    @Autowired
    S3UploadService s3UploadService;

    /**
     * JUnit makes a new empty directory for each test, so files written by one test never show up
     * in another.
     */
    @TempDir
    Path runFolder;

    /**
     * The test fails unless the upload throws a RuntimeException; the returned message is the text
     * each rule test searches.
     */
    String failure(String runType, String fileType, String sampleSheet, String runId, String folder) {
        return assertThrows(RuntimeException.class, () -> sequncerService.uploadRunFolder(runType, fileType,
                sampleSheet, runId, folder, "lab@example.org", "secret", new SequencerTask())).getMessage();
    }

    String write(String name, String lines) throws Exception {
        Path file = runFolder.resolve(name);
        // The returned path string can be passed straight to the service as the sampleSheet
        // argument, or the folder can be passed instead so the service finds the file itself.
        Files.write(file, lines.replace('|', '\n').getBytes());
        return file.toString();
    }

    @ParameterizedTest
    @CsvSource(value = {"'';The run ID is missing", "RUN 1;can only contain alphanumeric characters",
            "A234567890123456789012345678901234567890123456;maximum of 45 characters"}, delimiter = ';')
    void runIdRules(String runId, String message) {
        // Run type, file type, sheet and folder are the same in every row, so only the run ID
        // changes between cases.
        String error = failure("Illumina", "tso500_v2_vcf", RUNS + "Tso2/SampleSheet.csv", runId, RUNS + "Tso2");
        assertTrue(error.contains(message), error);
    }

    @ParameterizedTest
    @CsvSource(value = {
            "TSO500 (v1.3.1) or TST170 (v1.0.1) BCL;[Data]|Sample_ID,Sample_Name,Description|S1,S1,DNA;row for 'Experiment Name'",
            "TSO500 (v1.3.1) or TST170 (v1.0.1) BCL;Experiment Name,Other|[Data]|Sample_ID,Sample_Name,Description|S1,S1,DNA;has one of the following values",
            "TSO500 (v1.3.1) or TST170 (v1.0.1) BCL;Experiment Name,TSO500 DNA + TST170 RNA|[Data]|Sample_ID,Sample_Name,Description|S1,S1,DNA;at least one RNA sample",
            "TSO500 (v1.3.1) or TST170 (v1.0.1) BCL;Experiment Name,TSO500 DNA|[Data]|Sample_ID,Sample_Name,Description|S1,S1,XNA;should read 'DNA' or 'RNA'",
            "TSO500 (v1.3.1) or TST170 (v1.0.1) BCL;Experiment Name,TSO500 DNA|[Data]|Sample_ID,Sample_Name,Kind|S1,S1,DNA;The Description column should be under [Data]",
            "TSO500 (v2) BCL;Experiment Name,X|[Data]|Sample_ID,Sample_Name,index|S1,S1,AAAA;The Sample_Type column should be under [Data]",
            "TSO500 (v2.2) BCL;Experiment Name,X|InstrumentType,MiSeq|[Data]|Sample_ID,Sample_Type,index|S1,DNA,AAAA;InstrumentType that is not NextSeq",
            "TSO500 (v2) BCL;Experiment Name,X|[Data]|Sample_ID,Sample_Type,index|S 1,DNA,AAAA;space in the sample sheet for the sample ID: S 1",
            "fastq;[Data]|Lane,Sample_Project,index|1,P,AAAA;column header under [Data] for Sample_ID",
            "fastq;[Data]|Sample_ID,Sample_Name,index|S9,S9,AAAA;Fastq files not found for sample name S9",
            "fastq;[Data]|Sample_ID,Sample_Name|S1,S1;Less than 3 values found on line 3"}, delimiter = ';')
    void runSampleSheetErrors(String fileType, String sampleSheet, String message) throws Exception {
        write("SampleSheet.csv", sampleSheet);
        // No sheet path or run ID is passed, so the service has to find SampleSheet.csv in the
        // folder on its own.
        String error = failure("Illumina", fileType, null, null, runFolder.toString());
        assertTrue(error.contains(message), error);
    }

    @Test
    void differingSampleSheetsWithoutSampleSheetCsvAreRefused() throws Exception {
        // The folder holds two sheets with other names and different sample rows but no
        // SampleSheet.csv, so there is no single sheet to pick.
        write("A_SampleSheet.csv", "[Data]|Sample_ID,Sample_Name,index|S1,S1,AAAA");
        write("B_SampleSheet.csv", "[Data]|Sample_ID,Sample_Name,index|S2,S2,AAAA");
        String error = failure("Illumina", "fastq", null, null, runFolder.toString());
        assertTrue(error.contains("have different content"), error);
    }

    @ParameterizedTest
    @CsvSource(value = {
            "tso500_v2_vcf;Tso2;[Data]|Sample_ID,Sample_Type,Pair_ID|S1,DNA,P1|R1,RNA,P1;Sample S2 is listed in dsdm.json, but not listed",
            "tso500_v2_vcf;Tso2;[Data]|Sample_ID,Sample_Type,Pair_ID|S1,XNA,P1|R1,RNA,P1|S2,DNA,S2;XNA is not a valid sample type for S1",
            "TSO500 HT VCF only workflow;TsoHT;[Data]|Sample_ID,Sample_Type,index,index2|S1,DNA,AAAA,CCCC|S1,DNA,GGGG,TTTT;For SampleId, S1, duplicates",
            "TSO500 HT VCF only workflow;TsoHT;[Data]|Sample_ID,Sample_Type,Lane,index,index2|S1,DNA,1,AAAA,CCCC|R1,RNA,1,AAAA,CCCC;duplicated in lane 1",
            "TSO500 ctDNA VCF Workflow;TsoCt;[Data]|Sample_ID,Sample_Type,index,index2|S1,DNA,AAAA,CCCC|S2,DNA,AAAA,CCCC;Barcode AAAA-CCCC is duplicated for sample S2",
            "TSO500 ctDNA VCF Workflow;TsoCt;[Data]|Sample_ID,Sample_Type,index,index2|S1,RNA,AAAA,CCCC|S2,DNA,GGGG,TTTT;Make sure the Sample_Type in the sample sheet is 'DNA'"},
            delimiter = ';')
    void analysisOutputErrors(String fileType, String folder, String sampleSheet, String message) throws Exception {
        String error = failure("Illumina", fileType, write("sheet.csv", sampleSheet), "RUN_RULES", RUNS + folder);
        // Both sides are lower-cased, so the fragment matches whatever the case of the service
        // message.
        assertTrue(error.toLowerCase().contains(message.toLowerCase()), error);
    }

    @Test
    void biomarkerReportThatContradictsDsdmIsRefused() throws Exception {
        // The fixture is copied so that the added report does not change the shared resources
        // folder.
        FileUtils.copyDirectory(new File(RUNS + "Tso131"), runFolder.toFile());
        // This writes a report that marks S2 as having completed all steps; the test expects it to
        // conflict with the dsdm.json copied along with the fixture.
        write("Results/S2_BiomarkerReport.txt", "[SAMPLE STATUS]|Completed all Steps:\tTrue");
        String error = failure("Illumina", "tso500_v1.3.1_vcf", runFolder.resolve("SampleSheet.csv").toString(),
                "RUN_RULES", runFolder.toString());
        assertTrue(error.contains("conflicting analysis statuses between BiomarkerReport.txt and dsdm.json: S2"), error);
    }

    @Test
    void cmaRowsCycleThroughLanesBeforeTheNextBarcode() {
        // With maxLaneNumber 2, rows take lane 1, then lane 2, then wrap. AF1 gets lane 1 and AF2
        // gets lane 2, both with ACGTACGT. AF3 starts again at lane 1 with the next barcode,
        // CGTACGTA.
        sequncerService.uploadRunFolder("Affymetrix CMA", null, null, null, RUNS + "Affy1", "lab@example.org",
                "secret", new SequencerTask());
        // The name is built from today's date as yyMMdd plus "_CMA_" and the folder name, the same
        // way as the staged name of the upload just made.
        String stagedRun = new SimpleDateFormat("yyMMdd").format(new Date()) + "_CMA_Affy1";
        String sampleSheet = s3UploadService.s3Client.getObjectAsString(s3UploadService.awsBucketName,
                "demo/" + stagedRun + "/SampleSheet.csv");
        assertEquals("[Data]\nSample_ID,Sample_Name,Accession_Number,Lane,index,Description\n"
                + "AF1,AF1,ACC-1001,1,ACGTACGT,\nAF2,AF2,ACC-1002,2,ACGTACGT,\nAF3,AF3,ACC-2001,1,CGTACGTA,", sampleSheet);
        // The AF3 file name carries S3 and L001, which match its third place in the sheet and its
        // lane 1.
        assertTrue(s3UploadService.s3Client.doesObjectExist(s3UploadService.awsBucketName,
                "demo/" + stagedRun + "/Data/Intensities/BaseCalls/AF3_S3_L001R2_001.fastq.gz"));
    }

    @Test
    void cmaSheetEndsAtAnEmptyRow() throws Exception {
        // The test works on a copy, so removing a row leaves the shared workbook unchanged.
        FileUtils.copyDirectory(new File(RUNS + "Affy1"), runFolder.toFile());
        Path workbookFile = runFolder.resolve("Affy1.xlsx");
        try (Workbook workbook = new XSSFWorkbook(Files.newInputStream(workbookFile))) {
            // Removing the row at index 2 leaves an empty row in the middle of the sheet. The
            // expected sheet keeps only AF1, so reading stops at that gap and rows after it are
            // dropped.
            workbook.getSheetAt(0).removeRow(workbook.getSheetAt(0).getRow(2));
            try (OutputStream out = Files.newOutputStream(workbookFile)) {
                workbook.write(out);
            }
        }
        sequncerService.uploadRunFolder("Affymetrix CMA", null, null, null, runFolder.toString(), "lab@example.org",
                "secret", new SequencerTask());
        // The folder name here is the temporary directory's own name, not Affy1, so the staged run
        // name differs from the one in the test above.
        String stagedRun = new SimpleDateFormat("yyMMdd").format(new Date()) + "_CMA_" + runFolder.getFileName();
        assertEquals("[Data]\nSample_ID,Sample_Name,Accession_Number,Lane,index,Description\nAF1,AF1,ACC-1001,1,ACGTACGT,",
                s3UploadService.s3Client.getObjectAsString(s3UploadService.awsBucketName,
                        "demo/" + stagedRun + "/SampleSheet.csv"));
    }

    @Test
    void cmaRunNeedsCredentialsAndTheListedFiles() {
        // With null username and password, the upload is refused with exactly this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> sequncerService.uploadRunFolder(
                "Agilent CMA", null, null, null, RUNS + "Agil1", null, null, new SequencerTask()));
        assertEquals("Please provide the username and password.", e.getMessage());
        // This points the other CMA run type at the Affy1 folder. Credentials are given, but the
        // zip files that this run type expects for ACC-1001 are not there.
        String error = failure("Agilent CMA", null, null, null, RUNS + "Affy1");
        assertTrue(error.contains("Zip files not found for accession number ACC-1001"), error);
    }
}
