/*
 * Starts the command-line entry point as a separate java process with --commandLine and the test's
 * arguments, then checks its merged output and its exit code. run() sets the exitCode field as a
 * side effect, so each exitCode assertion reads the result of the run call just before it.
 */
package com.dorraro.commandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Starts the command line the way a user does, in its own JVM, since it ends with System.exit.
 */
class ApplicationCommandLineTest {

    /**
     * The trailing separator lets a test append a folder name directly, as in RUNS +
     * "SingleCase1".
     */
    static final String RUNS = new File("src/test/resources/runs").getAbsolutePath() + File.separator;

    int exitCode;

    String run(String... args) throws Exception {
        // The child runs on the same java.home and class path as this test JVM, so it finds the
        // application classes and the test resources.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ApplicationCommandLine.class.getName(), "--commandLine"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so messages printed to either stream land in the one
        // string that the assertions search.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting, which keeps the child from blocking on a full pipe
        // buffer; readAllBytes returns once the child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(5, TimeUnit.MINUTES));
        exitCode = process.exitValue();
        return output;
    }

    @ParameterizedTest
    @CsvSource(value = {
            "--sequencer=Illumina;Unable to locate runFolder argument",
            "--runFolder=/tmp --sequencer=IonTorrent --sequencerFileType=tso500_v2_vcf;You may only select sequencerFileType of tso500_v2_vcf if you are passing sequencer argument as Illumina",
            "--runFolder=/tmp --sequencer=Illumina --sampleSheet=/tmp/s.csv;The sampleSheet argument is only required",
            "--runFolder=/tmp --sequencer=Illumina --sequencerFileType=tso500_v2_vcf --runId=R1;The sampleSheet argument is required if you are providing sequencerFileType of tso500_v2_vcf",
            "--runFolder=/tmp --sequencer=Illumina --sequencerFileType=fastq --runId=R1;The runId argument is only required",
            "--runFolder=/tmp --sequencer=Illumina --sequencerFileType=tst170_v1.0.1_vcf;The runId argument is required if you are providing sequencerFileType of tst170_v1.0.1_vcf"},
            delimiter = ';')
    void wrongArgumentsExitWithTheirMessage(String args, String message) throws Exception {
        // The row is split on single spaces, so no argument in these CSV rows may itself contain a
        // space.
        String output = run(args.split(" "));
        assertEquals(1, exitCode, output);
        assertTrue(output.contains(message), output);
    }

    @Test
    void uploadExitsZeroOnSuccessAndOneOnFailure() throws Exception {
        // Arguments are passed here as separate varargs rather than split, so the space inside
        // "Single Case" stays within one argument.
        String output = run("--runFolder=" + RUNS + "SingleCase1", "--sequencer=Single Case");
        assertEquals(0, exitCode, output);
        assertTrue(output.contains("Upload completed."), output);
        output = run("--runFolder=" + RUNS + "FastqRun1", "--sequencer=IonTorrent");
        assertEquals(1, exitCode, output);
        assertTrue(output.contains("barcodeList.txt file not found inside the run folder."), output);
    }
}
