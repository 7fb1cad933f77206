/*
 * Talks to a serial-attached device through jSerialComm. Each request is wrapped in a command
 * frame and sent; one reply is read into a fixed-size buffer and its data field is unpacked. The
 * static path probes ports and opens and closes the port for every exchange. An instance keeps its
 * port open, holds the identification results (information map, signature name, buffer size) and
 * serialises its pushCommand exchanges on a lock. Higher-level calls read and rewrite the device's
 * complex and program list files and upload files and firmware in blocks, many of them raising the
 * read timeout first and restoring the default in a finally block.
 */
package Converters.ComPortDevice;

import Converters.ComPortDevice.Data.ComPortDataConverter;
import Converters.ComPortDevice.Data.PackCommand;
import Converters.ComPortDevice.Enums.DeviceSignature;
import Converters.ComPortDevice.Enums.HostAnswers;
import Converters.ComPortDevice.Enums.Languages;
import Converters.ComPortDevice.Enums.WriteFlashPosition;
import Converters.ComPortDevice.Models.ComplexItemBody;
import Converters.ComPortDevice.Models.ComplexListFileData;
import Converters.ComPortDevice.Models.FileHead;
import Converters.ComPortDevice.Models.ProgramListFileData;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramItemBodySweeper;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramListFileDataSweeper;

import Data.Helpers.FrequencyModelService;
import Data.Helpers.ProgramModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Helpers.FtpUtil;
import Helpers.I18N;
import Helpers.JavaBinConverter;
import Helpers.StaticHelpers;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.concurrent.Task;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances share the static lastDeviceInformation and DataBufferSize, so the most recently
 * identified device sets what the static getters and the deprecated field report.
 */
public class ComPortDevice {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComPortDevice.class);
    /**
     * Read buffer size and upload block size for every device name except SWEEPER_CT_3; a reply
     * longer than the buffer is cut to this length.
     */
    private static final int DEFAULT_DATA_BUFFER_SIZE = 25580;
    /**
     * Larger buffer, used only when the signature resolves to the name SWEEPER_CT_3.
     */
    private static final int SWEEPER_CT_300_DATA_BUFFER_SIZE = 56300;
    /**
     * Starting buffer size: used before identification finishes, and always used by the static
     * probe exchange.
     */
    private static final int COMMON_DEVICE_DATA_BUFFER_SIZE = DEFAULT_DATA_BUFFER_SIZE;
    /*
     * @deprecated Use {@link #getDataBufferSize()} (or a device instance) instead.
     * */
    @Deprecated
    public static int DataBufferSize = COMMON_DEVICE_DATA_BUFFER_SIZE;

    /**
     * Fixed for the instance's lifetime. The disconnect listener may close it, and ensurePortOpen
     * reopens it before each instance exchange.
     */
    private final SerialPort serialPort;
    /**
     * Held by the instance pushCommand for one whole write-then-read exchange, so replies to
     * concurrent callers of that method cannot interleave.
     */
    private final Object portLock = new Object();
    /**
     * Starts at the common size and is reset once the signature is known. It sets both the read
     * buffer length and the length of each upload block.
     */
    private int dataBufferSize = COMMON_DEVICE_DATA_BUFFER_SIZE;
    /**
     * Read timeouts in milliseconds for setTimeouts. The longer one is set around identification
     * and multi-step transfers.
     */
    public final int DEFAULT_TIME_OUT = 200;
    public final int MAX_TIME_OUT = 700;
    /**
     * Decoded key/value reply to command 1. The program list methods read its SOFT VERSION entry.
     */
    private HashMap<String, String> deviceInformation = new HashMap<>();
    /**
     * Copy of the latest map passed to setDeviceInformation by any instance; the static
     * getFirmwareVersion reads it.
     */
    private static HashMap<String, String> lastDeviceInformation = new HashMap<>();
    /**
     * Result of DeviceSignature.getDeviceName on the command 5 reply. It is compared with
     * SWEEPER_CT, SWEEPER_CT_2, SWEEPER_CT_3 and PARTNER_CT to pick name lengths, file signatures
     * and generator bits.
     */
    private String deviceSignatureName;
    private final boolean isTestMode = true;

    /**
     * Opens the port if needed and identifies the device. Identification runs at the long timeout,
     * and the finally block restores the default timeout whether or not it succeeds. Any failure
     * removes the listener, closes the port and is rethrown as a RuntimeException naming the port.
     */
    public ComPortDevice(SerialPort serialPort) {
        if (serialPort == null) throw new IllegalArgumentException("SerialPort is null");
        this.serialPort = serialPort;
        // Listens for disconnect events only. On disconnect the port is closed, so isComPortOpen
        // reports false until an exchange reopens it. Exceptions inside the callback are logged
        // and not rethrown.
        this.serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                try {
                    LOGGER.info("{}", "Received event type: " + event.getEventType());

                    if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                        LOGGER.info("{}", "Received event type: LISTENING_EVENT_PORT_DISCONNECTED");
                        serialPort.closePort();
                    }
                } catch (Exception exception) {
                    LOGGER.info("{}", "Com port event exception " + exception);
                }
            }
        });
        // An already open port is reused. Otherwise it must open now, or construction fails before
        // any command is sent.
        if (!this.serialPort.isOpen() && !this.serialPort.openPort()) {
            throw new IllegalStateException("Cannot open serial port: " + this.serialPort.getSystemPortName());
        }
        setMaxTimeouts();
        try {
            // Order matters: information map first, then signature name, then buffer size, which
            // depends on that name.
            setDeviceInformation(getDeviceInformation());
            byte[] signatureBytes = getDeviceSignature();
            setDeviceSignatureName(DeviceSignature.getDeviceName(signatureBytes));
            updateDataBufferSizeByDeviceName();
        } catch (Exception e) {
            // Detaches the listener and closes the port so a failed identification leaves the port
            // free for another attempt.
            this.serialPort.removeDataListener();
            this.serialPort.closePort();
            throw new RuntimeException("Cannot initialize device on serial port " + this.serialPort.getSystemPortName(), e);
        } finally {
            setDefaultTimeouts();
        }
    }

    /**
     * A port counts as present if either its system name or its path matches a currently listed
     * port. A null port gives false.
     */
    public static boolean isSerialPortStillPresent(SerialPort serialPort) {
        if (serialPort == null) return false;

        final String systemPortName = serialPort.getSystemPortName();
        final String systemPortPath = serialPort.getSystemPortPath();

        SerialPort[] comportList = SerialPort.getCommPorts();
        return Arrays.stream(comportList)
                .anyMatch(port -> Objects.equals(port.getSystemPortName(), systemPortName) ||
                        Objects.equals(port.getSystemPortPath(), systemPortPath));
    }

    /**
     * Only the exact name SWEEPER_CT_3 gets the larger buffer; any other name, including null,
     * falls back to the default. The static mirror is updated as well.
     */
    private void updateDataBufferSizeByDeviceName() {
        if ("SWEEPER_CT_3".equals(getDeviceName())) {
            dataBufferSize = SWEEPER_CT_300_DATA_BUFFER_SIZE;
        } else {
            dataBufferSize = DEFAULT_DATA_BUFFER_SIZE;
        }
        DataBufferSize = dataBufferSize;
    }

    private void setDefaultTimeouts() {
        setTimeouts(DEFAULT_TIME_OUT);
    }

    private void setMaxTimeouts() {
        setTimeouts(MAX_TIME_OUT);
    }

    /**
     * Reads and writes both block. The read waits up to readTimeoutMs, and the write timeout is 0,
     * which jSerialComm treats as no limit. A blocking read returns once the requested count
     * arrives or the timeout runs out, so an exchange whose reply is smaller than the buffer
     * usually waits out the read timeout.
     */
    private void setTimeouts(int readTimeoutMs) {
        if (serialPort != null) {
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, readTimeoutMs, 0);
        }
    }

    /**
     * Reopens a port closed by the disconnect listener or by closeSerialPort, and throws
     * IOException if that fails.
     */
    private void ensurePortOpen() throws IOException {
        if (serialPort == null) throw new IOException("Serial port is null");
        if (!serialPort.isOpen() && !serialPort.openPort()) {
            throw new IOException("Cannot open serial port: " + serialPort.getSystemPortName());
        }
    }

    /**
     * Strips the dots and parses the rest as an integer, so SOFT VERSION "1.4.0" gives 140. A
     * missing map, missing key or blank value gives 0. Other non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int parseFirmwareVersion(Map<String, String> information) {
        if (information == null || !information.containsKey("SOFT VERSION")) {
            return 0;
        }
        final String version = information.get("SOFT VERSION");
        if (version == null || version.isBlank()) {
            return 0;
        }
        return Integer.parseInt(version.replace(".", ""));
    }

    public int getDataBufferSize() {
        return dataBufferSize;
    }

    public SerialPort getSerialPort() {
        return serialPort;
    }

    public boolean isComPortOpen() {
        return serialPort != null && serialPort.isOpen();
    }

    /**
     * One request/reply exchange on the instance port at the current timeouts. It throws on a port
     * that will not open, on null data, or when fewer bytes were written than requested.
     */
    private byte[] writeDataToSerialPort(byte[] data) throws IOException {
        ensurePortOpen();
        if (data == null) throw new IllegalArgumentException("Data for serial port must not be null");

        // Discards bytes still queued from earlier exchanges, so the read below sees only this
        // request's reply.
        serialPort.flushIOBuffers();
        long startTime = System.currentTimeMillis();
        int numWrite = serialPort.writeBytes(data, data.length);
        LOGGER.info("{}", "Write to serial port time is " + (System.currentTimeMillis() - startTime));
        if (numWrite != data.length) {
            throw new IOException("Not all bytes were written to serial port. Expected: " + data.length + ", written: " + numWrite);
        }


        startTime = System.currentTimeMillis();
        // Reads into a buffer of dataBufferSize bytes. A longer reply is cut at that length, and
        // its tail is discarded by the next exchange's flush.
        byte[] readBuffer = new byte[dataBufferSize];
        int numRead = serialPort.readBytes(readBuffer, readBuffer.length);
        LOGGER.info("{}", "Read from serial port time is " + (System.currentTimeMillis() - startTime));
        LOGGER.info("{}", "Read num is " + numRead);

        // Zero bytes and a negative error count both give an empty array, which callers treat as
        // no reply.
        if (numRead <= 0) return new byte[0];
        return Arrays.copyOf(readBuffer, numRead);
    }

    /**
     * Probe exchange for a port without an instance. It opens the port if needed, uses a fixed 700
     * ms read timeout and the common buffer size, and closes the port in the finally block even on
     * success. Failures are logged and give an empty array instead of throwing.
     */
    private static byte[] writeDataToSerialPort(SerialPort sPort, byte[] data) {

        if (sPort == null || data == null) return new byte[0];
        try {
            if (!sPort.isOpen() && !sPort.openPort()) {
                LOGGER.info("{}", "Cannot open serial port: " + sPort.getSystemPortName());
                return new byte[0];
            }
            sPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 700, 0);

            sPort.flushIOBuffers();
            LOGGER.info("{}", "Start write ");

            int numWrite = sPort.writeBytes(data, data.length);
            LOGGER.info("{}", "Was write " + numWrite);
            if (numWrite != data.length) {
                LOGGER.info("{}", "Not all bytes were written. Expected: " + data.length + ", written: " + numWrite);
                return new byte[0];
            }


            byte[] readBuffer = new byte[COMMON_DEVICE_DATA_BUFFER_SIZE];

            int numRead = sPort.readBytes(readBuffer, readBuffer.length);

            LOGGER.info("{}", "Was read " + numRead + " bytes");
            if (numRead <= 0) return new byte[0];
            return Arrays.copyOf(readBuffer, numRead);
        } catch (Exception e) {
            LOGGER.info("{}", "Error writeDataToSerialPort method");
            LOGGER.info("{}", e.getMessage());
            return new byte[0];
        } finally {
            LOGGER.info("{}", "Close port");
            sPort.closePort();
        }
    }

    /**
     * Checks each port whose description equals the fixed text. It sends command 2 through the
     * static path and builds an instance on the first port whose reply passes IsDeviceReady. The
     * probe closes the port, so the constructor reopens it. Returns null when no port qualifies;
     * constructor failures propagate.
     */
    public static ComPortDevice checkSerialPortDevice() throws Exception {
        ComPortDevice comPortDevice = null;
        final String COM_DESCRIPTION = "STM32 Virtual ComPort";
        SerialPort[] portsList = SerialPort.getCommPorts();
        LOGGER.info("{}", "Start check serial port");
        for (SerialPort serialPort : portsList) {
            if (serialPort.getPortDescription().equals(COM_DESCRIPTION)) {

                byte[] dataBytes = pushCommand(serialPort, (byte) 2, null, null);

                LOGGER.info("{}", serialPort.getPortDescription() + " - " + new String(dataBytes, StandardCharsets.UTF_8));
                if (HostAnswers.IsDeviceReady(dataBytes)) {
                    LOGGER.info("{}", serialPort.getSystemPortName() + " is device port");
                    comPortDevice = new ComPortDevice(serialPort);
                    LOGGER.info("{}", "Device name is " +  comPortDevice.getDeviceName());
                    return comPortDevice;
                } else
                    LOGGER.info("{}", "========================================================");
            }
        }
        return comPortDevice;
    }

    /**
     * Reads the static copy, so it reports the most recently identified device, and 0 before any
     * device has been identified.
     */
    public static int getFirmwareVersion() {
        return parseFirmwareVersion(lastDeviceInformation);
    }

    public int getFirmwareVersionValue() {
        return parseFirmwareVersion(deviceInformation);
    }

    /**
     * Returns the live map, not a copy. Changes made by the caller affect this instance but not
     * the static copy.
     */
    public HashMap<String, String> deviceInformation() {
        return deviceInformation;
    }

    public String getDeviceName() {
        return deviceSignatureName;
    }

    /**
     * Keeps a copy of the argument, with null becoming an empty map, plus a second separate copy
     * in the static field, so later edits to one map never reach the other.
     */
    public void setDeviceInformation(HashMap<String, String> deviceInformation) {
        this.deviceInformation = deviceInformation == null ? new HashMap<>() : new HashMap<>(deviceInformation);
        lastDeviceInformation = new HashMap<>(this.deviceInformation);
    }

    public void setDeviceSignatureName(String deviceSignatureName) {
        this.deviceSignatureName = deviceSignatureName;
        LOGGER.info("{}", "New device name is " + this.deviceSignatureName);
    }

    /**
     * Static counterpart of the instance pushCommand, without the lock. Null data becomes empty
     * and null parameters become {1, 0, 0} before framing. Port failures and parse failures both
     * come back as an empty array.
     */
    private static byte[] pushCommand(SerialPort serialPort, byte command, byte[] dataBytes, byte[] parameters) {
        if (serialPort != null) {
            if (dataBytes == null) dataBytes = new byte[0];
            if (parameters == null) parameters = new byte[]{1, 0, 0};

            byte[] commandBytes = ComPortDataConverter.getByteArrayByCommand(command, dataBytes, parameters);

            LOGGER.info("{}", "Start write to com port");
            byte[] resultBytes = writeDataToSerialPort(serialPort, commandBytes);

            try {
                return getDataFromCommand(resultBytes);
            } catch (Exception exception) {
                LOGGER.info("{}", "pushCommand 211 line" + exception.getMessage());
                return new byte[0];
            }
        }
        else return new byte[0];
    }

    /**
     * Replies shorter than 20 bytes are rejected before parsing. Anything PackCommand cannot parse
     * is logged and also gives an empty array, so callers never see an exception from here despite
     * the throws clause.
     */
    private static byte[] getDataFromCommand(byte[] allBytes) throws Exception  {
        if (allBytes.length < 20) {
            LOGGER.info("{}", "getDataFromCommand 239 line allBytes length is " + allBytes.length);
            return new byte[0];
        }
        try {
            PackCommand resultCommand = new PackCommand(allBytes);
            return resultCommand.getData();
        } catch (Exception exception) {
            LOGGER.info("{}", "getDataFromCommand 245 " + exception.getMessage());
        }
        return new byte[0];
    }

    /**
     * Sends command 1 at the long timeout and decodes the reply with DecodeDeviceInformation. The
     * frame is parsed directly, without the 20-byte check. Any failure, including a port that will
     * not open, is logged and gives an empty map. This path does not take portLock.
     */
    public HashMap<String, String> getDeviceInformation() {
        if (serialPort != null) {
            setMaxTimeouts();
            try {
                byte[] commandBytes = ComPortDataConverter.getByteArrayByCommand((byte) 1, new byte[0], new byte[]{1, 0, 0});

                byte[] resultByte = writeDataToSerialPort(commandBytes);
                PackCommand resultCommand = new PackCommand(resultByte);

                byte[] answer = resultCommand.getData();

                return HostAnswers.DecodeDeviceInformation(answer);
            } catch (Exception e) {
                LOGGER.error("Unexpected exception", e);
            } finally {
                setDefaultTimeouts();}
        }
        return new HashMap<>();
    }

    /**
     * Same exchange with command 34. Returns the raw data field, or null when the device answers
     * that it has no such command or when the exchange fails.
     */
    public byte[] getAdditionalDeviceInformation() {
        if (serialPort != null) {
            setMaxTimeouts();
            try {
                byte[] commandBytes = ComPortDataConverter.getByteArrayByCommand((byte) 34, new byte[0], new byte[]{1, 0, 0});

                byte[] resultByte = writeDataToSerialPort(commandBytes);
                PackCommand resultCommand = new PackCommand(resultByte);

                byte[] answer = resultCommand.getData();

                if (HostAnswers.IsNotSuchCommand(answer)) {
                    return null;
                }
                return answer;
            } catch (Exception e) {
                LOGGER.error("Unexpected exception", e);
            }
            finally {
                setDefaultTimeouts();}
        }
        return null;
    }

    /**
     * Raw data of the command 12 reply with default parameters; getComplexList and the complex
     * update methods parse it.
     */
    public byte[] getComplexListFileData() throws Exception {
        return pushCommand((byte) 12, null, null);
    }

    /**
     * Command 9 with an all-zero parameter triple instead of the default {1, 0, 0}.
     */
    public byte[] getDeviceLanguageList() throws Exception {
        return pushCommand((byte) 9, null, new byte[]{0, 0, 0});
    }

    /**
     * An empty-list reply gives an empty list. Name arrays are parsed with length 20 for
     * SWEEPER_CT_3 and 15 for every other device; each method here that parses the complex list
     * repeats this rule.
     */
    public List<BaseItem<?>> getComplexList() throws Exception {
        byte[] answerBytes = getComplexListFileData();
        if (HostAnswers.IsListOfComplexEmpty(answerBytes)) return new ArrayList<>();
        int nameArrayLength = 15;
        if (getDeviceName().equals("SWEEPER_CT_3")) nameArrayLength = 20;

        ComplexListFileData complexListFileData = new ComplexListFileData(answerBytes, nameArrayLength);
        return ComPortDataConverter.complexBodyItemListToModel(complexListFileData.getItems());
    }

    /**
     * The complex id travels as the data field, converted by fromUnsignedIntToBytes.
     */
    public byte[] getProgramListFileByComplexId(long complexId) throws Exception {
        return pushCommand((byte) 16, JavaBinConverter.fromUnsignedIntToBytes(complexId), null);
    }

    /**
     * Unlike the complex variant, the session id goes in the first parameter byte and the data
     * field stays empty.
     */
    public byte[] getProgramListFileBySessionId(byte sessionId) throws Exception {
        return pushCommand((byte) 26, null, new byte[]{sessionId, 0, 0});
    }

    /**
     * Parses with the ProgramListFileData layout, using the same 15/20 name length rule as the
     * complex list.
     */
    public List<ProgramModel> getProgramListByComplexId(long complexId) throws Exception {
        int namesArrayLength = 15;
        if (getDeviceName().equals("SWEEPER_CT_3")) namesArrayLength = 20;

        ProgramListFileData programListFileData = new ProgramListFileData(getProgramListFileByComplexId(complexId), namesArrayLength);
        return ComPortDataConverter.programBodyItemListToModel(programListFileData.getItems());
    }

    /**
     * Requires a SOFT VERSION entry; without it the lookup throws. It re-reads the device
     * signature first, so the stored name is refreshed before it is passed to the parser. The
     * result map has exactly one entry, keyed true when the file's timeFreqSw is 1 and false
     * otherwise.
     */
    public Map<Boolean, List<ProgramModel>> getProgramListByComplexIdSweeper(long complexId) throws Exception {
        LOGGER.info("{}", "Device information " + deviceInformation);
        int fwVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
        setDeviceSignatureName(DeviceSignature.getDeviceName(getDeviceSignature()));
        ProgramListFileDataSweeper programListFileData = new ProgramListFileDataSweeper(getProgramListFileByComplexId(complexId), getDeviceName(), fwVersion);

        Map<Boolean, List<ProgramModel>> listHashMap = new HashMap<>();
        Boolean forOnePerson = false;
        if (programListFileData.getInfoSave().getTimeFreqSw() == 1) forOnePerson = true;

        listHashMap.put(forOnePerson, ComPortDataConverter.programBodyItemListToModelSweeper(programListFileData.getItems(), getDeviceName(), fwVersion));
        return listHashMap;
    }

    /**
     * Returns null when the device gives the no-file answer, an empty list when SOFT VERSION is
     * unknown, and the parsed programs otherwise.
     */
    public List<ProgramModel> getProgramListBySessionId(byte sessionId) throws Exception {
        byte[] answerBytes = getProgramListFileBySessionId(sessionId);
        if (HostAnswers.CheckAnswer(HostAnswers.DEV_NO_FILE, answerBytes)) return null;
        if (deviceInformation.containsKey("SOFT VERSION")) {
            int fwVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
            ProgramListFileDataSweeper programListFileData = new ProgramListFileDataSweeper(answerBytes, getDeviceName(), fwVersion);
            return ComPortDataConverter.programBodyItemListToModelSweeper(programListFileData.getItems(), getDeviceName(), fwVersion);
        }
        else return new ArrayList<>();
    }

    /**
     * True unless CheckAnswer matches the no-file answer. A failed exchange is logged, and the
     * empty array is what gets checked.
     */
    public boolean checkSessionById(byte sessionId) {
        byte[] answerBytes = new byte[0];
        try {
            answerBytes = getProgramListFileBySessionId(sessionId);
        } catch (Exception exception) {
            LOGGER.error("Unexpected exception", exception);
        }
        return !HostAnswers.CheckAnswer(HostAnswers.DEV_NO_FILE, answerBytes);
    }

    /**
     * Raw command 5 reply; DeviceSignature.getDeviceName maps it to the name string used
     * throughout.
     */
    public byte[] getDeviceSignature() throws Exception {
        return pushCommand((byte) 5, null, null);
    }

    /**
     * Maps a one-byte reply of 10 to 0 and 20 to 1. Any other value or length, or a failed
     * exchange, gives -1.
     */
    public byte getDeviceAppType() {
        byte[] answerBytes = new byte[0];
        try {
            answerBytes = pushCommand((byte) 22, null, null);
        } catch (Exception exception) {
            LOGGER.error("Unexpected exception", exception);
        }
        if (answerBytes.length == 1) {
            if (answerBytes[0] == 10) return 0;
            if (answerBytes[0] == 20) return 1;
        }
        return -1;
    }

    /**
     * The final reply byte is dropped before decoding with the platform charset. No reply gives an
     * empty text.
     */
    public String getBootLoaderVersion() throws Exception {
        byte[] answerBytes = pushCommand((byte) 24, null, null);
        return new String(Arrays.copyOfRange(answerBytes, 0, Math.max(0, answerBytes.length - 1)));
    }

    /**
     * Uses the same command 6 as the setter. The two differ only in data and parameters: here the
     * data is empty and the triple is all zero, while the setter sends the UTF-8 name with the
     * default triple.
     */
    public byte[] getDeviceUserName() throws Exception {
        return pushCommand((byte) 6, null, new byte[]{0, 0, 0});
    }

    public byte[] setDeviceUserName(String name) throws Exception {
        return pushCommand((byte) 6, name.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * The path is sent zero-terminated. Returns true or throws, never false: an empty reply and a
     * folder-error reply both raise an Exception.
     */
    public boolean createFolderName(String folderName) throws Exception {
        byte[] answerBytes = pushCommand((byte) 28, JavaBinConverter.stringToBytesWithZero(folderName), null);
        if (answerBytes.length == 0 || HostAnswers.IsFolderMakeError(answerBytes)) throw new Exception("Make folder '" + folderName + "' error");

        LOGGER.info("{}", "Make folder " + folderName + " answer " + new String(answerBytes));
        return true;
    }

    /**
     * Same contract as createFolderName, using command 31.
     */
    public boolean deleteFile(String fileName) throws Exception {
        byte[] answerBytes = pushCommand((byte) 31, JavaBinConverter.stringToBytesWithZero(fileName), null);

        if (answerBytes.length == 0 || HostAnswers.IsFileDeleteError(answerBytes)) throw new Exception("Cannot delete '" + fileName + "' error");

        LOGGER.info("{}", "File '" + fileName + "' was deleted");
        return true;
    }

    /**
     * Deletes S1 to S5 one by one with command 31 at the long timeout. A failed deletion is only
     * logged and the loop continues. The method returns true unless a command throws.
     */
    public boolean deleteAllSessions() throws Exception {
        String[] sessionsName = new String[]{"S1", "S2", "S3", "S4", "S5"};
        String answerString = "It's ok";
        setMaxTimeouts();
        try {
            for (String sessionName : sessionsName) {
                byte[] answerBytes = pushCommand((byte) 31, JavaBinConverter.stringToBytesWithZero(sessionName), null);
                if (HostAnswers.IsFileDeleteError(answerBytes)) answerString = "Cannot delete '" + sessionName + "' FileDeleteError";
                LOGGER.error("{}" , answerString);
            }
            return true;
        } finally {
            setDefaultTimeouts();
        }
    }

    /**
     * Sends the name as UTF-8 without a trailing zero, with default parameters, and returns the
     * data field of the reply.
     */
    public byte[] writeFileOnSD(String fileName, byte[] parameters) throws Exception {
        return pushCommand((byte) 29, fileName.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Returns the reply decoded with the platform charset, or the exception message if the
     * exchange throws.
     */
    public String eraseDeviceFirmware() {
        String answer = "";
        try {
            answer = new String(pushCommand((byte) 20, null, null));
            LOGGER.info("{}", "Firmware was erased");
        } catch (Exception exception) {
            answer = exception.getMessage();
            LOGGER.error("Unexpected exception", exception);
        }
        return answer;
    }

    /**
     * Uploads each map entry as a file named by its key. For each file, command 29 with the
     * zero-terminated name and parameters {1, 0, 0} opens it. Data blocks follow with parameters
     * {2, close, 0}, where close is 1 only on the last block. Any empty or error reply throws and
     * fails the task, and the timeout is restored in finally either way.
     */
    public Task<Boolean> saveFileOnSDTask(final HashMap<String, byte[]> fileList) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                setMaxTimeouts();
                try {
                    long startTime = System.currentTimeMillis();
                    long mainBytesLength = 0;
                    // Files are sent in HashMap iteration order, not insertion order. This total
                    // feeds only the progress figures.
                    for (String fileName : fileList.keySet())
                        mainBytesLength += fileList.get(fileName).length;

                    double percentValue = mainBytesLength / 100.0;
                    long mainCounter = 0;
                    // Ceiling division: 60000 bytes with a 25580-byte buffer gives (60000 + 25579)
                    // / 25580 = 3 blocks. Math.max keeps the result at least 1 for empty input.
                    long totalBlocks = Math.max(1, (mainBytesLength + dataBufferSize - 1) / dataBufferSize);

                    for (String fileName : fileList.keySet()) {
                        int count = 0;
                        byte[] fileBytes = fileList.get(fileName);

                        byte[] answerBytes = pushCommand((byte) 29, JavaBinConverter.stringToBytesWithZero(fileName), new byte[]{1, 0, 0});

                        // An empty reply counts as a failure here, just as an explicit make-file
                        // error does.
                        if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes))
                            throw new Exception("Make file error");

                        if (HostAnswers.IsFileNameError(answerBytes)) throw new Exception("File name error");
                        LOGGER.info("{}", "Make file " + fileName + " answer - " + new String(answerBytes) + "  with size - " + fileBytes.length);

                        // Blocks are dataBufferSize long except the last. For 60000 bytes and a
                        // 25580-byte buffer, counts 0, 1 and 2 send 25580, 25580 and 8840 bytes.
                        // Count 2 carries close 1 because 3 * 25580 = 76740 >= 60000. A
                        // zero-length file skips this loop and gets only the open command.
                        while ((count * dataBufferSize) < fileBytes.length) {
                            int copyLength = Math.min(dataBufferSize, fileBytes.length - count * dataBufferSize);
                            byte closeFileByte = ((count + 1) * dataBufferSize >= fileBytes.length) ? (byte) 1 : (byte) 0;
                            if (closeFileByte == 1)
                                LOGGER.info("{}", "Was written - " + (count * dataBufferSize + copyLength));

                            byte[] bufferBytes = Arrays.copyOfRange(fileBytes, count * dataBufferSize, count * dataBufferSize + copyLength);
                            answerBytes = pushCommand((byte) 29, bufferBytes, new byte[]{2, closeFileByte, 0});

                            if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                                LOGGER.info("{}", "Make file error: write count number is " + count + " answer - " + new String(answerBytes));
                                throw new Exception("Make file error: write count number is " + count);
                            }

                            LOGGER.info("{}", "Host answer - " + new String(answerBytes));
                            ++count;
                            mainCounter += 1;
                            // Progress counts blocks sent across all files against totalBlocks.
                            // The message passes the block count times the buffer size, plus one
                            // percent of the total bytes, to calculatePercentString.
                            updateProgress(mainCounter, totalBlocks);
                            updateMessage(StaticHelpers.calculatePercentString(mainCounter * dataBufferSize, percentValue) + "%");
                        }
                    }
                    LOGGER.info("{}", "Updating time is " + (System.currentTimeMillis() - startTime));
                    return true;
                } finally {
                    setDefaultTimeouts();
                }
            }
        };
    }

    /**
     * Same upload protocol, but the file set is first fetched from the FTP tree for this device
     * name. Fetching also creates the folders on the device, so every folder exists before any
     * file is opened. An empty result throws.
     */
    public Task<Boolean> saveFileOnSDTask(FtpUtil ftpUtil) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                setMaxTimeouts();
                try {
                    long startTime = System.currentTimeMillis();
                    HashMap<String, byte[]> filesPath = new HashMap<>();
                    // filesPath is filled in place by the recursive walk. The returned map is that
                    // same object, unless a folder creation at the top level failed, in which case
                    // it is a fresh empty map.
                    HashMap<String, byte[]> fileList = updateSystemFiles(filesPath, StaticHelpers.getUpdateDeviceFilesServerURL(getDeviceName()), ftpUtil);

                    if (fileList.isEmpty()) throw new Exception("No files found");

                    long mainBytesLength = 0;
                    for (String fileName : fileList.keySet())
                        mainBytesLength += fileList.get(fileName).length;

                    double percentValue = mainBytesLength / 100.0;
                    long mainCounter = 0;
                    long totalBlocks = Math.max(1, (mainBytesLength + dataBufferSize - 1) / dataBufferSize);

                    for (String fileName : fileList.keySet()) {
                        int count = 0;
                        byte[] fileBytes = fileList.get(fileName);

                        byte[] answerBytes = pushCommand((byte) 29, JavaBinConverter.stringToBytesWithZero(fileName), new byte[]{1, 0, 0});

                        if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes))
                            throw new Exception("Make file error");

                        if (HostAnswers.IsFileNameError(answerBytes)) throw new Exception("File name error");
                        LOGGER.info("{}", "Make file " + fileName + " answer - " + new String(answerBytes) + "  with size - " + fileBytes.length);

                        while ((count * dataBufferSize) < fileBytes.length) {
                            int copyLength = Math.min(dataBufferSize, fileBytes.length - count * dataBufferSize);
                            byte closeFileByte = ((count + 1) * dataBufferSize >= fileBytes.length) ? (byte) 1 : (byte) 0;
                            if (closeFileByte == 1)
                                LOGGER.info("{}", "Was written - " + (count * dataBufferSize + copyLength));

                            byte[] bufferBytes = Arrays.copyOfRange(fileBytes, count * dataBufferSize, count * dataBufferSize + copyLength);
                            answerBytes = pushCommand((byte) 29, bufferBytes, new byte[]{2, closeFileByte, 0});

                            // Logs the last reply before it is checked; the check below still
                            // fails the task on an empty or error reply.
                            if (closeFileByte == 1) {
                                LOGGER.info("{}", "Last block was written. Host answer - " + new String(answerBytes));
                                LOGGER.info("{}", "File was closed. Host answer - " + new String(answerBytes));
                            }

                            if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                                LOGGER.info("{}", "Make file error: write count number is " + count + " answer - " + new String(answerBytes));
                                throw new Exception("Make file error: write count number is " + count);
                            }

                            LOGGER.info("{}", "Host answer - " + new String(answerBytes));
                            ++count;
                            mainCounter += 1;
                            updateProgress(mainCounter, totalBlocks);
                            updateMessage(StaticHelpers.calculatePercentString(mainCounter * dataBufferSize, percentValue) + "%");
                        }
                    }
                    LOGGER.info("{}", "Updating time is " + (System.currentTimeMillis() - startTime));
                    return true;
                } finally {
                    setDefaultTimeouts();
                }
            }
        };
    }

    /**
     * Single-file form of the same open-then-blocks protocol, with progress measured against this
     * file's own block count.
     */
    public Task<Boolean> saveFileOnSDTask(final byte[] fileBytes, final String fileName) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                setMaxTimeouts();
                try {
                    long startTime = System.currentTimeMillis();
                    long mainBytesLength = fileBytes.length;

                    double percentValue = mainBytesLength / 100.0;
                    long mainCounter = 0;
                    long totalBlocks = Math.max(1, (mainBytesLength + dataBufferSize - 1) / dataBufferSize);

                    int count = 0;

                    byte[] answerBytes = pushCommand((byte) 29, JavaBinConverter.stringToBytesWithZero(fileName), new byte[]{1, 0, 0});

                    if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes))
                        throw new Exception("Make file error");

                    if (HostAnswers.IsFileNameError(answerBytes)) throw new Exception("File name error");
                    LOGGER.info("{}", "Make file " + fileName + " answer - " + new String(answerBytes) + "  with size - " + fileBytes.length);

                    // Same block split as the map form. An empty array sends only the open
                    // command.
                    while ((count * dataBufferSize) < fileBytes.length) {
                        int copyLength = Math.min(dataBufferSize, fileBytes.length - count * dataBufferSize);
                        byte closeFileByte = ((count + 1) * dataBufferSize >= fileBytes.length) ? (byte) 1 : (byte) 0;
                        if (closeFileByte == 1)
                            LOGGER.info("{}", "Was written - " + (count * dataBufferSize + copyLength));

                        byte[] bufferBytes = Arrays.copyOfRange(fileBytes, count * dataBufferSize, count * dataBufferSize + copyLength);
                        answerBytes = pushCommand((byte) 29, bufferBytes, new byte[]{2, closeFileByte, 0});

                        if (closeFileByte == 1) {
                            LOGGER.info("{}", "Last block was written. Host answer - " + new String(answerBytes));
                            LOGGER.info("{}", "File was closed. Host answer - " + new String(answerBytes));
                        }

                        if (answerBytes.length == 0 || HostAnswers.IsFileMakeError(answerBytes)) {
                            LOGGER.info("{}", "Make file error: write count number is " + count + " answer - " + new String(answerBytes));
                            throw new Exception("Make file error: write count number is " + count);
                        }

                        LOGGER.info("{}", "Host answer - " + new String(answerBytes));
                        ++count;
                        mainCounter += 1;
                        updateProgress(mainCounter, totalBlocks);
                        updateMessage(StaticHelpers.calculatePercentString(mainCounter * dataBufferSize, percentValue) + "%");
                    }
                    LOGGER.info("{}", "Updating time is " + (System.currentTimeMillis() - startTime));

                    return true;
                } finally {
                    setDefaultTimeouts();
                }
            }
        };
    }

    /**
     * Walks the FTP tree recursively, creating each directory on the device as it goes. Only
     * directories whose names contain no dot are entered. Device paths are the FTP paths with the
     * server base removed. A failed folder creation returns a fresh empty map for this level. A
     * failed file read throws.
     */
    private HashMap<String, byte[]> updateSystemFiles(final HashMap<String, byte[]> filePaths, final String startPath, FtpUtil ftpUtil) throws IOException {
        FTPFile[] ftpFiles = ftpUtil.getListFile(startPath);

        for (FTPFile ftpFile : ftpFiles) {
            // Only entries that are directories and have no dot in their name are descended into,
            // so '.' and '..' listings are skipped as well.
            if (ftpFile.isDirectory() && !ftpFile.getName().contains(".")) {
                // startPath must end with '/'. The recursive call appends one so that nested paths
                // join correctly.
                String directoryPath = startPath + ftpFile.getName();

                try {
                    // Removes the server base from the path so the device receives a path relative
                    // to it.
                    createFolderName(directoryPath.replace(StaticHelpers.getUpdateDeviceFilesServerURL(getDeviceName()), ""));
                } catch (Exception exception) {
                    LOGGER.info("{}", "Create folder" + exception.getMessage());
                    LOGGER.error("Unexpected exception", exception);
                    return new HashMap<>();
                }
                // The return value is ignored. Nested results reach the caller only through the
                // shared filePaths map, so a failed nested folder stops that level's remaining
                // entries without emptying what was already collected.
                updateSystemFiles(filePaths, directoryPath + "/", ftpUtil);
            }
            if (ftpFile.isFile()) {
                String filePath = startPath + ftpFile.getName();
                byte[] fileBytes = new byte[0];
                try {
                    fileBytes = ftpUtil.readFile(filePath);
                } catch (IOException e) {
                    LOGGER.error("Unexpected exception", e);
                    throw e;
                }
                // Keys are device-relative paths; values hold the whole file contents in memory.
                filePaths.put(filePath.replace(StaticHelpers.getUpdateDeviceFilesServerURL(getDeviceName()), ""), fileBytes);
            }
        }
        return filePaths;
    }

    /**
     * Flashes firmware in 4096-byte blocks. Each block is padded with 0xFF to the full size. The
     * first is sent with START_FLASH, the rest with NEXT_FLASH, and a final all-0xFF block goes
     * out with FINISH_FLASH. The task runs at whatever timeout is current and does not change it.
     * Any empty or error reply throws.
     */
    public Task<Boolean> updateDeviceFirmwareTask(final byte[] firmwareBytes) {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                long startTime = System.currentTimeMillis();
                int bufferSize = 4096;
                int count = 0;
                double percentValue = firmwareBytes.length / 100.0;
                // For 10000 bytes: (10000 + 4095) / 4096 = 3 blocks. The last block holds 1808
                // firmware bytes followed by 2288 bytes of 0xFF.
                long totalBlocks = Math.max(1, (firmwareBytes.length + bufferSize - 1) / bufferSize);

                while ((count * bufferSize) < firmwareBytes.length) {
                    long iterationStartTime = System.currentTimeMillis();
                    int copyLength = Math.min(bufferSize, firmwareBytes.length - count * bufferSize);
                    byte[] bufferBytes = new byte[bufferSize];
                    Arrays.fill(bufferBytes, (byte) 0xFF);
                    System.arraycopy(firmwareBytes, count * bufferSize, bufferBytes, 0, copyLength);

                    // Only block 0 starts the sequence. An empty image sends no data block and
                    // goes straight to the finish command.
                    byte positionByte = (count == 0)
                            ? WriteFlashPosition.START_FLASH
                            : WriteFlashPosition.NEXT_FLASH;
                    byte[] answerBytes = pushCommand((byte) 19, bufferBytes, new byte[]{positionByte, 0, 0});

                    if (answerBytes.length == 0 || HostAnswers.IsFlashError(answerBytes) || HostAnswers.IsFlashErrorPackType(answerBytes))
                        throw new Exception("Firmware update failed at block " + count + ". Answer: " + Arrays.toString(answerBytes));

                    LOGGER.info("{}", "Host answer - " + new String(answerBytes));
                    LOGGER.info("{}", "Iteration time is " + (System.currentTimeMillis() - iterationStartTime));

                    ++count;
                    updateProgress(count, totalBlocks);
                    updateMessage(StaticHelpers.calculatePercentString(count * bufferSize, percentValue) + "%");

                    LOGGER.info("{}", "Was written " + Math.min(count * bufferSize, firmwareBytes.length) + " bytes from " + firmwareBytes.length);
                }

                // Closing block: a full-size buffer with no firmware bytes, sent only after every
                // data block succeeded.
                byte[] finishBufferBytes = new byte[bufferSize];
                Arrays.fill(finishBufferBytes, (byte) 0xFF);
                byte[] answerBytes = pushCommand((byte) 19, finishBufferBytes, new byte[]{WriteFlashPosition.FINISH_FLASH, 0, 0});

                if (answerBytes.length == 0 || HostAnswers.IsFlashError(answerBytes) || HostAnswers.IsFlashErrorPackType(answerBytes))
                    throw new Exception("Firmware finish command failed. Answer: " + Arrays.toString(answerBytes));

                LOGGER.info("{}", "Host answer - " + new String(answerBytes));
                LOGGER.info("{}", "Updating time is " + (System.currentTimeMillis() - startTime));

                return true;
            }
        };
    }

    /**
     * Synchronous form of the same flash sequence. Failures are logged and reported as false
     * instead of being thrown.
     */
    public boolean updateDeviceFirmware(byte[] firmwareBytes) {
        int bufferSize = 4096;
        int count = 0;

        try {
            while ((count * bufferSize) < firmwareBytes.length) {
                int copyLength = Math.min(bufferSize, firmwareBytes.length - count * bufferSize);
                byte[] bufferBytes = new byte[bufferSize];
                Arrays.fill(bufferBytes, (byte) 0xFF);
                System.arraycopy(firmwareBytes, count * bufferSize, bufferBytes, 0, copyLength);

                byte positionByte = (count == 0)
                        ? WriteFlashPosition.START_FLASH
                        : WriteFlashPosition.NEXT_FLASH;
                byte[] answerBytes = pushCommand((byte) 19, bufferBytes, new byte[]{positionByte, 0, 0});

                if (answerBytes.length == 0 || HostAnswers.IsFlashError(answerBytes) || HostAnswers.IsFlashErrorPackType(answerBytes)) {
                    LOGGER.info("{}", "Firmware update failed at block " + count + ". Answer: " + Arrays.toString(answerBytes));
                    return false;
                }

                LOGGER.info("{}", "Host answer - " + new String(answerBytes));
                ++count;
                LOGGER.info("{}", "Was written " + Math.min(count * bufferSize, firmwareBytes.length) + " bytes from " + firmwareBytes.length);
            }

            byte[] finishBufferBytes = new byte[bufferSize];
            Arrays.fill(finishBufferBytes, (byte) 0xFF);
            byte[] answerBytes = pushCommand((byte) 19, finishBufferBytes, new byte[]{WriteFlashPosition.FINISH_FLASH, 0, 0});

            if (answerBytes.length == 0 || HostAnswers.IsFlashError(answerBytes) || HostAnswers.IsFlashErrorPackType(answerBytes)) {
                LOGGER.info("{}", "Firmware finish command failed. Answer: " + Arrays.toString(answerBytes));
                return false;
            }

            LOGGER.info("{}", "Host answer - " + new String(answerBytes));
            return true;
        } catch (Exception exception) {
            LOGGER.error("Unexpected exception", exception);
            return false;
        }
    }

    /**
     * Every instance-level command goes through here, with the whole frame, write, read and unpack
     * exchange run under portLock. Null data becomes empty and null parameters become {1, 0, 0}.
     * Port errors from writeDataToSerialPort propagate as IOException; reply parse errors come
     * back as an empty array.
     */
    private byte[] pushCommand(byte command, byte[] dataBytes, byte[] parameters) throws Exception {
        synchronized (portLock) {
            if (serialPort == null) return new byte[0];
            if (dataBytes == null) dataBytes = new byte[0];
            if (parameters == null) parameters = new byte[]{1, 0, 0};

            byte[] commandBytes = ComPortDataConverter.getByteArrayByCommand(command, dataBytes, parameters);
            byte[] resultBytes = writeDataToSerialPort(commandBytes);
            return getDataFromCommand(resultBytes);
        }
    }

    /**
     * The reply is ignored, here and in the next two commands; failures surface only as exceptions
     * from the exchange.
     */
    public void deleteAllComplexes() throws Exception {
        pushCommand((byte) 14, null, null);
    }

    public void updateConfigFile() throws Exception {
        pushCommand((byte) 23, null, null);
    }

    public void deleteAllProgramsByComplexId(long complexId) throws Exception {
        pushCommand((byte) 17, JavaBinConverter.fromUnsignedIntToBytes(complexId), null);
    }

    /**
     * For each model, removes from the device complex list the first entry whose file number
     * equals the model's id. It then rewrites the item count and writes the list back with command
     * 13. Returns false without writing when the list is empty, and otherwise whether the reply is
     * OK. Program files of the removed complexes are left untouched.
     */
    public boolean updateComplexListFileData(List<ComplexModel> complexModelList) throws Exception {
        setMaxTimeouts();
        try {
            byte[] answerBytes = getComplexListFileData();
            LOGGER.info("{}", new String(answerBytes));
            if (HostAnswers.IsListOfComplexEmpty(answerBytes)) return false;

            int nameArrayLength = 15;
            if (getDeviceName().equals("SWEEPER_CT_3")) nameArrayLength = 20;
            ComplexListFileData complexListFileData = new ComplexListFileData(answerBytes, nameArrayLength);

            for (ComplexModel complexModel : complexModelList) {
                Optional<ComplexItemBody> optionalComplexItem = complexListFileData.getItems().stream()
                        .filter(item -> item.getNumberFile() == complexModel.getId()).findFirst();

                optionalComplexItem.ifPresent(complexItemBody -> complexListFileData.getItems().remove(complexItemBody));
            }

            // The count is cast to char for the file head; the last-file number in the head stays
            // as it was read.
            complexListFileData.getFileHead().setCountItems((char) complexListFileData.getItems().size());
            byte[] checkBytes = pushCommand((byte) 13, complexListFileData.getBytes(), null);
            String checkString = new String(checkBytes, StandardCharsets.UTF_8);
            LOGGER.info("{}", checkString);
            return HostAnswers.IsResultOk(checkBytes);
        } finally {
            setDefaultTimeouts();
        }
    }

    /**
     * Replaces the programs of one complex. It reads the list, deletes the complex's programs with
     * command 17, and writes the model's programs with command 15. It then stores the new program
     * count and total time in the entry and rewrites the complex list with command 13. Read or
     * parse failures and a missing entry make it return silently.
     */
    public void updateComplexModelInDevice(ComplexModel complexModel) throws Exception {
        ComplexListFileData complexListFileData = null;
        try {
            byte[] answerBytes = getComplexListFileData();
            LOGGER.info("{}", new String(answerBytes));

            if (HostAnswers.IsListOfComplexEmpty(answerBytes)) return;
            int nameArrayLength = 15;
            if (getDeviceName().equals("SWEEPER_CT_3"))
                nameArrayLength = 20;
            complexListFileData = new ComplexListFileData(answerBytes, nameArrayLength);

        } catch (Exception exception) {
            LOGGER.error("Unexpected exception", exception);
        }
        if (complexListFileData == null) return;

        setMaxTimeouts();
        try {
            ComplexItemBody complexItemBody = null;
            for (ComplexItemBody complexItem : complexListFileData.getItems()) {
                // There is no break, so if several entries share the id, the last one is updated.
                if (complexItem.getNumberFile() == complexModel.getId()) complexItemBody = complexItem;
            }

            if (complexItemBody == null) return;

            deleteAllProgramsByComplexId(complexItemBody.getNumberFile());
            // The file is returned as built, so the count and time below cover only the programs
            // that fit the buffer.
            ProgramListFileDataSweeper programListFileData = writeProgramModelListToDeviceSweeper(complexItemBody.getNumberFile(), complexModel.getChildList(), complexModel.isForOnePatient(), complexModel.getPolarityPercentTime());
            complexItemBody.setCountFreq((char) programListFileData.getItems().size());
            long fullTime = programListFileData.getInfoSave().getFullTime();
            complexItemBody.setFullTime(fullTime);
            byte[] checkBytes = pushCommand((byte) 13, complexListFileData.getBytes(), null);
            String checkString = new String(checkBytes, StandardCharsets.UTF_8);
            LOGGER.info("{}", checkString);

        } finally {
            setDefaultTimeouts();
        }
    }

    /**
     * Appends complexes to the device list. An empty-list answer starts a new list, and no answer
     * or a read failure returns an empty array with nothing written. New entries are numbered
     * from the header's last number, raised to at least 10. For example, a header of 12 and two
     * models gives 12 and 13, and the header stores 14.
     */
    public byte[] writeComplexModelToDevice(List<ComplexModel> complexModelList, boolean withChild) throws Exception {
        ComplexListFileData complexListFileData = null;
        try {
            LOGGER.info("{}", "Get complex list file date");
            byte[] answerBytes = getComplexListFileData();
            LOGGER.info("{}", "Get Complex list answer bytes " + Arrays.toString(answerBytes));
            if (HostAnswers.IsListOfComplexEmpty(answerBytes)) {
                LOGGER.info("{}", "Create empty complex list ");
                complexListFileData = new ComplexListFileData();}
            else {
                LOGGER.info("{}", "Read complex list");
                int nameArrayLength = 15;
                if (getDeviceName().equals("SWEEPER_CT_3"))
                    nameArrayLength = 20;
                complexListFileData = new ComplexListFileData(answerBytes, nameArrayLength);
            }
        } catch (Exception exception) {
            // Any read or parse failure leaves the list null, so the method returns an empty array
            // below without writing anything.
            LOGGER.info("{}", "Try get complex List 1017 " + exception);
        }
        if (complexListFileData == null) {
            LOGGER.info("{}", "Get complex list file date is null");
            return new byte[0];}

        // Existing entries are normalised with checkNamesOffsets before new ones join, since the
        // whole list is written back.
        for (ComplexItemBody complexItemBody : complexListFileData.getItems()) complexItemBody.checkNamesOffsets();

        long numLastFile = complexListFileData.getFileHead().getNumLastFile();
        if (numLastFile < 10) numLastFile = 10;
        setMaxTimeouts();
        try {
            for (ComplexModel complexModel : complexModelList) {
                // Renames the model in place when a name clashes with an entry already in the
                // list, including models added earlier in this loop.
                checkSameComplexName(complexListFileData, complexModel);
                ComplexItemBody complexItemBody = ComPortDataConverter.complexModelToBodyItem(complexModel);
                complexItemBody.setNumberFile(numLastFile);

                // With children, the program file is written first under the new number, and its
                // built count and time go into the entry. Without children, count and time come
                // from the model and no program file is written.
                if (withChild) {
                    LOGGER.info("{}", "Write program list");
                    ProgramListFileDataSweeper programListFileData = writeProgramModelListToDeviceSweeper(numLastFile, complexModel.getChildList(), complexModel.isForOnePatient(), complexModel.getPolarityPercentTime());
                    LOGGER.info("{}", "Program list was written");
                    complexItemBody.setCountFreq((char) programListFileData.getItems().size());
                    long fullTime = programListFileData.getInfoSave().getFullTime();
                    complexItemBody.setFullTime(fullTime);
                } else {
                    complexItemBody.setCountFreq((char) complexModel.getChildList().size());
                    complexItemBody.setFullTime(complexModel.getFullTime());
                }

                complexListFileData.getItems().add(complexItemBody);
                ++numLastFile;
            }

            // The head stores the next free number, so a later call continues numbering from
            // there.
            complexListFileData.setFileHead(new FileHead(numLastFile, (char) complexListFileData.getItems().size()));
            final int currentLanguageIndex = Languages.getLanguageIndex(I18N.getLocale());
            // Sorted by name in the current UI language with a locale collator. Numbers were
            // assigned before sorting, so each complex keeps its file number.
            complexListFileData.getItems().sort(Comparator.comparing(complexItemBody -> complexItemBody.getNames()[currentLanguageIndex], Collator.getInstance(I18N.getLocale())));
            LOGGER.info("{}", "Write complex file date");
            byte[] checkBytes = pushCommand((byte) 13, complexListFileData.getBytes(), null);
            String checkString = new String(checkBytes, StandardCharsets.UTF_8);
            LOGGER.info("{}", checkString);
            // Returns the raw command 13 reply for the caller to check.
            return checkBytes;
        } finally {
            setDefaultTimeouts();
        }
    }

    /**
     * For each language slot, appends (1) to a name that equals an existing name in that slot,
     * then raises it to (2), (3) and so on until no entry matches. For example, with "Alpha" and
     * "Alpha(1)" present, "Alpha" becomes "Alpha(2)". Empty names are left alone. The result is
     * written back into the model's names array.
     */
    private void checkSameComplexName(final ComplexListFileData complexListFileData, final ComplexModel complexModel){
        for (int i = 0; i < complexModel.getNamesArray().length; i++) {
            String currentName = complexModel.getNamesArray()[i];
            if (!currentName.isEmpty()) {
                boolean hasSameName = true;
                byte nameCounter = 1;
                while (hasSameName) {
                    hasSameName = false;
                    for (ComplexItemBody complexFileData : complexListFileData.getItems()) {
                        if (complexFileData.getNames()[i].equals(currentName)) {
                            hasSameName = true;
                            if (nameCounter == 1) {
                                currentName = currentName + "(" + nameCounter + ")";
                            } else {
                                currentName = currentName.replace("(" + (nameCounter - 1) + ")", "(" + nameCounter + ")");
                            }
                            ++nameCounter;
                            break;
                        }
                    }
                }
                complexModel.getNamesArray()[i] = currentName;
            }
        }
    }

    /**
     * Builds and writes program file command 15 for one complex, with the complex's polarity time.
     * If SOFT VERSION is missing or unparsable, the version defaults to 140.
     */
    public ProgramListFileDataSweeper writeProgramModelListToDeviceSweeper(long complexId, List<ProgramModel> programModelList, boolean forOnePerson, int timePol) throws Exception {
        ProgramListFileDataSweeper programListFileData = new ProgramListFileDataSweeper();
        long fullSize = 0;
        char programsCount = 0;
        char fullTime = 0;
        int fwVersion = 140;
        if (deviceInformation.get("SOFT VERSION") != null){
            try{
                fwVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));
            }catch (Exception exception){
                LOGGER.info("{}", "Get device soft version exception -  " + exception.getMessage());
            }
        }
        LOGGER.info("{}", "Device name - " + getDeviceName() + " soft version - " + fwVersion);

        for(ProgramModel programModel: programModelList){
            // Copies a program's pause onto its last frequency, which changes the caller's model
            // objects.
            if (programModel.getPauseValue() > 0 && programModel.getChildList().size() > 0) {
                programModel.getChildList().get(programModel.getChildList().size() - 1).setPauseValue(programModel.getPauseValue());
            }
            ProgramItemBodySweeper programItemBody = ComPortDataConverter.programModelToBodyItemSweeper(programModel, getDeviceName(), fwVersion);
            programItemBody.setNumberFile(complexId);
            // Generator bits depend on the device. SWEEPER_CT takes the model's own value;
            // SWEEPER_CT_2 and SWEEPER_CT_3 compute all four bits from the frequencies; PARTNER_CT
            // computes only the inductor bits. Any other name gets no setGeneratorType call here.
            if (getDeviceName().equals("SWEEPER_CT")) programItemBody.setGeneratorType(programModel.getGeneratorType());
            if (getDeviceName().equals("SWEEPER_CT_2") || getDeviceName().equals("SWEEPER_CT_3")) programItemBody.setGeneratorType(getGeneratorType(programModel.getChildList()));
            if (getDeviceName().equals("PARTNER_CT")) {
                byte genType = getGeneratorTypeForPartner(programModel.getChildList());
                programItemBody.setGeneratorType(genType);
            }

            // Stops at the first program that would push the file past dataBufferSize, head
            // included. That program and every later one are left out, even smaller ones.
            if (fullSize + programItemBody.getSize() + ProgramListFileData.ProgramFileHeadSize > dataBufferSize) break;

            fullSize += programItemBody.getSize();
            fullTime += programItemBody.getFullTime();
            programListFileData.getItems().add(programItemBody);
            ++programsCount;
        }

        // The default branch covers SWEEPER_CT and any unrecognised name. Java takes it only when
        // no case matches, despite its position first. Only this branch honours forOnePerson, by
        // setting timeFreqSw to 1, which getProgramListByComplexIdSweeper reads back.
        switch (getDeviceName()) {
            default:
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT);
                if (forOnePerson) programListFileData.getInfoSave().setTimeFreqSw((byte)1);
                break;
            case "SWEEPER_CT_2":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT_200);
                break;
            case "SWEEPER_CT_3":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT_300);
                break;
            case "PARTNER_CT":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_PARTNER_CT);
                break;
        }

        // The head carries the complex id as its file number and the count of programs kept. The
        // full size adds the fixed head size to the item bytes.
        programListFileData.setFileHead(new FileHead(complexId, programsCount));
        programListFileData.getInfoSave().setFullTime(fullTime);
        programListFileData.getInfoSave().setTimePol(timePol);
        programListFileData.setFullSize(fullSize + ProgramListFileData.ProgramFileHeadSize);

        byte[] writeBytes = programListFileData.getBytes();
        LOGGER.info("{}", "Program list file by complex " + complexId + " size is " + writeBytes.length);
        // The reply is only logged. The built file is returned so callers can copy its count and
        // time into the complex entry.
        byte[] answerBytes = pushCommand((byte) 15, writeBytes, null);
        String answerString = new String(answerBytes, StandardCharsets.UTF_8);
        LOGGER.info("{}", "Answer after write program file " + answerString);
        return programListFileData;
    }

    /**
     * Builds the PARTNER_CT inductor bits from the third channel only. A frequency counts only
     * with a positive value and duration and an output type other than 5. Output type 3 sets 8
     * (internal) and type 1 sets 4 (external), and the loop stops once both are found. For
     * example, frequencies with types 3 and 1 give 12.
     */
    public byte getGeneratorTypeForPartner(List<FrequencyModel> frequencyModelList) {
        byte inductorExternal = 1 << 2;
        byte inductorInternal = 1 << 3;
        boolean inductorExternalFlag = false;
        boolean inductorInternalFlag = false;
        byte resultByte = 0;

        for (FrequencyModel frequencyModel : frequencyModelList) {
            if (FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0
                    && frequencyModel.getThirdChannelDuration() > 0
                    && frequencyModel.getOutputTypeThirdChannelValue() != 5) {
                if (frequencyModel.getOutputTypeThirdChannelValue() == 3) inductorInternalFlag = true;
                if (frequencyModel.getOutputTypeThirdChannelValue() == 1) inductorExternalFlag = true;
            }
            if (inductorInternalFlag && inductorExternalFlag) break;
        }

        if (inductorInternalFlag) resultByte |= inductorInternal;
        if (inductorExternalFlag) resultByte |= inductorExternal;

        return resultByte;
    }

    /**
     * Scans all channels. Bit 1 is set for channel one (positive value and duration, polarity not
     * 3), and bit 2 for channel two (positive value and duration, output type not 5). Bits 4 and 8
     * come from channel three as in the PARTNER_CT form. For example, one frequency using channel
     * one plus channel three with type 3 gives 1 | 8 = 9. An empty list gives 0.
     */
    public byte getGeneratorType(List<FrequencyModel> frequencyModelList) {
        byte electrodeChannel1 = 1;
        byte electrodeChannel2 = 1 << 1;
        byte inductorExternal = 1 << 2;
        byte inductorInternal = 1 << 3;
        boolean electrodeChannel1Flag = false;
        boolean electrodeChannel2Flag = false;
        boolean inductorExternalFlag = false;
        boolean inductorInternalFlag = false;
        byte resultByte = 0;

        for (FrequencyModel frequencyModel : frequencyModelList) {
            if (FrequencyModelService.getFirstChannelDoubleValue(frequencyModel) > 0
                    && frequencyModel.getFirstChannelDuration() > 0 && frequencyModel.getPolarityValue() != 3)
                electrodeChannel1Flag = true;

            if (FrequencyModelService.getSecondChannelDoubleValue(frequencyModel) > 0
                    && frequencyModel.getSecondChannelDuration() > 0
                    && frequencyModel.getOutputTypeSecondChannelValue() != 5) {
                electrodeChannel2Flag = true;
            }

            if (FrequencyModelService.getThirdChannelDoubleValue(frequencyModel) > 0
                    && frequencyModel.getThirdChannelDuration() > 0
                    && frequencyModel.getOutputTypeThirdChannelValue() != 5) {
                if (frequencyModel.getOutputTypeThirdChannelValue() == 3) inductorInternalFlag = true;
                if (frequencyModel.getOutputTypeThirdChannelValue() == 1) inductorExternalFlag = true;
            }
            if (electrodeChannel1Flag && electrodeChannel2Flag && inductorInternalFlag && inductorExternalFlag) break;
        }

        if (electrodeChannel1Flag) resultByte |= electrodeChannel1;
        if (electrodeChannel2Flag) resultByte |= electrodeChannel2;
        if (inductorInternalFlag) resultByte |= inductorInternal;
        if (inductorExternalFlag) resultByte |= inductorExternal;

        return resultByte;
    }

    /**
     * Session form of the program writer, with the same pause copy, generator bits and size cut.
     * The session id is the file number, time comes from getProgramTimeSec, and PARTNER_CT gets a
     * fixed value. SOFT VERSION is required, or the parse throws before anything is sent. Writes
     * with command 27, the session id as first parameter, at the long timeout, and returns the raw
     * reply.
     */
    public byte[] writeProgramModelListToDeviceSessionSweeper(byte sessionId, List<ProgramModel> programModelList) throws Exception {
        ProgramListFileDataSweeper programListFileData = new ProgramListFileDataSweeper();
        long fullSize = 0;
        char programsCount = 0;
        char fullTime = 0;
        int fwVersion = Integer.parseInt(deviceInformation.get("SOFT VERSION").replace(".", ""));

        setMaxTimeouts();
        try {

        for(ProgramModel programModel: programModelList){
            if (programModel.getPauseValue() > 0 && programModel.getChildList().size() > 0) {
                programModel.getChildList().get(programModel.getChildList().size() - 1).setPauseValue(programModel.getPauseValue());
            }
            ProgramItemBodySweeper programItemBody = ComPortDataConverter.programModelToBodyItemSweeper(programModel, getDeviceName(), fwVersion);
            programItemBody.setNumberFile(sessionId);
            if (getDeviceName().equals("SWEEPER_CT")) programItemBody.setGeneratorType(programModel.getGeneratorType());
            if (getDeviceName().equals("SWEEPER_CT_2") || getDeviceName().equals("SWEEPER_CT_3")) programItemBody.setGeneratorType(getGeneratorType(programModel.getChildList()));
            // both inductor bits (external | internal)
            if (getDeviceName().equals("PARTNER_CT")) programItemBody.setGeneratorType((byte) 12);

            if (fullSize + programItemBody.getSize() + ProgramListFileData.ProgramFileHeadSize > dataBufferSize) break;

            fullSize += programItemBody.getSize();
            fullTime += ProgramModelService.getProgramTimeSec(programModel);
            programListFileData.getItems().add(programItemBody);
            ++programsCount;
        }

        // There is no default branch, so an unrecognised name leaves the signature array as the
        // new file object set it, and timeFreqSw is never set here.
        switch (getDeviceName()) {
            case "SWEEPER_CT":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT);
                break;
            case "SWEEPER_CT_2":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT_200);
                break;
            case "SWEEPER_CT_3":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_SWEEPER_CT_300);
                break;
            case "PARTNER_CT":
                programListFileData.setSignatureArray(DeviceSignature.SIGN_PARTNER_CT);
                break;
        }

        programListFileData.setFileHead(new FileHead(sessionId, programsCount));
        programListFileData.getInfoSave().setFullTime(fullTime);
        programListFileData.setFullSize(fullSize + ProgramListFileData.ProgramFileHeadSize);

        byte[] writeBytes = programListFileData.getBytes();
            LOGGER.info("{}", "Program list file by complex " + sessionId + " size is " + writeBytes.length);
            byte[] answerBytes = pushCommand((byte) 27, writeBytes, new byte[]{sessionId, 0, 0});
            String answerString = new String(answerBytes, StandardCharsets.UTF_8);
        LOGGER.info("{}", answerString);
        return answerBytes;

        } finally {
            setDefaultTimeouts();
        }
    }

    /**
     * A null port counts as closed; otherwise returns the result of closePort. The disconnect
     * listener stays registered.
     */
    public boolean closeSerialPort(){
        if (serialPort == null) return true;
        return serialPort.closePort();
    }
}
