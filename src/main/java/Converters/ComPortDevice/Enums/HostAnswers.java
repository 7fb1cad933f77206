/*
 * Recognizes status replies by comparing the whole payload, byte for byte, with the ASCII bytes of
 * a fixed answer text. The Is... helpers wrap CheckAnswer for single answers.
 * DecodeDeviceInformation turns the information reply into a key/value map.
 */
package Converters.ComPortDevice.Enums;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Status answers of the device: the whole reply payload is one of these ASCII texts. Data replies
 * (files, names, information) are never equal to one of them.
 */
public class HostAnswers {
    public static final String OK = "OK";
    public static final String READY = "READY";
    public static final String NO_SUCH_COMMAND = "NO_SUCH_COMMAND";
    /**
     * The constant's name differs from its text: the payload that matches is LIST_EMPTY.
     */
    public static final String LIST_OF_COMPLEX_EMPTY = "LIST_EMPTY";
    public static final String DEV_NO_FILE = "DEV_NO_FILE";
    public static final String FOLDER_MAKE_ERROR = "FOLDER_MAKE_ERROR";
    public static final String FILE_DELETE_ERROR = "FILE_DELETE_ERROR";
    public static final String FILE_MAKE_ERROR = "FILE_MAKE_ERROR";
    public static final String FILE_NAME_ERROR = "FILE_NAME_ERROR";
    public static final String FLASH_ERROR = "FLASH_ERROR";
    /**
     * FLASH_ERROR is a prefix of FLASH_ERROR_PACK_TYPE, but whole-payload equality keeps the two
     * apart.
     */
    public static final String FLASH_ERROR_PACK_TYPE = "FLASH_ERROR_PACK_TYPE";

    /**
     * True when the payload is exactly the given answer text.
     */
    public static boolean CheckAnswer(String answer, byte[] bytes) {
        // A payload with any extra byte, such as a trailing newline or zero, does not match. A
        // null payload gives false instead of throwing.
        return bytes != null && Arrays.equals(answer.getBytes(StandardCharsets.US_ASCII), bytes);
    }

    public static boolean IsResultOk(byte[] bytes) {
        return CheckAnswer(OK, bytes);
    }

    public static boolean IsDeviceReady(byte[] bytes) {
        return CheckAnswer(READY, bytes);
    }

    public static boolean IsNotSuchCommand(byte[] bytes) {
        return CheckAnswer(NO_SUCH_COMMAND, bytes);
    }

    public static boolean IsListOfComplexEmpty(byte[] bytes) {
        return CheckAnswer(LIST_OF_COMPLEX_EMPTY, bytes);
    }

    public static boolean IsFolderMakeError(byte[] bytes) {
        return CheckAnswer(FOLDER_MAKE_ERROR, bytes);
    }

    public static boolean IsFileDeleteError(byte[] bytes) {
        return CheckAnswer(FILE_DELETE_ERROR, bytes);
    }

    public static boolean IsFileMakeError(byte[] bytes) {
        return CheckAnswer(FILE_MAKE_ERROR, bytes);
    }

    public static boolean IsFileNameError(byte[] bytes) {
        return CheckAnswer(FILE_NAME_ERROR, bytes);
    }

    public static boolean IsFlashError(byte[] bytes) {
        return CheckAnswer(FLASH_ERROR, bytes);
    }

    public static boolean IsFlashErrorPackType(byte[] bytes) {
        return CheckAnswer(FLASH_ERROR_PACK_TYPE, bytes);
    }

    /**
     * The information answer (command 1) is UTF-8 text of "KEY=VALUE" lines, e.g.
     * "SOFT VERSION=1.4.0". Lines without '=' are skipped.
     */
    public static HashMap<String, String> DecodeDeviceInformation(byte[] bytes) {
        HashMap<String, String> information = new HashMap<>();
        // The text is split on "\n" alone, so CRLF lines keep a "\r", which the trims below
        // remove.
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            int separator = line.indexOf('=');
            // A separator index above zero skips lines that start with '=' and so have an empty
            // key. Only the first '=' splits a line, so the value keeps any later '='. A repeated
            // key keeps its last value.
            if (separator > 0) information.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        return information;
    }
}
