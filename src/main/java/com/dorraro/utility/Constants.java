/*
 * Shared constants held in an interface, so every field is implicitly public, static and final.
 * They cover platform and workflow names, upload destination keys, sequence-file option labels,
 * disclaimer text, column-style names, button and dialog labels, panel combinations and a run ID
 * length limit.
 */
package com.dorraro.utility;

public interface Constants
{
    String ION_TORRENT = "IonTorrent";
    String MISEQ = "Illumina";
    String SINGLE_CASE = "Single Case";
    String AFFYMETRIX_CMA = "Affymetrix CMA";
    String AGILENT_CMA = "Agilent CMA";
    String UNDETERMINED = "Undetermined_";
    /**
     * UploadServiceFactory compares these with equals, so a destination must match this exact case
     * to select a service.
     */
    String DEST_S3 = "S3";
    String DEST_SAMBA = "SAMBA";

    /**
     * Some values here are lowercase identifiers and others are human-readable labels; code
     * comparing against them must use the exact text, including spaces and parentheses.
     */
    String SEQUENCE_FILES_FASTQ = "fastq";
    String SEQUENCE_FILES_BCL_TSO500_V131_TST170_V101 = "TSO500 (v1.3.1) or TST170 (v1.0.1) BCL";
    String SEQUENCE_FILES_BCL_TSO500_V2 = "TSO500 (v2) BCL";
    String SEQUENCE_FILES_BCL_TSO500_V22 = "TSO500 (v2.2) BCL";
    String SEQUENCE_FILES_VCF_TSO500_V131 = "tso500_v1.3.1_vcf";
    String SEQUENCE_FILES_VCF_TST170_V101 = "tst170_v1.0.1_vcf";
    String SEQUENCE_FILES_VCF_TSO500_V2 = "tso500_v2_vcf";
    String SEQUENCE_FILES_ctDNA_VCF = "TSO500 ctDNA VCF Workflow";
    String SEQUENCE_FILES_TSO500_V131_lABEL = "TSO500 (v1.3.1) VCF only workflow";
    String SEQUENCE_FILES_TST170_V101_LABEL = "TST170 (v1.0.1) VCF only workflow";
    String SEQUENCE_FILES_TSO500_V2_lABEL = "TSO500 (v2.x) VCF only workflow";
    String SEQUENCE_FILES_VCF_TSO500_HT = "TSO500 HT VCF only workflow";

    /**
     * The embedded \n breaks split each message over two or three lines wherever it is shown as
     * text.
     */
    String BCL_DISCLAIMER = "Note: This option is only for TSO500 v1.3.1 and TST170 v1.0.1 workflows.\nPlease only upload TSO500 v1.3.1 or TST170 v1.0.1 BCL files.";
    String BCL_V2_DISCLAIMER = "Note: This option is only for TSO500 v2 workflow.\nPlease only upload TSO500 v2 BCL files.";
    String BCL_V22_DISCLAIMER = "Note: This option is only for TSO500 v2.2 workflow.\nPlease only upload TSO500 v2.2 BCL files.\nPlease only upload NextSeq files";
    String SAMPLE_ID = "Sample_ID";
    String SAMPLE_NAME = "Sample_Name";
    String PAIR_ID = "Pair_ID";
    String SAMPLE_TYPE = "Sample_Type";
    String DESCRIPTION = "Description";
    String LANE = "Lane";
    String INDEX = "index";
    String INDEX_2 = "index2";
    String PLUGIN_FOLDER = "plugin_out";
    String RUN_FOLDER_BTN_LABEL = "Run Folder";
    String ANALYSIS_OUTPUT_FOLDER_BTN_LABEL = "Output Folder";
    String SELECT_RUN_FOLDER_LABEL = "Select run folder";
    String SELECT_ANALYSIS_OUTPUT_FOLDER_LABEL = "Select analysis output folder";
    String SAMPLE_SHEET_BTN_LABEL = "Sample Sheet";
    String TSO500_DNA_TST170_RNA = "TSO500 DNA + TST170 RNA";
    String TSO500_DNA = "TSO500 DNA";
    String TST170_DNA = "TST170 DNA";
    String TST170_RNA = "TST170 RNA";
    String TST170_DNA_RNA = "TST170 DNA + TST170 RNA";
    /**
     * The only int here, a character count rather than a string.
     */
    int RUN_ID_CHAR_LIMIT = 45;
}
