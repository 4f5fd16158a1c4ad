package org.elsaLin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file of a locale jar or of an install. "locale/en-US/global/about.dtd" has the path
 * "locale/en-US/global/", ending with the separator, and the name "about.dtd". An entry that holds
 * no phrases keeps its bytes or its text here for the writer of the translated jar.
 */
public class TranslationFile {

    private String filePath;
    private String fileName;
    private byte[] binaryContent = null;
    private String rawContent = null;

    public TranslationFile(String fileInfo) {
        int nameStart = fileInfo.lastIndexOf('/') + 1;
        filePath = fileInfo.substring(0, nameStart);
        fileName = fileInfo.substring(nameStart);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Reads the bytes at once, since the reader deletes its temp file when it moves on.
     */
    public void handleBinaryFile(File binaryFile) throws IOException {
        binaryContent = Files.readAllBytes(binaryFile.toPath());
    }

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    public void addRawContent(String content) {
        rawContent = content;
    }

    public String getRawContent() {
        return rawContent;
    }
}
