package com.lanveria.entity.statistics;

/**
 * Uploads a log file (1248), the same way and with the same argument as a dump file.
 */
public class UploadLogFile extends UploadDumpFile {
}
