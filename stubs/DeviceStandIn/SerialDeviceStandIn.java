// Stand-in for the serial device (not here): answers ComPortDevice's protocol on one end of a
// socat pseudo-terminal pair, keeping in memory what it is sent and answering from that state.
package DeviceStandIn;

import Converters.ComPortDevice.Data.ComPortDataConverter;
import Converters.ComPortDevice.Data.PackCommand;
import Converters.ComPortDevice.Enums.DeviceSignature;
import Converters.ComPortDevice.Enums.HostAnswers;
import Converters.ComPortDevice.Enums.WriteFlashPosition;
import Converters.ComPortDevice.Models.FileHead;

import Helpers.JavaBinConverter;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A device of the given model ("SWEEPER_CT", "SWEEPER_CT_2", "SWEEPER_CT_3", "PARTNER_CT") and
 * firmware version ("1.4.0"). Requests are read from the port, parsed with PackCommand, and each
 * reply is built with ComPortDataConverter and written whole. Run from a shell with
 * {@code main(port model version)}, or in-process with {@code start()} / {@code stop()}.
 */
public class SerialDeviceStandIn {
    private static final Logger LOGGER = LoggerFactory.getLogger(SerialDeviceStandIn.class);
    private static final byte APP_MODE = 10;
    private static final byte BOOTLOADER_MODE = 20;
    private static final String BOOTLOADER_VERSION = "1.0.1";

    private final String portPath;
    private final String model;
    private final String softVersion;
    private final String languages;
    private SerialPort serialPort;
    private Thread thread;
    private volatile boolean running;

    private byte[] complexListFile;
    private final Map<Long, byte[]> programFiles = new TreeMap<>();
    private final Map<Integer, byte[]> sessions = new TreeMap<>();
    private final Map<String, ByteArrayOutputStream> sdFiles = new LinkedHashMap<>();
    private final Set<String> sdFolders = new TreeSet<>();
    private final Set<String> closedFiles = new TreeSet<>();
    private String openFile;
    private final List<Integer> chunkSizes = new ArrayList<>();
    private final List<byte[]> firmwareBlocks = new ArrayList<>();
    private boolean firmwareFinished;
    private byte appType = APP_MODE;
    private String userName = "";
    private int configUpdates;

    public SerialDeviceStandIn(String portPath, String model, String softVersion) {
        this.portPath = portPath;
        this.model = model;
        this.softVersion = softVersion;
        this.languages = "0,1";
    }

    public static void main(String[] args) throws Exception {
        SerialDeviceStandIn standIn = new SerialDeviceStandIn(args[0], args[1], args.length > 2 ? args[2] : "1.4.0");
        standIn.start();
        LOGGER.info("{}", "Device stand-in " + args[1] + " answers on " + args[0]);
        standIn.thread.join();
    }

    /**
     * Opens the port and answers on a daemon thread until stop().
     */
    public void start() {
        serialPort = SerialPort.getCommPort(portPath);
        if (!serialPort.openPort()) throw new IllegalStateException("Cannot open " + portPath);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 0);
        running = true;
        thread = new Thread(this::serve, "device-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
        serialPort.closePort();
    }

    /**
     * Collects bytes until a whole frame (length from its head) is there, then answers it. Bytes
     * before a frame start are dropped; a frame failing its check gets no answer.
     */
    private void serve() {
        byte[] buffer = new byte[0];
        byte[] readBuffer = new byte[65536];
        while (running) {
            int count = serialPort.readBytes(readBuffer, readBuffer.length);
            if (count <= 0) continue;
            buffer = Arrays.copyOf(buffer, buffer.length + count);
            System.arraycopy(readBuffer, 0, buffer, buffer.length - count, count);
            while (buffer.length >= PackCommand.HEAD_SIZE) {
                if (buffer[0] != PackCommand.START_BYTE_1 || buffer[1] != PackCommand.START_BYTE_2) {
                    buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
                    continue;
                }
                long frameLength = PackCommand.getFrameLength(buffer);
                if (buffer.length < frameLength) break;
                byte[] frame = Arrays.copyOf(buffer, (int) frameLength);
                buffer = Arrays.copyOfRange(buffer, (int) frameLength, buffer.length);
                try {
                    PackCommand request = new PackCommand(frame);
                    byte[] reply = ComPortDataConverter.getByteArrayByCommand(request.getCommand(), answer(request), new byte[]{0, 0, 0});
                    serialPort.writeBytes(reply, reply.length);
                } catch (Exception e) {
                    LOGGER.info("{}", "Request refused: " + e.getMessage());
                }
            }
        }
    }

    private static byte[] text(String answer) {
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A name sent with a trailing zero, without it.
     */
    private static String name(byte[] data) {
        int length = data.length;
        while (length > 0 && data[length - 1] == 0) length--;
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "" : path.substring(0, slash);
    }

    /**
     * Reply payload of one request, computed from (and changing) the device state.
     */
    synchronized byte[] answer(PackCommand request) {
        byte[] data = request.getData();
        byte[] parameters = request.getParameters();
        switch (request.getCommand()) {
            case 1:
                return text("DEVICE NAME=" + model + "\nSOFT VERSION=" + softVersion + "\nUSER NAME=" + userName);
            case 2:
                return text(HostAnswers.READY);
            case 5:
                return DeviceSignature.getSignature(model);
            case 6:
                if (parameters[0] == 0) return text(userName);
                userName = new String(data, StandardCharsets.UTF_8);
                return text(HostAnswers.OK);
            case 9:
                return text(languages);
            case 12:
                return complexListFile == null ? text(HostAnswers.LIST_OF_COMPLEX_EMPTY) : complexListFile;
            case 13:
                complexListFile = data;
                return text(HostAnswers.OK);
            case 14:
                complexListFile = null;
                programFiles.clear();
                return text(HostAnswers.OK);
            case 15:
                programFiles.put(new FileHead(FileHead.wrap(data)).getNumLastFile(), data);
                return text(HostAnswers.OK);
            case 16: {
                byte[] file = programFiles.get(JavaBinConverter.toUnsignedInt(data, 0));
                return file == null ? text(HostAnswers.DEV_NO_FILE) : file;
            }
            case 17:
                return text(programFiles.remove(JavaBinConverter.toUnsignedInt(data, 0)) == null ? HostAnswers.DEV_NO_FILE : HostAnswers.OK);
            case 19:
                return flash(parameters[0], data);
            case 20:
                firmwareBlocks.clear();
                firmwareFinished = false;
                appType = BOOTLOADER_MODE;
                return text(HostAnswers.OK);
            case 22:
                return new byte[]{appType};
            case 23:
                configUpdates++;
                return text(HostAnswers.OK);
            case 24:
                return text(BOOTLOADER_VERSION + "\0");
            case 26: {
                byte[] file = sessions.get((int) parameters[0]);
                return file == null ? text(HostAnswers.DEV_NO_FILE) : file;
            }
            case 27:
                if (parameters[0] < 1 || parameters[0] > 5) return text(HostAnswers.FILE_MAKE_ERROR);
                sessions.put((int) parameters[0], data);
                return text(HostAnswers.OK);
            case 28: {
                String folder = name(data);
                if (folder.isEmpty() || sdFiles.containsKey(folder)) return text(HostAnswers.FOLDER_MAKE_ERROR);
                sdFolders.add(folder);
                return text(HostAnswers.OK);
            }
            case 29:
                return writeFile(parameters, data);
            case 31:
                return text(delete(name(data)) ? HostAnswers.OK : HostAnswers.FILE_DELETE_ERROR);
            case 34:
                return text("PROGRAM FILES=" + programFiles.size() + "\nSESSIONS=" + sessions.size() + "\nFILES=" + sdFiles.size()
                        + "\nCONFIG UPDATES=" + configUpdates);
            default:
                return text(HostAnswers.NO_SUCH_COMMAND);
        }
    }

    /**
     * Parameter 1 opens (creates) the named file, its folder must exist; parameter 2 appends a
     * chunk to the open file and closes it when the second parameter byte is 1.
     */
    private byte[] writeFile(byte[] parameters, byte[] data) {
        if (parameters[0] == 1) {
            String fileName = name(data);
            if (fileName.isEmpty() || fileName.endsWith("/")) return text(HostAnswers.FILE_NAME_ERROR);
            String folder = parentOf(fileName);
            if (!folder.isEmpty() && !sdFolders.contains(folder)) return text(HostAnswers.FILE_MAKE_ERROR);
            sdFiles.put(fileName, new ByteArrayOutputStream());
            closedFiles.remove(fileName);
            openFile = fileName;
            return text(HostAnswers.OK);
        }
        if (parameters[0] != 2 || openFile == null) return text(HostAnswers.FILE_MAKE_ERROR);
        sdFiles.get(openFile).writeBytes(data);
        chunkSizes.add(data.length);
        if (parameters[1] == 1) {
            closedFiles.add(openFile);
            openFile = null;
        }
        return text(HostAnswers.OK);
    }

    /**
     * "S1".."S5" name sessions; anything else an SD file, or a folder with all it holds.
     */
    private boolean delete(String fileName) {
        if (fileName.matches("S[1-5]")) return sessions.remove(fileName.charAt(1) - '0') != null;
        if (sdFiles.remove(fileName) != null) return true;
        if (!sdFolders.remove(fileName)) return false;
        sdFolders.removeIf(folder -> folder.startsWith(fileName + "/"));
        sdFiles.keySet().removeIf(file -> file.startsWith(fileName + "/"));
        return true;
    }

    /**
     * Firmware blocks are 4096 bytes; START begins a new image, NEXT appends, FINISH completes it
     * and puts the device back in application mode.
     */
    private byte[] flash(byte position, byte[] block) {
        if (block.length != 4096) return text(HostAnswers.FLASH_ERROR);
        if (position == WriteFlashPosition.START_FLASH) {
            firmwareBlocks.clear();
            firmwareFinished = false;
        } else if (position == WriteFlashPosition.NEXT_FLASH && firmwareBlocks.isEmpty() || position > WriteFlashPosition.FINISH_FLASH || position < 1) {
            return text(HostAnswers.FLASH_ERROR_PACK_TYPE);
        }
        if (position == WriteFlashPosition.FINISH_FLASH) {
            firmwareFinished = true;
            appType = APP_MODE;
        } else {
            firmwareBlocks.add(block);
        }
        return text(HostAnswers.OK);
    }

    public synchronized Map<String, byte[]> getSdFiles() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        sdFiles.forEach((name, bytes) -> files.put(name, bytes.toByteArray()));
        return files;
    }

    public synchronized Set<String> getClosedFiles() {
        return new TreeSet<>(closedFiles);
    }

    public synchronized List<Integer> getChunkSizes() {
        return new ArrayList<>(chunkSizes);
    }

    public synchronized List<byte[]> getFirmwareBlocks() {
        return new ArrayList<>(firmwareBlocks);
    }

    public synchronized boolean isFirmwareFinished() {
        return firmwareFinished;
    }

    public synchronized Set<Long> getProgramFileNumbers() {
        return new TreeSet<>(programFiles.keySet());
    }
}
