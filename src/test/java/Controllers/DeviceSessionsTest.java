package Controllers;

import Converters.ComPortDevice.ComPortDevice;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import DeviceStandIn.SerialDeviceStandIn;

import Helpers.SaveLoadItemsService;

import com.fazecast.jSerialComm.SerialPort;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static Controllers.MainSceneTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Sessions: MainController writes a session to the device stand-in, reads the sessions
 * back as complexes S1 to S5, updates a complex whose id is below 10 as that session, and deletes it.
 */
class DeviceSessionsTest {

    @Test
    void sessionIsWrittenListedUpdatedAndDeleted(@TempDir Path folder) throws Exception {
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")), "socat missing");
        MainController mc = MainSceneTestSupport.load(folder);
        // Stops the device polling before the port is injected, so detection cannot replace or use
        // the comPortDevice field during the test.
        mc.getScheduledExecutorService().shutdownNow();
        Path host = folder.resolve("host"), end = folder.resolve("device");
        // socat links two raw pseudo-terminals at the host and device paths; echo=0 keeps bytes
        // written on one end from coming back to the writer.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + end).start();
        for (int i = 0; i < 50 && !Files.exists(end); i++) Thread.sleep(100);
        SerialDeviceStandIn standIn = new SerialDeviceStandIn(end.toString(), "SWEEPER_CT_3", "1.4.0");
        standIn.start();
        Field field = MainController.class.getDeclaredField("comPortDevice");
        field.setAccessible(true);
        field.set(mc, new ComPortDevice(SerialPort.getCommPort(host.toString())));
        try {
            List<ProgramModel> programs = new ArrayList<>();
            // Takes the programs of the first complex of the first group; copyProgram is used so
            // that the rename below leaves the catalogue items unchanged.
            for (BaseItem<?> program : mc.getDataBaseItemList().get(0).getChildList().get(0).getChildList()) {
                programs.add(SaveLoadItemsService.copyProgram((ProgramModel) program));
            }
            programs.get(0).setName("A program name longer than twenty");
            mc.saveProgramListToDeviceSessionAction((byte) 2, programs);

            List<ComplexModel> sessions = mc.loadSessionAction((byte) 0);
            assertEquals(List.of("S2"), sessions.stream().map(BaseItem::getName).toList());
            ComplexModel session = sessions.get(0);
            // The listed complex carries the session number 2 as its id; an id below 10 is what
            // makes the update below treat it as that session.
            assertEquals(2, session.getId());
            assertEquals(programs.size(), session.getChildList().size());
            // SWEEPER_CT_3 keeps 20 characters of each name
            assertEquals("A program name longe", session.getChildList().get(0).getName());

            // Drops the first program only from the listed copy; the update runs on the FX thread,
            // and listing again must then show one program fewer.
            session.getChildList().remove(0);
            fx(() -> {
                mc.updateComplexModelInDevice(session);
                return null;
            });
            assertEquals(programs.size() - 1, mc.loadSessionAction((byte) 0).get(0).getChildList().size());

            mc.deleteSelectedComplexesFromDevice(List.of(session), false);
            // After deletion no session is listed.
            assertEquals(List.of(), mc.loadSessionAction((byte) 0));
        } finally {
            MainSceneTestSupport.close(mc);
            mc.getComPortDevice().closeSerialPort();
            standIn.stop();
            socat.destroy();
        }
    }
}
