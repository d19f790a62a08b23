/*
 * Runs each upload job end to end through the Spring-wired service and checks the results in three
 * places: the objects in S3 under the demo/ prefix, the lines appended to files under API_DATA,
 * and the POP3 inbox. upload() always passes credentials and a new SequencerTask, and keys() lists
 * one run's objects relative to its folder. postedSince() and mails() let a test record a count
 * first and then compare only what it added itself, since earlier tests leave their own entries
 * behind.
 */
package com.dorraro.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorraro.commandLine.ApplicationCommandLine;
import com.dorraro.view.SequencerTask;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * One test per upload job, through SequncerService as Spring wires it, against the stand-ins
 * that .ci/run starts (S3 on 4569, REST API on 8089, SMTP on 3025 with POP3 on 3110).
 */
@SpringBootTest(classes = ApplicationCommandLine.class)
class UploadJobsTest {

    /**
     * The path is absolute with a trailing separator, and other test classes in this package reuse
     * it.
     */
    static final String RUNS = new File("src/test/resources/runs").getAbsolutePath() + File.separator;

    /**
     * The path is relative to the working directory; each line of a file here is parsed below as
     * one posted JSON record.
     */
    static final Path API_DATA = Paths.get("stubs", "api-data");

    @Autowired
    SequncerService sequncerService;

    @Autowired
    S3UploadService s3UploadService;

    /**
     * Every run folder is resolved under RUNS, but sampleSheet is passed through unchanged, so
     * callers give a full path or null.
     */
    void upload(String runType, String fileType, String sampleSheet, String runId, String runFolder) {
        sequncerService.uploadRunFolder(runType, fileType, sampleSheet, runId, RUNS + runFolder,
                "lab@example.org", "secret", new SequencerTask());
    }

    List<String> keys(String runPath) {
        // The prefix ends in a slash, so run X does not also match X2. The substring drops
        // "demo/", the run name and its slash, which is runPath.length() + 6 characters; for
        // example, demo/IonRun1/SampleSheet.csv becomes SampleSheet.csv.
        return s3UploadService.s3Client.listObjects(s3UploadService.awsBucketName, "demo/" + runPath + "/")
                .getObjectSummaries().stream().map(o -> o.getKey().substring(runPath.length() + 6))
                .collect(Collectors.toList());
    }

    static List<String> postedSince(String file, int before) throws Exception {
        Path path = API_DATA.resolve(file);
        // A file that does not exist yet counts as empty, so a count taken before the first post
        // is 0.
        List<String> lines = Files.exists(path) ? Files.readAllLines(path) : new ArrayList<>();
        // This returns the lines from index before onward; passing 0 returns every line, which
        // tests use to take a starting count.
        return lines.subList(before, lines.size());
    }

    static List<String> mails() throws Exception {
        // Connects over POP3 to localhost:3110 and reads the subject and body of each message in
        // INBOX; a plain-text body comes back from getContent as its text.
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect("localhost", 3110, "admin@localhost", "admin");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        List<String> mails = new ArrayList<>();
        for (Message message : inbox.getMessages()) {
            mails.add(message.getSubject() + "\n" + message.getContent());
        }
        store.close();
        return mails;
    }

    @Test
    void ionTorrentRunIsRestagedAndReplacesTheEarlierUpload() {
        // This object is put under the run's prefix beforehand, so its absence afterwards shows
        // the earlier upload was removed rather than merged.
        s3UploadService.s3Client.putObject(s3UploadService.awsBucketName, "demo/IonRun1/stale.txt", "old");
        upload("IonTorrent", null, null, null, "IonRun1");
        List<String> keys = keys("IonRun1");
        assertTrue(keys.containsAll(List.of("IonTorrent", "barcodeList.txt", "SampleSheet.csv", "done.txt",
                "Data/Intensities/BaseCalls/IonXpress_001_R_2026.fastq.gz",
                "Data/Intensities/BaseCalls/IonXpress_001_R_2026.vcf")), keys.toString());
        assertFalse(keys.contains("stale.txt"));
        String sampleSheet = s3UploadService.s3Client.getObjectAsString(s3UploadService.awsBucketName,
                "demo/IonRun1/SampleSheet.csv");
        // The first barcode's row appears with its index CTAAGGTAAC, and the second barcode must
        // not appear in the sheet at all.
        assertTrue(sampleSheet.contains("IonXpress_001,IonXpress_001,,,,CTAAGGTAAC,"));
        assertFalse(sampleSheet.contains("IonXpress_002"));
    }

    @Test
    void illuminaFastqRunUploadsTheSampleFastqs() {
        upload("Illumina", "fastq", null, null, "FastqRun1");
        List<String> keys = keys("FastqRun1");
        assertTrue(keys.containsAll(List.of("SampleSheet.csv", "RunInfo.xml", "done.txt",
                "Data/Intensities/BaseCalls/S1_S1_L001_R1_001.fastq.gz",
                "Data/Intensities/BaseCalls/S2_S2_L001_R1_001.fastq.gz",
                "Data/Intensities/BaseCalls/Stats.json")), keys.toString());
        // The undetermined-reads fastq is left out even though the per-sample fastqs next to it
        // are uploaded.
        assertFalse(keys.contains("Data/Intensities/BaseCalls/Undetermined_S0_L001_R1_001.fastq.gz"));
    }

    @ParameterizedTest
    @CsvSource({"TSO500 (v1.3.1) or TST170 (v1.0.1) BCL,BclRun1,TSO500_v1.3.1_TST170_v1.0.1",
            "TSO500 (v2) BCL,BclRunV2,TSO500_v2", "TSO500 (v2.2) BCL,BclRunV2,TSO500_v2.2"})
    void bclRunIsUploadedWithItsWorkflowFolder(String fileType, String runFolder, String workflowFolder) {
        upload("Illumina", fileType, null, null, runFolder);
        List<String> keys = keys(runFolder);
        assertTrue(keys.containsAll(List.of("SampleSheet.csv", "InterOp/Metrics.bin",
                "Data/Intensities/BaseCalls/L001/s_1_1101.bcl", "runWorkflow.txt")), keys.toString());
        assertEquals(workflowFolder, s3UploadService.s3Client.getObjectAsString(s3UploadService.awsBucketName,
                "demo/" + runFolder + "/runWorkflow.txt"));
    }

    @ParameterizedTest
    @CsvSource({
            "tso500_v1.3.1_vcf,Tso131,SampleSheet.csv,S1_BiomarkerReport.txt S1_SmallVariants.genome.vcf S1_Complex.vcf",
            "tso500_v2_vcf,Tso2,SampleSheet.csv,S1_MergedSmallVariants.genome.vcf S1_CopyNumberVariants.vcf S1.tmb.json S1.msi.json R1_AllFusions.csv R1_SpliceVariants.vcf",
            "TSO500 HT VCF only workflow,TsoHT,SampleSheet.csv,S1_MergedSmallVariants.genome.vcf S1.tmb.json R1_AllFusions.csv",
            "TSO500 ctDNA VCF Workflow,TsoCt,SampleSheet.csv,S1_MergedSmallVariants.genome.vcf S1.msi.json S1_Fusions.csv",
            "tst170_v1.0.1_vcf,Tst170,,Summary.tsv S1_SmallVariants.genome.vcf S1_CopyNumberVariants.vcf R1_Fusions.csv R1_PublishedFusions.csv"})
    void vcfWorkflowUploadsPassingSamplesUnderTheRunId(String fileType, String runFolder, String sampleSheet,
            String expectedFiles) {
        // Results are stored under this run ID instead of the folder name, which is why keys() is
        // called with runId.
        String runId = "RUN_" + runFolder;
        upload("Illumina", fileType, sampleSheet == null ? null : RUNS + runFolder + File.separator + sampleSheet,
                runId, runFolder);
        List<String> keys = keys(runId);
        assertTrue(keys.containsAll(List.of("SampleSheet.csv", "VcfWorkflow.txt", "done.txt")), keys.toString());
        for (String file : expectedFiles.split(" ")) {
            assertTrue(keys.contains("Data/Intensities/BaseCalls/" + file), file + " missing from " + keys);
        }
        // S2 is the sample that fails analysis in these folders, so no uploaded key may contain
        // its name.
        assertTrue(keys.stream().noneMatch(key -> key.contains("S2")), "failed sample S2 uploaded: " + keys);
    }

    @Test
    void singleCaseFolderIsUploadedAsItStandsAndSendsNoMail() throws Exception {
        int mailsBefore = mails().size();
        upload("Single Case", null, null, null, "SingleCase1");
        // The keys are sorted first, so listing order does not matter; the exact match also proves
        // nothing extra was uploaded.
        assertEquals(List.of("case.vcf", "done.txt", "report.pdf"), keys("SingleCase1").stream().sorted()
                .collect(Collectors.toList()));
        assertEquals(mailsBefore, mails().size());
    }

    @ParameterizedTest
    @CsvSource({"Affymetrix CMA,Affy1,AF1_sample.cychp,2", "Agilent CMA,Agil1,AG1_scan.tif,2"})
    void cmaRunIsStagedUploadedAndPostedPerCase(String runType, String runFolder, String stagedFile, int cases)
            throws Exception {
        int runsBefore = postedSince("sequencerRun.jsonl", 0).size();
        int jobsBefore = postedSince("informaticsJobs.jsonl", 0).size();
        upload(runType, null, null, null, runFolder);
        String stagedRun = new SimpleDateFormat("yyMMdd").format(new Date()) + "_CMA_" + runFolder;
        List<String> keys = keys(stagedRun);
        assertTrue(keys.containsAll(List.of("SampleSheet.csv", "done.txt", "Data/Intensities/BaseCalls/" + stagedFile)),
                keys.toString());
        ObjectMapper mapper = new ObjectMapper();
        List<String> runs = postedSince("sequencerRun.jsonl", runsBefore);
        assertEquals(cases, runs.size());
        int specimens = 0;
        for (String run : runs) {
            JsonNode node = mapper.readTree(run);
            // Each posted run record must point at the staged run directory and use runType
            // pairedEnd.
            assertEquals(stagedRun, node.get("runDir").asText());
            assertEquals("pairedEnd", node.get("runType").asText());
            specimens += node.get("specimens").size();
        }
        // The specimens summed over all posted runs must equal the number of staged R1 fastqs,
        // that is, one specimen per R1 file.
        assertEquals(keys.stream().filter(key -> key.endsWith("R1_001.fastq.gz")).count(), specimens);
        assertEquals(cases, postedSince("informaticsJobs.jsonl", jobsBefore).size());
    }

    @Test
    void cmaRunWithUnknownAccessionFailsAndMailsTheAdministrator() throws Exception {
        int mailsBefore = mails().size();
        // The unknown accession number ACC-9999 must stop the upload with exactly this message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> upload("Affymetrix CMA", null, null, null, "AffyUnknown"));
        assertEquals("The following accession numbers are not present in CGW: ACC-9999", e.getMessage());
        List<String> mails = mails();
        assertEquals(mailsBefore + 1, mails.size());
        String mail = mails.get(mails.size() - 1);
        // The mail subject starts with the run type and the folder path, and the body carries the
        // stack trace, which names validateAccessionNumbers as the throwing method.
        assertTrue(mail.startsWith("Affymetrix CMA upload failed for " + RUNS + "AffyUnknown"), mail);
        assertTrue(mail.contains("at com.dorraro.service.SequncerService.validateAccessionNumbers"), mail);
    }
}
