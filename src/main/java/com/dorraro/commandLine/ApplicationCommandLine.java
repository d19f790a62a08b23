/*
 * Runs a run-folder upload without the GUI when the process is started with --commandLine. run
 * reads the named options, checks how they combine in a fixed order, and passes the first value of
 * each to SequncerService.uploadRunFolder. Each failed check logs an error and ends the JVM with
 * exit code 1, so later checks can call get(0) on lists that an earlier check proved present. Once
 * the upload branch starts, the process never returns normally: it exits with 0 on success and 1
 * on failure.
 */
package com.dorraro.commandLine;

import com.dorraro.service.SequncerService;
import com.dorraro.view.SequencerTask;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scanning covers only the service and controller packages, so classes in other packages, such as
 * SequencerTask, are not registered as beans by this context.
 */
@SpringBootApplication(scanBasePackages={"com.dorraro.service", "com.dorraro.controller"})
public class ApplicationCommandLine implements ApplicationRunner {

    @Autowired
    SequncerService sequncerService;

    public static void main(String[] args) {
        SpringApplication.run(ApplicationCommandLine.class, args);
    }

    private static final Logger LOGGER = Logger.getLogger(ApplicationCommandLine.class);

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {
        // Without the commandLine option the method returns at once, and no validation or upload
        // happens.
        if (applicationArguments.containsOption("commandLine")) {

            // getOptionValues gives null when an option is absent, an empty list for a bare flag,
            // and one entry per occurrence otherwise; for example --runId=A --runId=B gives [A,
            // B]. The optional options below use only the first entry.
            List<String> runFolders = applicationArguments.getOptionValues("runFolder");
            List<String> sequencer = applicationArguments.getOptionValues("sequencer");
            List<String> sequenceFileType = applicationArguments.getOptionValues("sequencerFileType");
            List<String> sampleSheetPath = applicationArguments.getOptionValues("sampleSheet");
            List<String> runId = applicationArguments.getOptionValues("runId");
            List<String> username = applicationArguments.getOptionValues("username");
            List<String> password = applicationArguments.getOptionValues("password");

            // runFolder and sequencer must each appear exactly once; zero occurrences or two
            // occurrences of either one end the run here.
            if ((runFolders == null || runFolders.isEmpty()) || runFolders.size() > 1 ||
                    (sequencer == null || sequencer.isEmpty()) || sequencer.size() > 1) {
                LOGGER.error("Unable to locate runFolder argument. Please run the program with all arguments as below");
                LOGGER.error("--commandLine --runFolder=/usr/local/runFolder --sequencer=IonTorrent/Illumina");
                System.exit(1);
            }

            // File types that belong to Illumina runs are accepted only when sequencer is exactly
            // "Illumina". The comparison is case-sensitive, so "illumina" fails. sequencer.get(0)
            // is safe because the check above proved that one value exists.
            if (!(sequenceFileType == null || sequenceFileType.isEmpty()) &&
                    (sequenceFileType.get(0).equals("tso500_v2_vcf")
                            || sequenceFileType.get(0).equals("tso500_v1.3.1_vcf")
                            || sequenceFileType.get(0).equals("tst170_v1.0.1_vcf")
                            || sequenceFileType.get(0).equals("TSO500 ctDNA VCF Workflow")
                            || sequenceFileType.get(0).equals("TSO500 (v1.3.1) or TST170 (v1.0.1) BCL")
                            || sequenceFileType.get(0).equals("TSO500 (v2) BCL")
                            || sequenceFileType.get(0).equals("TSO500 HT VCF only workflow")) && !sequencer.get(0).equals("Illumina")) {
                LOGGER.error("You may only select sequencerFileType of " + sequenceFileType.get(0) + " if you are passing sequencer argument as " +
                        "Illumina" + ". You are currently passing " + sequencer.get(0) + ". Please fix this.");
                System.exit(1);
            }

            // A sampleSheet option, even one given with no value, is allowed only for the four VCF
            // workflow types listed here. It is rejected when there is no file type, a BCL type,
            // or tst170_v1.0.1_vcf.
            if (!(sampleSheetPath == null) && ((sequenceFileType == null || sequenceFileType.isEmpty())
                    || (!(sequenceFileType == null || sequenceFileType.isEmpty())
                    && !(sequenceFileType.get(0).equals("tso500_v1.3.1_vcf")
                    || sequenceFileType.get(0).equals("tso500_v2_vcf")
                    || sequenceFileType.get(0).equals("TSO500 ctDNA VCF Workflow")
                    || sequenceFileType.get(0).equals("TSO500 HT VCF only workflow"))))) {
                LOGGER.error("The sampleSheet argument is only required if you are providing sequencerFileType of " +
                        "tso500_v1.3.1_vcf or tso500_v2_vcf or TSO500 ctDNA VCF Workflow" +
                        " or TSO500 HT VCF only workflow. Please remove sampleSheet argument otherwise.");
                System.exit(1);
            }

            // This is the reverse rule: those same four types need a non-empty sampleSheet. So
            // tso500_v2_vcf requires a sample sheet, while tst170_v1.0.1_vcf forbids one.
            if ((sampleSheetPath == null || sampleSheetPath.isEmpty()) &&
                    (sequenceFileType != null && !sequenceFileType.isEmpty() &&
                            (sequenceFileType.get(0).equals("tso500_v1.3.1_vcf")
                                    || sequenceFileType.get(0).equals("tso500_v2_vcf")
                                    || sequenceFileType.get(0).equals("TSO500 ctDNA VCF Workflow")
                                    || sequenceFileType.get(0).equals("TSO500 HT VCF only workflow")))) {
                LOGGER.error("The sampleSheet argument is required if you are providing sequencerFileType of " +
                        sequenceFileType.get(0) + ". Please add sampleSheet argument.");
                System.exit(1);
            }

            //runid argument check
            if (runId != null && !runId.isEmpty()) {
                // runId belongs to five types: the four sample-sheet VCF types plus
                // tst170_v1.0.1_vcf. Giving it for any other type, or with no type, fails here.
                if ((sequenceFileType == null || sequenceFileType.isEmpty()) ||
                        !(sequenceFileType.get(0).equals("tso500_v2_vcf")
                                || sequenceFileType.get(0).equals("tso500_v1.3.1_vcf")
                                || sequenceFileType.get(0).equals("tst170_v1.0.1_vcf")
                                || sequenceFileType.get(0).equals("TSO500 ctDNA VCF Workflow")
                                || sequenceFileType.get(0).equals("TSO500 HT VCF only workflow"))) {
                    LOGGER.error("The runId argument is only required if you are providing sequencerFileType of " +
                            "tso500_v1.3.1_vcf or tst170_v1.0.1_vcf or tso500_v2_vcf" +
                            " or TSO500 ctDNA VCF Workflow or TSO500 HT VCF only workflow. Please remove runId argument otherwise.");
                    System.exit(1);
                }
            } else {
                // A missing runId fails for those five types. The two BCL types pass with neither
                // runId nor sampleSheet, so --sequencer=Illumina --sequencerFileType="TSO500 (v2)
                // BCL" needs only runFolder in addition.
                if (sequenceFileType != null && !sequenceFileType.isEmpty() &&
                        (sequenceFileType.get(0).equals("tso500_v2_vcf")
                                || sequenceFileType.get(0).equals("tso500_v1.3.1_vcf")
                                || sequenceFileType.get(0).equals("tst170_v1.0.1_vcf")
                                || sequenceFileType.get(0).equals("TSO500 ctDNA VCF Workflow")
                                || sequenceFileType.get(0).equals("TSO500 HT VCF only workflow"))) {
                    LOGGER.error("The runId argument is required if you are providing sequencerFileType of " +
                            sequenceFileType.get(0) + ". Please add runId argument.");
                    System.exit(1);
                }
            }

            try {
                // Absent optional options become null arguments, and username and password are
                // passed exactly as typed on the command line.
                this.sequncerService.uploadRunFolder(sequencer.get(0),
                        sequenceFileType != null && !sequenceFileType.isEmpty() ? sequenceFileType.get(0) : null,
                        sampleSheetPath != null && !sampleSheetPath.isEmpty() ? sampleSheetPath.get(0) : null,
                        runId != null && !runId.isEmpty() ? runId.get(0) : null,
                        runFolders.get(0),
                        username != null && !username.isEmpty() ? username.get(0) : null,
                        password != null && !password.isEmpty() ? password.get(0) : null, new SequencerTask());
            } catch (Exception e) {
                // Any exception from the upload is logged and turned into exit code 1, so scripts
                // can tell it apart from the exit code 0 below.
                LOGGER.error(e);
                System.exit(1);
            }
            LOGGER.info("Upload completed.");
            System.exit(0);
        }
    }
}
