package Converters.ComPortDevice;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import DeviceStandIn.SerialDeviceStandIn;

import Helpers.I18N;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * ComPortDevice against the device stand-in on a socat pseudo-terminal pair.
 */
class ComPortDeviceTest {
    /**
     * Language indexes for the names arrays; they match the "0,1" language list the device
     * reports.
     */
    private static final List<Integer> LANGUAGES = List.of(0, 1);
    /**
     * Set by open and left null when a test is skipped before it, which close checks.
     */
    private Process socat;
    private Path dir;
    private SerialDeviceStandIn standIn;
    private ComPortDevice device;

    @BeforeAll
    static void startToolkit() {
        try {
            // JavaFX can only start once per JVM; a second start throws IllegalStateException,
            // which is fine here, and without a display the whole class is skipped.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the tasks only need it running
        } catch (UnsupportedOperationException noDisplay) {
            assumeTrue(false, "no display");
        }
    }

    private ComPortDevice open(String model) throws Exception {
        // Skips the test when socat is not installed.
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")), "socat missing");
        dir = Files.createTempDirectory("stand-in");
        Path host = dir.resolve("host");
        Path deviceEnd = dir.resolve("device");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + deviceEnd).start();
        // Waits at most 5 s for socat to create both links.
        for (int i = 0; i < 50 && !(Files.exists(host) && Files.exists(deviceEnd)); i++) Thread.sleep(100);
        standIn = new SerialDeviceStandIn(deviceEnd.toString(), model, "1.4.0");
        standIn.start();
        device = new ComPortDevice(SerialPort.getCommPort(host.toString()));
        return device;
    }

    @AfterEach
    void close() throws Exception {
        if (device != null) device.closeSerialPort();
        if (standIn != null) standIn.stop();
        if (socat != null) {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
            // The links go before the directory, as Files.delete needs it empty.
            Files.deleteIfExists(dir.resolve("host"));
            Files.deleteIfExists(dir.resolve("device"));
            Files.delete(dir);
        }
    }

    /**
     * Durations are fixed at 30, 40 and 20 and polarity at 1, so only the values and the third
     * channel's output type vary between frequencies.
     */
    private static FrequencyModel frequency(String value, String ch1, String ch2, String ch3, int outputType3) {
        FrequencyModel frequency = new FrequencyModel();
        frequency.setValue(value);
        frequency.setFirstChannelValue(ch1);
        frequency.setFirstChannelDuration(30);
        frequency.setSecondChannelValue(ch2);
        frequency.setSecondChannelDuration(40);
        frequency.setThirdChannelValue(ch3);
        frequency.setThirdChannelDuration(20);
        frequency.setOutputTypeThirdChannelValue(outputType3);
        frequency.setPolarityValue(1);
        return frequency;
    }

    /**
     * Frequency i gets the value i + ".5", for example "0.5" and "1.5" for two frequencies, and
     * the names array holds one name per language, sized nameSize.
     */
    private static ProgramModel program(String name, int frequencies, int nameSize) {
        ProgramModel program = new ProgramModel(name);
        program.setPauseValue(5);
        // channel 1 (bit 0) and internal inductor (bit 3), as SWEEPER_CT_2 and _3 compute it
        program.setGeneratorType((byte) 9);
        for (int i = 0; i < frequencies; i++) program.addChild(frequency(i + ".5", "1.2", "0", "3", 3));
        program.setNamesArray(I18N.getAllNames(name, LANGUAGES, nameSize));
        return program;
    }

    private static ComplexModel complex(String name, int nameSize, ProgramModel... programs) {
        // The complex has no parent group, which the device write does not need.
        ComplexModel complex = new ComplexModel(name, null);
        complex.addChildList(List.of(programs));
        complex.setNamesArray(I18N.getAllNames(name, LANGUAGES, nameSize));
        return complex;
    }

    /**
     * Text form of what the device file keeps of a program, to compare written and read models.
     */
    private static String describe(ProgramModel program) {
        // Two programs give the same text only when their names arrays, pause, generator type and
        // every frequency's fields agree in order.
        return Arrays.toString(program.getNamesArray()) + program.getPauseValue() + "/" + program.getGeneratorType()
                + program.getChildList().stream().map(f -> f.getValue() + "," + f.getFirstChannelValue() + ","
                + f.getFirstChannelDuration() + "," + f.getSecondChannelValue() + "," + f.getSecondChannelDuration() + ","
                + f.getThirdChannelValue() + "," + f.getThirdChannelDuration() + "," + f.getOutputTypeThirdChannelValue()
                + "," + f.getPolarityValue() + "," + f.getPauseValue()).collect(Collectors.joining(";"));
    }

    /**
     * Runs where stubs/serial-device-stand-in.sh presents its stand-in as the device's USB port.
     */
    @Test
    void searchFindsAndIdentifiesTheDevicePort() throws Exception {
        // Skipped unless a port with the device's port description is present.
        assumeTrue(Arrays.stream(SerialPort.getCommPorts()).anyMatch(port -> port.getPortDescription().equals("STM32 Virtual ComPort")),
                "no device port");
        device = ComPortDevice.checkSerialPortDevice();
        assertNotNull(device);
        assertEquals("/dev/ttyACM0", device.getSerialPort().getSystemPortPath());
        assertTrue(List.of("SWEEPER_CT", "SWEEPER_CT_2", "SWEEPER_CT_3", "PARTNER_CT").contains(device.getDeviceName()));
        // The data buffer depends on the model: 56300 bytes for SWEEPER_CT_3, 25580 for the
        // others.
        assertEquals(device.getDeviceName().equals("SWEEPER_CT_3") ? 56300 : 25580, device.getDataBufferSize());
        assertTrue(ComPortDevice.isSerialPortStillPresent(device.getSerialPort()));
    }

    @Test
    void complexesWrittenAreReadBackAndDeleted() throws Exception {
        ComPortDevice device = open("SWEEPER_CT_3");
        assertEquals(56300, device.getDataBufferSize());
        String longName = "Complex with a long name";
        // The 24-character name with name size 20 is stored cut to its first 20 characters.
        ComplexModel first = complex(longName, 20, program("Alpha", 2, 20), program("Beta", 1, 20));
        ComplexModel second = complex("Gamma", 20, program("Delta", 3, 20));
        second.setPolarityPercentTime(30);
        assertTrue(Converters.ComPortDevice.Enums.HostAnswers.IsResultOk(device.writeComplexModelToDevice(List.of(first, second), true)));

        List<BaseItem<?>> complexes = device.getComplexList();
        // toMap throws on duplicate keys, so this also checks that the two names on the device
        // differ.
        Map<String, Integer> ids = complexes.stream().collect(Collectors.toMap(BaseItem::getName, BaseItem::getId));
        // Ids are given in write order, starting at 10.
        assertEquals(Map.of(longName.substring(0, 20), 10, "Gamma", 11), ids);
        for (ComplexModel written : List.of(first, second)) {
            // The lookup uses names array entry 0, which holds the cut name that the device list
            // shows.
            List<ProgramModel> read = device.getProgramListByComplexId(ids.get(written.getNamesArray()[0]));
            assertEquals(written.getChildList().stream().map(ComPortDeviceTest::describe).collect(Collectors.toList()),
                    read.stream().map(ComPortDeviceTest::describe).collect(Collectors.toList()));
        }

        // the same name twice more: renamed (1), (2), numbered on from the list head
        device.writeComplexModelToDevice(List.of(complex("Gamma", 20, program("E", 1, 20)), complex("Gamma", 20)), true);
        Map<String, Integer> renamed = device.getComplexList().stream().collect(Collectors.toMap(BaseItem::getName, BaseItem::getId));
        // The renamed copies continue the numbering at 12 and 13.
        assertEquals(12, renamed.get("Gamma(1)"));
        assertEquals(13, renamed.get("Gamma(2)"));

        // the program file holds the complex's polarity time, when saved and when updated
        int polarityTime = Converters.ComPortDevice.Models.ProgramListFileData.ProgramFileHeadSize - 1;
        // Complex 11 is "Gamma", written with polarity time 30.
        assertEquals(30, device.getProgramListFileByComplexId(11)[polarityTime]);
        // update replaces the programs of complex 11
        ComplexModel update = complex("Gamma", 20, program("Zeta", 2, 20), program("Eta", 1, 20));
        update.setId(11);
        update.setPolarityPercentTime(40);
        // The update is addressed by id 11 and replaces both the programs and the polarity time.
        device.updateComplexModelInDevice(update);
        assertEquals(List.of("Zeta", "Eta"), device.getProgramListByComplexId(11).stream().map(BaseItem::getName).collect(Collectors.toList()));
        assertEquals(40, device.getProgramListFileByComplexId(11)[polarityTime]);

        // delete complex 10: its programs and its list entry go
        ComplexModel removed = new ComplexModel("x", null);
        removed.setId(10);
        // Deleting takes two calls: the program file first, then the list entry.
        device.deleteAllProgramsByComplexId(10);
        assertTrue(device.updateComplexListFileData(List.of(removed)));
        assertFalse(standIn.getProgramFileNumbers().contains(10L));
        // Only 10 is gone; 11, 12 and 13 keep their ids.
        assertEquals(List.of(11, 12, 13), device.getComplexList().stream().map(BaseItem::getId).sorted().collect(Collectors.toList()));

        device.deleteAllComplexes();
        assertTrue(device.getComplexList().isEmpty());
        // Deleting all complexes also removes every program file.
        assertTrue(standIn.getProgramFileNumbers().isEmpty());
    }

    @Test
    void unansweredListReadLeavesTheStoredListAsItIs() throws Exception {
        // open stores the device in the field, so the next line closes that port before a new one
        // is opened on the same host end.
        open("SWEEPER_CT").writeComplexModelToDevice(List.of(complex("Kept", 15)), false);
        device.closeSerialPort();
        AtomicBoolean silent = new AtomicBoolean(true);
        // Only the list read is overridden; while silent is true it returns no bytes, like a
        // device that does not answer.
        device = new ComPortDevice(SerialPort.getCommPort(dir.resolve("host").toString())) {
            @Override
            public byte[] getComplexListFileData() throws Exception {
                return silent.get() ? new byte[0] : super.getComplexListFileData();
            }
        };
        // With the list unreadable, the write answers with an empty array and stores nothing.
        assertEquals(0, device.writeComplexModelToDevice(List.of(complex("New", 15)), false).length);
        silent.set(false);
        // Once reads answer again, the list still holds only "Kept", so the failed write left it
        // as it was.
        assertEquals(List.of("Kept"), device.getComplexList().stream().map(BaseItem::getName).collect(Collectors.toList()));
    }

    @Test
    void sessionsAreWrittenReadAndDeleted() throws Exception {
        ComPortDevice device = open("SWEEPER_CT_2");
        List<ProgramModel> programs = List.of(program("One", 2, 15), program("Two", 1, 15));
        // Programs are written into session 2 of the sweeper.
        assertTrue(Converters.ComPortDevice.Enums.HostAnswers.IsResultOk(device.writeProgramModelListToDeviceSessionSweeper((byte) 2, programs)));
        List<ProgramModel> read = device.getProgramListBySessionId((byte) 2);
        assertEquals(programs.stream().map(ComPortDeviceTest::describe).collect(Collectors.toList()),
                read.stream().map(ComPortDeviceTest::describe).collect(Collectors.toList()));

        assertTrue(device.checkSessionById((byte) 2));
        assertFalse(device.checkSessionById((byte) 3));
        // An absent session reads as null, not as an empty list.
        assertNull(device.getProgramListBySessionId((byte) 3));
        // Session 2's file is named "S2"; deleting it a second time throws.
        assertTrue(device.deleteFile("S2"));
        assertNull(device.getProgramListBySessionId((byte) 2));
        assertThrows(Exception.class, () -> device.deleteFile("S2"));
        device.writeProgramModelListToDeviceSessionSweeper((byte) 5, programs);
        // Deleting all sessions also removes session 5.
        assertTrue(device.deleteAllSessions());
        assertFalse(device.checkSessionById((byte) 5));
    }

    @Test
    void sdUploadsArriveWholeInBufferSizedChunks() throws Exception {
        ComPortDevice device = open("SWEEPER_CT");
        byte[] big = new byte[60000];
        // The bytes follow i * 7, so a chunk written in the wrong place would not match.
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        javafx.concurrent.Task<Boolean> single = device.saveFileOnSDTask(big, "big.bin");
        // run executes the task on this thread, so get below returns its result without waiting.
        single.run();
        assertTrue(single.get());
        assertArrayEquals(big, standIn.getSdFiles().get("big.bin"));
        // 60000 bytes in 25580-byte chunks: 25580 + 25580 = 51160, and the last chunk carries the
        // remaining 8840.
        assertEquals(List.of(25580, 25580, 8840), standIn.getChunkSizes());
        assertTrue(standIn.getClosedFiles().contains("big.bin"));

        // The folder is made first so that "docs/a.txt" has a place on the card.
        assertTrue(device.createFolderName("docs"));
        HashMap<String, byte[]> files = new HashMap<>();
        files.put("docs/a.txt", "first file".getBytes());
        files.put("b.txt", new byte[30000]);
        javafx.concurrent.Task<Boolean> map = device.saveFileOnSDTask(files);
        map.run();
        assertTrue(map.get());
        // Each file in the map arrives whole, the one in the folder included.
        files.forEach((name, bytes) -> assertArrayEquals(bytes, standIn.getSdFiles().get(name), name));
        assertTrue(standIn.getClosedFiles().containsAll(files.keySet()));

        // a file in a folder the device lacks is refused
        javafx.concurrent.Task<Boolean> refused = device.saveFileOnSDTask(new byte[10], "none/c.txt");
        refused.run();
        // The refusal shows as an exception from get, not as a false result.
        assertThrows(Exception.class, refused::get);

        // Deleting the folder also removes the file in it.
        assertTrue(device.deleteFile("docs"));
        assertFalse(standIn.getSdFiles().containsKey("docs/a.txt"));
        // An empty folder name is refused with an exception.
        assertThrows(Exception.class, () -> device.createFolderName(""));
    }

    @Test
    void firmwareBlocksArriveInOrderPaddedWithFinishBlock() throws Exception {
        ComPortDevice device = open("PARTNER_CT");
        // After the erase the device reports app type 1, and 0 again once the update finishes.
        assertEquals("OK", device.eraseDeviceFirmware());
        assertEquals(1, device.getDeviceAppType());
        byte[] firmware = new byte[10000];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) i;
        javafx.concurrent.Task<Boolean> task = device.updateDeviceFirmwareTask(firmware);
        task.run();
        assertTrue(task.get());
        List<byte[]> blocks = standIn.getFirmwareBlocks();
        // 10000 bytes need three 4096-byte blocks, 12288 bytes in all.
        assertEquals(3, blocks.size());
        byte[] flashed = new byte[3 * 4096];
        for (int i = 0; i < 3; i++) System.arraycopy(blocks.get(i), 0, flashed, i * 4096, 4096);
        assertArrayEquals(firmware, Arrays.copyOf(flashed, firmware.length));
        // The last 2288 bytes of the third block are padded with 0xFF.
        for (int i = firmware.length; i < flashed.length; i++) assertEquals((byte) 0xFF, flashed[i]);
        assertTrue(standIn.isFirmwareFinished());
        assertEquals(0, device.getDeviceAppType());

        assertTrue(device.updateDeviceFirmware(new byte[5000]));
        assertEquals(2, standIn.getFirmwareBlocks().size());
    }

    @Test
    void deviceCallsAnswerFromItsState() throws Exception {
        ComPortDevice device = open("SWEEPER_CT");
        assertEquals("1.4.0", device.getDeviceInformation().get("SOFT VERSION"));
        // The version "1.4.0" reads as the number 140.
        assertEquals(140, device.getFirmwareVersionValue());
        assertEquals("SWEEPER_CT", device.getDeviceName());
        assertEquals("1.0.1", device.getBootLoaderVersion());
        assertEquals("0,1", new String(device.getDeviceLanguageList()));
        assertEquals(0, device.getDeviceAppType());

        device.setDeviceUserName("Doctor Who");
        assertEquals("Doctor Who", new String(device.getDeviceUserName()));
        device.updateConfigFile();
        // Each config update is counted on the device, here once.
        assertTrue(new String(device.getAdditionalDeviceInformation()).contains("CONFIG UPDATES=1"));

        // one-person flag and programs past the buffer: 7000-byte programs, three fit in 25580
        ComplexModel heavy = complex("Heavy", 15, program("P1", 260, 15), program("P2", 260, 15),
                program("P3", 260, 15), program("P4", 260, 15));
        heavy.setForOnePatient(true);
        device.writeComplexModelToDevice(List.of(heavy), true);
        // getBinSize gives the size one program takes in the device file; the head is taken off
        // the buffer before dividing.
        long size = Data.Helpers.ProgramModelService.getBinSize(heavy.getChildList().get(0));
        int fitting = (int) ((25580 - Converters.ComPortDevice.Models.ProgramListFileData.ProgramFileHeadSize) / size);
        assertTrue(fitting >= 1 && fitting < 4);
        // Under key true are the programs that fit in the buffer, in complex order.
        Map<Boolean, List<ProgramModel>> sweeper = device.getProgramListByComplexIdSweeper(10);
        assertEquals(List.of("P1", "P2", "P3", "P4").subList(0, fitting),
                sweeper.get(true).stream().map(BaseItem::getName).collect(Collectors.toList()));
    }

    @Test
    void generatorTypeBitsAndPartnerChannel() throws Exception {
        ComPortDevice device = open("PARTNER_CT");
        List<FrequencyModel> frequencies = new ArrayList<>(List.of(frequency("1", "2", "0", "0", 0)));
        // One frequency with only channel 1 set and polarity 1 gives 1; polarity 3 below turns
        // that to 0.
        assertEquals(1, device.getGeneratorType(frequencies));
        frequencies.get(0).setPolarityValue(3);
        assertEquals(0, device.getGeneratorType(frequencies));
        frequencies.add(frequency("2", "0", "1", "1", 1));
        // A frequency with channels 2 and 3 and output type 1 adds 2 | 4, and one with channel 3
        // at output type 3 then adds 8.
        assertEquals(2 | 4, device.getGeneratorType(frequencies));
        frequencies.add(frequency("3", "0", "0", "1", 3));
        assertEquals(2 | 4 | 8, device.getGeneratorType(frequencies));
        // The partner form of the same list gives 4 | 8, and setting the second frequency's output
        // type to 5 leaves only 8.
        assertEquals(4 | 8, device.getGeneratorTypeForPartner(frequencies));
        frequencies.get(1).setOutputTypeThirdChannelValue(5);
        assertEquals(8, device.getGeneratorTypeForPartner(frequencies));

        ComplexModel partner = complex("Partner", 15, program("P", 1, 15));
        String firstChannel = partner.getChildList().get(0).getChildList().get(0).getFirstChannelValue();
        // checkComplexForPartner leaves the given model as it was, while the program read back has
        // "0" on channel 1 and generator type 8.
        device.writeComplexModelToDevice(Data.Helpers.FrequencyModelService.checkComplexForPartner(List.of(partner)), true);
        assertEquals(firstChannel, partner.getChildList().get(0).getChildList().get(0).getFirstChannelValue());
        ProgramModel read = device.getProgramListByComplexId(10).get(0);
        assertEquals("0", read.getChildList().get(0).getFirstChannelValue());
        assertEquals(8, read.getGeneratorType());
    }
}
